package com.wellelia.paymentlibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.security.SecureRandom;
import java.util.Date;

/**
 * The library's stored settings: the TerminalConfig as JSON, plus the provisioned secrets, the
 * PKCS12 password encrypted under the pinpad's key (secretKey) and the client certificate for the
 * initialisation server (certificate), kept Base64-encoded under "secret_key" and "certificate".
 */
class LocalStateStore {

    static final String PREFERENCES = "com.wellelia.paymentlibrary";

    /**
     * Host the terminal parameters are loaded from until the host names another.
     */
    static final String DEFAULT_SERVER_URL = "https://203.0.113.1:48080";

    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"
    };

    private final SharedPreferences preferences;
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();
    private final SecureRandom random = new SecureRandom();

    byte[] secretKey;
    byte[] certificate;

    LocalStateStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        secretKey = decode(preferences.getString("secret_key", null));
        certificate = decode(preferences.getString("certificate", null));
    }

    private static byte[] decode(String text) {
        return text == null ? null : Base64.decode(text, Base64.NO_WRAP);
    }

    synchronized TerminalConfig loadSettings() {
        TerminalConfig config = gson.fromJson(preferences.getString("terminal_config", null), TerminalConfig.class);
        if (config == null) {
            config = new TerminalConfig();
        }
        if (config.serverUrl == null) {
            config.serverUrl = DEFAULT_SERVER_URL;
        }
        return config;
    }

    synchronized void saveSettings(TerminalConfig config) {
        preferences.edit().putString("terminal_config", gson.toJson(config)).commit();
    }

    TerminalConfig getConfig() {
        return loadSettings();
    }

    TerminalConfig getTerminalConfig() {
        return loadSettings();
    }

    void saveConfig(TerminalConfig config) {
        saveSettings(config);
    }

    void saveTerminalConfig(TerminalConfig config) {
        saveSettings(config);
    }

    /**
     * Keeps the reversal to send if the host's answer to the current payment does not come; null
     * once the answer is in.
     */
    synchronized void storePendingReversal(byte[] reversal) {
        TerminalConfig config = loadSettings();
        config.pendingReversal = reversal;
        saveSettings(config);
    }

    byte[] loadPendingReversal() {
        return loadSettings().pendingReversal;
    }

    synchronized void saveChbsk(byte[] stopList) {
        TerminalConfig config = loadSettings();
        config.stopList = stopList;
        saveSettings(config);
    }

    /**
     * True until the host has issued the payment container of the session.
     */
    boolean needsSessionKey() {
        return loadSettings().sessionKey == null;
    }

    /**
     * A new number for a host request.
     */
    int nextRandomId() {
        return 1 + random.nextInt(Integer.MAX_VALUE - 1);
    }

    /**
     * Whether the device is rooted: a build signed with test keys, or an su binary present.
     */
    boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
