/*
 * Constants whose names StringResource can look up in this enum's bundle.
 */
package com.torrazo.ui.util.weblauncher;

public enum BareBonesBrowserLaunchStrings
{
   COULD_NOT_FIND_WEB_BROWSER,
   ERROR_MESSAGE_FORMAT;
   
   @Override
   public String toString()
   {
      return "";
   }
}
