/*
 * Static tables for USB devices: a display-name map in insertion order with its inverse, and one
 * allowed product id per vendor id.
 */
package app.device.tables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.util.CommonUtils;

public abstract class UsbDeviceIds {
   private static final Map usbNames = new LinkedHashMap();
   private static final Map idPairs;
   private static final Map usbNamesView;

   public static String getUsbName(String key) {
      return (String)usbNames.get(key);
   }

   public static List getUsbNames() {
      // Returns a fresh list of keys in insertion order, so callers can change it without touching
      // the table.
      return new ArrayList(usbNames.keySet());
   }

   // A vendor mapped to null accepts any product id
   public static boolean isPairAllowed(int vendorId, int productId) {
      Integer actualValue = (Integer)idPairs.get(vendorId);
      boolean containsKey = idPairs.containsKey(vendorId);
      boolean equalsValue = actualValue == null || actualValue.equals(productId);
      return containsKey && equalsValue;
   }

   static {
      // Runs at class initialization, before any of the static methods above can read the maps.
      usbNames.put("USB", "USB");
      usbNamesView = CommonUtils.invertMap(usbNames);
      idPairs = new HashMap();
      idPairs.put(1659, 8963);
      // (65535, 4369) passes, while (65535, 1) or an unlisted vendor fails.
      idPairs.put(65535, 4369);
   }
}
