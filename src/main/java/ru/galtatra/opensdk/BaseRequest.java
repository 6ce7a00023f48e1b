package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Base request object.
 */
public abstract class BaseRequest implements Serializable {

    /** Application ID. */
    private String appId;
    /** Android package of the application that launched the transaction. */
    private String packageName;
    /** Kiosk mode flag, false by default. */
    private boolean kioskMode = false;

    /**
     * Base constructor.
     */
    BaseRequest() {
    }


    /**
     * Reads the request fields from a bundle.
     * @param bundle source bundle
     */
    protected void fromBundle(Bundle bundle) {
        // These keys mirror toBundle. "command_type" is written but never read back, because the
        // type always comes from getType.
        appId = IntentUtil.getStringExtra(bundle, "app_id");
        packageName = IntentUtil.getStringExtra(bundle, "app_package");
        kioskMode = IntentUtil.getBooleanExtra(bundle, "kiosk_mode");
    }

    /**
     * Checking for an empty line.
     * @param parameter string value
     * @return boolean flag
     */
    protected boolean isAvailable(String parameter) {
        // Null and "" both count as absent, so toLog leaves such fields out.
        return parameter != null && parameter.length() > 0;
    }

    /**
     * Checking the correctness of the values of the request params
     * @return boolean value
     */
    abstract boolean checkArgs();

    /**
     * Getting the request type.
     * @return int transaction type.
     */
    abstract int getType();

    /**
     * Writes the request fields into a bundle.
     * @param bundle target bundle
     * @return bundle object
     */
    @NonNull
    protected Bundle toBundle(@NonNull Bundle bundle) {
        // Subclasses call this before adding their own keys. That way every bundle carries its
        // type code without each subclass writing it.
        bundle.putInt("command_type", getType());
        bundle.putString("app_id", appId);
        bundle.putString("app_package", packageName);
        bundle.putBoolean("kiosk_mode", kioskMode);
        return bundle;
    }

    /**
     * Convert from object to string for log
     * @return string message
     */
    public String toLog() {
        StringBuilder text = new StringBuilder();

        // The type and kiosk flag are always logged, while the package name and app ID appear only
        // when non-empty. The text has no leading newline, so subclasses add "\n" before appending
        // it.
        text.append(String.format("Command Type: %d", getType()));
        text.append(String.format("\nKiosk Mode: %s", kioskMode));

        if(isAvailable(packageName)){
            text.append(String.format("\nPackage Name: %s", packageName));
        }

        if(isAvailable(appId)){
            text.append(String.format("\nApplication Id: %s", appId));
        }

        return text.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Unlike toLog, this prints null fields as "null".
        return "appId: " + appId + "\n" +
                "app_package" + ": " + packageName + "\n" +
                "command_type" + ": " + getType() + "\n" +
                "kiosk_mode" + ": " + kioskMode;
    }

    /** Getter */
    public boolean getKioskMode() {
        return kioskMode;
    }

    /** Getter */
    public String getPackageName() {
        return packageName;
    }


    /** Setter */
    public void setKioskMode(boolean kioskMode) {
        this.kioskMode = kioskMode;
    }

    /** Setter */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
