package com.galvevik.sdk.entities;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class JsonEntity implements Serializable {
    private JSONObject json;

    public JsonEntity(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Tolerates a null json, as used by EmptyJsonEntity.
     */
    @Override
    public String toString() {
        return json == null ? "null" : json.toString();
    }

    // optional JSON property shortcuts, falling back to the default when missing, null or unreadable

    protected final boolean optBoolean(String key, boolean defaultValue) {
        // A wrong-typed value also yields the default. With a null json, the NullPointerException
        // is caught as well, so all opt getters return their defaults.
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
