/*
 * Holds a JSON object as an entity's backing data and gives subclasses typed read helpers that
 * fall back to a default. The object is transient. Java serialization writes it as text and parses
 * it back on read, so subclasses can rely on getJson() after deserializing.
 */
package com.galvevik.sdk.entities;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonEntity implements Serializable {
    private transient JSONObject json;

    public JsonEntity(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Writes the text after the default fields, and readObject must read them back in the same
        // order.
        out.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String s = (String) in.readObject();
        // A null text restores a null object, while text that doesn't parse makes deserialization
        // fail with InvalidObjectException.
        try { json = s == null ? null : new JSONObject(s); }
        catch (JSONException e) { throw new InvalidObjectException(e.getMessage()); }
    }

    @Override
    public String toString() {
        return json == null ? "null" : json.toString();
    }

    // optional JSON property shortcuts, falling back to the default when missing, null or unreadable

    protected final boolean optBoolean(String key, boolean defaultValue) {
        // Any exception, including one from a null backing object or a value of the wrong type, is
        // swallowed and the default is returned.
        try { if (getJson().has(key) && !getJson().isNull(key)) return getJson().getBoolean(key); }
        catch (Exception e) { }
        return defaultValue;
    }

    protected final double optDouble(String key, double defaultValue) {
        try { if (getJson().has(key) && !getJson().isNull(key)) return getJson().getDouble(key); }
        catch (Exception e) { }
        return defaultValue;
    }

    protected final int optInt(String key, int defaultValue) {
        try { if (getJson().has(key) && !getJson().isNull(key)) return getJson().getInt(key); }
        catch (Exception e) { }
        return defaultValue;
    }

    protected final String optString(String key, String defaultValue) {
        try { if (getJson().has(key) && !getJson().isNull(key)) return getJson().getString(key); }
        catch (Exception e) { }
        return defaultValue;
    }
}
