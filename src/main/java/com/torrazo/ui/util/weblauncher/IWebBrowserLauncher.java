package com.torrazo.ui.util.weblauncher;

/**
 * Interface that contracts a web browser launcher.
 */
public interface IWebBrowserLauncher
{
   /**
    * Opens the default web browser with the url, or displays an error that a
    * default web browser cannot be found.
    * 
    * @param url
    *           The URL to open.
    */
   public void openUrl(String url);
}
