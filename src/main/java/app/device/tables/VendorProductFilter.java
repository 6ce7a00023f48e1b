/*
 * Whitelist of vendor ids, each with a list of allowed product ids or null.
 */
package app.device.tables;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class VendorProductFilter {
   private static final Map allowedProducts = new HashMap();

   static {
      allowedProducts.put(1027, Arrays.asList(24577, 24597));
      allowedProducts.put(9025, null);
      allowedProducts.put(5824, Collections.singletonList(1155));
      allowedProducts.put(4292, Collections.singletonList(60000));
      allowedProducts.put(1659, Collections.singletonList(8963));
      allowedProducts.put(6790, Collections.singletonList(29987));
      allowedProducts.put(8137, Collections.singletonList(131));
   }

   // A vendor mapped to null accepts any product id
   public static boolean isAllowed(int vendorId, int productId) {
      // An unlisted vendor fails at once; for example, (1027, 24597) passes, (1027, 1) fails, and
      // (9025, any product) passes. contains compares boxed Integers by value.
      return allowedProducts.containsKey(vendorId)
         && (allowedProducts.get(vendorId) == null || ((List)allowedProducts.get(vendorId)).contains(productId));
   }
}
