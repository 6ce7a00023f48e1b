package com.galvevik.sdk.entities;

import java.io.Serializable;

public class Settings2 implements Serializable {
    private boolean enabled;
    private int level;
    private String name;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Fluent setters mutate and return this same instance, so chained calls configure one shared
     * object rather than a copy.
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
