package com.melrinia.cashdesk.hardware.atol;

/**
 * How the value of a fiscal tag is encoded when it is written to the fiscal drive.
 */
public enum AtolFnTagType {
    RAW, BYTE, STRING
}
