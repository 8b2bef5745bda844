/*
 * Starts an outside process for the URL and never waits for it, so only a failure to start reaches
 * the user. That failure and a missing browser both end in a modal error dialog with
 * StringResource text, and openUrl returns normally either way.
 */
package com.torrazo.ui.util.weblauncher;

import java.io.File;

import javax.swing.JOptionPane;

import com.torrazo.utilities.StringResource;

/**
 * Default launcher: opens the URL with the system's own command for it, or on other systems with
 * the first of xdg-open or a known web browser found on the PATH.
 */
public class BareBonesBrowserLaunch implements IWebBrowserLauncher
{
   /**
    * Priority order: each name is searched in every PATH directory before the next name is tried,
    * so xdg-open anywhere wins over firefox earlier in PATH.
    */
   private static final String[] BROWSERS = { "xdg-open", "x-www-browser", "firefox", "chromium",
      "chromium-browser", "google-chrome", "epiphany", "konqueror", "opera" };

   @Override
   public void openUrl(String url)
   {
      // Without an os.name property neither prefix matches, so the PATH search runs.
      String os = System.getProperty("os.name", "");
      try
      {
         if (os.startsWith("Mac"))
         {
            new ProcessBuilder("open", url).start();
         }
         else if (os.startsWith("Windows"))
         {
            new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
         }
         else
         {
            String browser = findBrowser();
            if (browser == null)
            {
               showError(StringResource.getResourceString(BareBonesBrowserLaunchStrings.COULD_NOT_FIND_WEB_BROWSER));
               return;
            }
            new ProcessBuilder(browser, url).start();
         }
      }
      catch (Exception ex)
      {
         // An IOException from start, for example, is shown here instead of reaching the caller.
         showError(ex.getLocalizedMessage());
      }
   }

   /**
    * @return the path of the first of BROWSERS that is an executable on the PATH, or null
    */
   private static String findBrowser()
   {
      String path = System.getenv("PATH");
      if (path == null)
      {
         return null;
      }
      for (String browser : BROWSERS)
      {
         for (String dir : path.split(File.pathSeparator))
         {
            File file = new File(dir, browser);
            // isFile skips directories of the same name; canExecute needs execute permission for
            // this process.
            if (file.isFile() && file.canExecute())
            {
               return file.getPath();
            }
         }
      }
      return null;
   }

   private static void showError(String reason)
   {
      JOptionPane.showMessageDialog(null, StringResource.format(BareBonesBrowserLaunchStrings.ERROR_MESSAGE_FORMAT, reason),
         null, JOptionPane.ERROR_MESSAGE);
   }
}
