/*
 * Tests StringResource lookups keyed by enum constants, whose texts come from a bundle named after
 * the enum class, and format, which fills a MessageFormat pattern with its arguments. Every
 * failing lookup gives text instead of throwing.
 */
package com.torrazo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.torrazo.ui.util.weblauncher.BareBonesBrowserLaunchStrings;

public class StringResourceTest
{
   /** Read from StringResourceTest$TestStrings.properties, which holds MALFORMED only. */
   enum TestStrings
   {
      MALFORMED, MISSING
   }

   /** No bundle of this name exists. */
   enum NoBundleStrings
   {
      ABSENT
   }

   @Test
   public void readsAndFormatsThroughTheEnumsBundle()
   {
      assertEquals("Could not find a web browser.",
         StringResource.getResourceString(BareBonesBrowserLaunchStrings.COULD_NOT_FIND_WEB_BROWSER));
      assertEquals("Error attempting to launch the web browser: no PATH",
         StringResource.format(BareBonesBrowserLaunchStrings.ERROR_MESSAGE_FORMAT, "no PATH"));
   }

   @Test
   public void missingKeyOrBundleGivesTheKeysName()
   {
      // A key missing from an existing bundle and an enum with no bundle both fall back to the
      // constant's name.
      assertEquals("MISSING", StringResource.getResourceString(TestStrings.MISSING));
      assertEquals("ABSENT", StringResource.getResourceString(NoBundleStrings.ABSENT));
   }

   @Test
   public void malformedPatternGivesTheExceptionsMessage()
   {
      String text = StringResource.format(TestStrings.MALFORMED, "x");
      // The pattern error comes back as the text itself; only its start is compared.
      assertTrue(text.startsWith("Unmatched braces"), text);
   }

   @Test
   public void nullKeyGivesEmptyString()
   {
      assertEquals("", StringResource.getResourceString(null));
      assertEquals("", StringResource.format(null, "x"));
   }
}
