/*
 * Reverse lookup of a map key by its value.
 */
package app.util;

import java.util.Map;

public abstract class MapUtils {
    /**
     * Scans linearly and returns the key of the first match in the map's iteration order; a null
     * map or no match gives null, which looks the same as a null key.
     */
    public static Object findKeyByValue(final Map map, final Object value) {
        if (map == null) {
            return null;
        }

        for (Object key : map.entrySet()) {
            Map.Entry entry = (Map.Entry) key;
            final Object mapValue = entry.getValue();
            if (CommonUtils.equalsNullSafe(value, mapValue)) {
                return entry.getKey();
            }
        }

        return null;
    }
}
