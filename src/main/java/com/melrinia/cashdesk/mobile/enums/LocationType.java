/*
 * Three location modes, NONE, CAR_NUMBER and GEOPOSITION, carrying no extra data.
 */
package com.melrinia.cashdesk.mobile.enums;

public enum LocationType {

    NONE,
    CAR_NUMBER,
    GEOPOSITION
}
