/*
 * Static tables for COM devices: a name map with its inverse, and one allowed product id per
 * vendor id, which isPairAllowed checks.
 */
package app.device.tables;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.util.CommonUtils;

public abstract class ComPortIds {
   private static final Map comNames = new LinkedHashMap();
   private static final Map idPairs;
   private static final Map comNamesView;

   static {
      comNames.put("COM", "COM");
      comNamesView = CommonUtils.invertMap(comNames);
      idPairs = new HashMap();
      // One product per vendor key; 257 and 10764 are stored in both directions, so (257, 10764)
      // and (10764, 257) pass while (257, 1) fails.
      idPairs.put(1659, 8963);
      idPairs.put(257, 10764);
      idPairs.put(10764, 257);
   }

   // A vendor mapped to null accepts any product id
   public static boolean isPairAllowed(int vendorId, int productId) {
      Integer actualValue = (Integer)idPairs.get(vendorId);
      boolean containsKey = idPairs.containsKey(vendorId);
      boolean equalsValue = actualValue == null || actualValue.equals(productId);
      return containsKey && equalsValue;
   }
}
