/*
 * Holds one session's login email and password, the auth result, an instance name taken from the
 * login, and the processing host with its trusted flag. assignFrom copies all six fields from
 * another session, and clear resets them to null or false.
 */
package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.APIAuthResult;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * SessionData - класс структуры данных, которые содержат информацию сессионных данных
 */
final class SessionData implements Serializable {
    private static final long serialVersionUID = 8273506042331361426L;

    private String email;
    private String password;
    private APIAuthResult authResult;
    private String instance;
    private String processing;
    /**
     * Used only through isHostTrusted, which also requires a non-empty processing value.
     */
    private boolean isHostTrusted;

    void assignFrom(SessionData src) {
        this.email = src.email;
        this.password = src.password;
        this.processing = src.processing;
        this.authResult = src.authResult;
        this.instance = src.instance;
        this.isHostTrusted = src.isHostTrusted;
    }

    void clear() {
        this.email = null;
        this.password = null;
        this.processing = null;
        this.authResult = null;
        this.instance = null;
        this.isHostTrusted = false;
    }

    void setEmail(String val) {
        this.email = val;
        // A login such as "user:inst" is split into an email and an instance.
        if (val != null && val.contains(":")) {
            // With limit -1 empty parts are kept: "a:" gives instance "". For "a:b:c" the email is
            // "a", the instance is "b" and "c" is dropped.
            String[] sp = val.split(":", -1);
            this.email = sp[0];
            this.instance = sp[1];
        } else {
            // A login without a colon, or a null login, clears any earlier instance.
            this.instance = null;
        }
    }

    void setProcessing(String val, boolean trusted) {
        this.processing = val;
        this.isHostTrusted = trusted;
    }

    APIAuthResult getAuthResult() {
        return this.authResult;
    }

    String getEmail() {
        return this.email;
    }

    String getInstance() {
        return this.instance;
    }

    String getPassword() {
        return this.password;
    }

    String getProcessing() {
        return this.processing;
    }

    boolean hasAccountData() {
        // Both the email and the password must be non-null and non-empty.
        return ((this.email != null) && (this.email.length() > 0) && (this.password != null) && (this.password.length() > 0));
    }

    boolean isHostTrusted() {
        // setProcessing(null, true) or an empty host still gives false here.
        return StringUtils.isNotEmpty(this.processing) && this.isHostTrusted;
    }

    void setAuthResult(APIAuthResult val) {
        this.authResult = val;
    }

    void setPassword(String val) {
        this.password = val;
    }
}
