package com.melrinia.cashdesk.mobile.models;

/**
 * Error body of a server answer: the kind of error and its message for the user.
 */
public class ErrorEntity {

    private ErrorType type;

    private String message;

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
