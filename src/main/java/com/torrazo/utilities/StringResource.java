package com.torrazo.utilities;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Java bundle wrapper
 */
public class StringResource
{
   /**
    * Method expects an enum of the xxxStrings type
    * 
    * @param key
    *           The resource key for a string of interest
    * @return value for xxxStrings.xxx
    */
   public static String getResourceString(Enum<?> key)
   {
      if (key == null)
      {
         // A null key yields an empty string, which format then returns unchanged.
         return "";
      }
      // The bundle base name is the enum's class name, e.g.
      // BareBonesBrowserLaunchStrings.ERROR_MESSAGE_FORMAT reads key "ERROR_MESSAGE_FORMAT" from
      // bundle com.torrazo.ui.util.weblauncher.BareBonesBrowserLaunchStrings.
      String path = key.getClass().getName();
      String keyString = key.name();
      ClassLoader classloader = key.getClass().getClassLoader();
      return getResourceBundleValue(classloader, path, keyString, keyString);
   }

   /**
    *
    * @param formatEnum
    *           Enum key to format message
    * @param args
    *           Arguments to be formatted in the resource string based on MessageFormat
    * @return Formatted string
    */
   public static String format(Enum<?> formatEnum, Object... args)
   {

      String format = getResourceString(formatEnum);
      String text = "";
      try
      {
         text = MessageFormat.format(format, args);
      }
      catch (IllegalArgumentException ex)
      {
         // A malformed pattern yields the exception message as the text instead of throwing.
         text = ex.getLocalizedMessage();
      }
      return text;
   }

   /**
    * Looks up a string in the resource bundle at the given location.
    * 
    * @param resourceBundleLocation
    *           path to bundle in classpath
    * @param key
    *           Resource key
    * @param defaultValue
    *           default value used when string isn't found
    * @return The string value associated with the key
    */
   public static String getResourceBundleValue(String resourceBundleLocation, String key, String defaultValue)
   {
      return getResourceBundleValue(null, resourceBundleLocation, key, defaultValue);
   }

   private static String getResourceBundleValue(ClassLoader classloader, String resourceBundleLocation,
      String key, String dflt)
   {
      String result = null;
      try
      {
         ResourceBundle bundle = getBundle(classloader, resourceBundleLocation);
         if (bundle != null)
         {
            result = bundle.getString(key);
         }
      }
      catch (MissingResourceException e)
      { // just default if exception.
      }

      // A missing key falls back to dflt, which getResourceString sets to the constant name.
      if (result == null)
      {
         result = dflt;
      }

      return result;
   }

   private static ResourceBundle getBundle(ClassLoader classloader, String location)
   {
      ResourceBundle bundle = bundleMap.get(location);
      if (bundle == null)
      {
         try
         {
            if (classloader == null)
            {
               classloader = StringResource.class.getClassLoader();
            }
            Locale locale = Locale.getDefault();
            bundle = ResourceBundle.getBundle(location, locale, classloader);
         }
         catch (MissingResourceException e)
         { // just default if exception.
            // Missing bundle: every lookup returns the key itself, so callers get the key name
            // rather than an exception.
            bundle = new ResourceBundle()
            {
               @Override
               protected Object handleGetObject(String key)
               {
                  return key;
               }

               @Override
               public Enumeration<String> getKeys()
               {
                  Vector<String> list = new Vector<String>();
                  return list.elements();
               }
            };
         }

         // Cached by location alone, so later calls reuse this bundle whatever their classloader
         // or default locale, and a missing bundle is never retried.
         bundleMap.put(location, bundle);
      }

      return bundle;
   }

   private static HashMap<String, ResourceBundle> bundleMap = new HashMap<String, ResourceBundle>();
}
