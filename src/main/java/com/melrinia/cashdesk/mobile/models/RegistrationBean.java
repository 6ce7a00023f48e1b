package com.melrinia.cashdesk.mobile.models;

/**
 * Data gathered by the password restore steps: the SMS session, the phone number, the code from
 * the SMS and, at the last step, the new password.
 */
public class RegistrationBean {

    public final String sessionId;
    public final String phoneNumber;
    public final String code;
    public final String password;

    public RegistrationBean(String sessionId, String phoneNumber, String code, String password) {
        this.sessionId = sessionId;
        this.phoneNumber = phoneNumber;
        this.code = code;
        this.password = password;
    }
}
