/*
 * Checks that WebBrowserLauncher sends each URL to the launcher that was set, and that setting
 * null brings back a BareBonesBrowserLaunch.
 */
package com.torrazo.ui.util.weblauncher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class WebBrowserLauncherTest
{
   @Test
   public void openUrlGoesToTheLauncherSetAndNullRestoresTheDefault()
   {
      List<String> opened = new ArrayList<String>();
      // opened::add serves as the launcher, recording URLs instead of starting a browser.
      WebBrowserLauncher.setLauncher(opened::add);
      WebBrowserLauncher.openUrl("http://localhost/help.html");
      assertEquals(List.of("http://localhost/help.html"), opened);

      WebBrowserLauncher.setLauncher(null);
      assertTrue(WebBrowserLauncher.getLauncher() instanceof BareBonesBrowserLaunch);
   }
}
