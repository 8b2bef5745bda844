package com.torrazo.ui.util.weblauncher;

public class WebBrowserLauncher
{
   private static IWebBrowserLauncher launcher;

   /**
    * Opens the default web browser with the url, or displays an error that a
    * default web browser cannot be found.
    * 
    * @param url
    *           The URL to open.
    */
   public static void openUrl(String url)
   {
      getLauncher().openUrl(url);
   }

   /**
    * Set the web browser launcher. This allows for a user chosen launcher to be
    * used.
    * 
    * @param webLauncher
    *           The web launcher to use with openUrl.
    */
   public static void setLauncher(IWebBrowserLauncher webLauncher)
   {
      // Passing null here makes the next getLauncher call restore the BareBonesBrowserLaunch
      // default.
      launcher = webLauncher;
   }

   /**
    * Lazily falls back to BareBonesBrowserLaunch when no launcher is set.
    */
   public static IWebBrowserLauncher getLauncher()
   {
      if (launcher == null)
      {
         launcher = new BareBonesBrowserLaunch();
      }
      return launcher;
   }
}
