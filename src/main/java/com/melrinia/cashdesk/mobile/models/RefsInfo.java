/*
 * The three values are set once by the constructor and only read through getters, as there are no
 * setters; the constructor checks none of them, so any may be null.
 */
package com.melrinia.cashdesk.mobile.models;

/**
 * The stored version of one reference book.
 */
public class RefsInfo {

    private Long id;
    private RefsType type;
    private Long version;

    public RefsInfo(Long id, RefsType type, Long version) {
        this.id = id;
        this.type = type;
        this.version = version;
    }

    public Long getId() {
        return id;
    }

    public RefsType getType() {
        return type;
    }

    public Long getVersion() {
        return version;
    }
}
