/*
 * Holds a register type together with its settings string and an optional general password; only
 * the settings can change after construction.
 */
package com.melrinia.cashdesk.mobile.kkt.bean;

public class KktProfile {

    private KktType kktType;

    private String settings;

    private String generalPassword;

    public KktProfile(KktType kktType, String settings) {
        this.settings = settings;
        this.kktType = kktType;
    }

    /**
     * The two-argument constructor leaves generalPassword null, so readers of getGeneralPassword
     * must allow for that.
     */
    public KktProfile(KktType kktType, String settings, String generalPassword) {
        this.settings = settings;
        this.kktType = kktType;
        this.generalPassword = generalPassword;
    }

    public String getGeneralPassword() {
        return generalPassword;
    }

    public KktType getKktType() {
        return kktType;
    }

    public String getSettings() {
        return settings;
    }

    public void setSettings(String settings) {
        this.settings = settings;
    }
}
