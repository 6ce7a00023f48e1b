/*
 * Serializable holder for a terminal's name, enabled flag, level and ids, filled through plain
 * setters or chained with-methods.
 */
package com.galvevik.sdk.entities;

import java.io.Serializable;

public class Settings2 implements Serializable {
    private boolean enabled;
    private int level;
    private String name;
    private String terminalId;
    private String merchantId;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * The terminal's state: true when it answered and is ready for payments.
     */
    public void setStatus(boolean status) {
        // Writes the same field as withEnabled, so whichever call runs last wins.
        this.enabled = status;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Returns this so calls can be chained, e.g. new Settings2().withName(n).withEnabled(true).
     */
    public Settings2 withName(String name) {
        this.name = name;
        return this;
    }

    public Settings2 withEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }
}
