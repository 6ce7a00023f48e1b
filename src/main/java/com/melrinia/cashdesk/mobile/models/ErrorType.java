package com.melrinia.cashdesk.mobile.models;

/**
 * Kind of an error a server reports in its error body. ACCESS_ERROR means the credentials were
 * refused and retrying will not help.
 */
public enum ErrorType {
    ACCESS_ERROR
}
