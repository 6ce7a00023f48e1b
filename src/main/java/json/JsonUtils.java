package json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.util.Logger;

/**
 * JSON conversion through Gson with its default settings: null fields are left out when writing,
 * and fields missing from the input stay null when reading.
 */
public abstract class JsonUtils {

    /**
     * Reads json as an instance of clazz. When the text is a JSON array and clazz is not itself a
     * collection or array type, the result is a List whose elements are read as clazz, so
     * "[{...},{...}]" with CashierInfo.class gives a List of CashierInfo. Null, blank or malformed
     * text gives null (the error is logged).
     * <p>
     * The result type is taken from the call site: {@code KktProfile p = fromJson(s,
     * KktProfile.class)} as well as {@code List<KktProfile> l = fromJson(s, KktProfile.class)}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJson(String json, Class<? super T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            boolean isArray = json.trim().startsWith("[");
            boolean isCollectionClass = clazz.isArray() || Collection.class.isAssignableFrom(clazz);
            Type type = isArray && !isCollectionClass
                    ? TypeToken.getParameterized(List.class, clazz).getType()
                    : clazz;
            return (T) new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            Logger.logThrowable(e);
            return null;
        }
    }

    /**
     * Reads a JSON object as a map with keys of keyClass and values of valueClass, e.g.
     * {"1": "10.50"} with String and BigDecimal. Null, blank or malformed text gives null (the
     * error is logged).
     */
    public static <K, V> Map<K, V> fromJson(String json, Class<K> keyClass, Class<V> valueClass) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            Type type = TypeToken.getParameterized(Map.class, keyClass, valueClass).getType();
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            Logger.logThrowable(e);
            return null;
        }
    }

    /**
     * Strict map reading: malformed text throws JsonParseException (a RuntimeException), so the
     * caller can fall back to the raw text. Null, blank or "null" text gives an empty map.
     */
    public static <K, V> Map<K, V> parseMap(String json, Class<K> keyClass, Class<V> valueClass) {
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<K, V>();
        }
        Type type = TypeToken.getParameterized(Map.class, keyClass, valueClass).getType();
        Map<K, V> result = new Gson().fromJson(json, type);
        return result != null ? result : new LinkedHashMap<K, V>();
    }

    /**
     * Lenient map reading that never returns null: null, blank or malformed text gives an empty
     * map (the error is logged). Scalar JSON values such as numbers are accepted for String
     * values.
     */
    public static <K, V> Map<K, V> toMap(String json, Class<K> keyClass, Class<V> valueClass) {
        try {
            return parseMap(json, keyClass, valueClass);
        } catch (JsonParseException e) {
            Logger.logThrowable(e);
            return new LinkedHashMap<K, V>();
        }
    }

    /**
     * Writes value as JSON; null gives the text "null".
     */
    public static String toJson(Object value) {
        return new Gson().toJson(value);
    }

    /**
     * True when json holds no data: null, blank, "null", an empty object or an empty array
     * (whitespace inside is ignored, so "{ }" counts as empty).
     */
    public static boolean isEmpty(String json) {
        if (json == null) {
            return true;
        }
        String compact = json.replaceAll("\\s", "");
        return compact.isEmpty() || compact.equals("null") || compact.equals("{}") || compact.equals("[]");
    }
}
