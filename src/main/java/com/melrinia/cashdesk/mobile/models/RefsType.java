package com.melrinia.cashdesk.mobile.models;

/**
 * Reference books whose version is tracked in refs_version. Stored by constant name.
 */
public enum RefsType {
    NOMENCLATURE
}
