/*
 * Holds a login, access code and secret as a mutable value; each setter returns the same instance
 * so calls can be chained, and loadFrom can fill the access code from an options table. Equality
 * compares all three strings, with two nulls counting as equal.
 */
package app.payment2;

import java.util.Hashtable;

import devices.Authorization;

public class Credentials2 implements Authorization {

    private String login;
    private String accessCode;
    private String secret;

    public String getAccessCode() {
        return accessCode;
    }

    public String getLogin() {
        return login;
    }

    public Credentials2 setAccessCode(String accessCode) {
        this.accessCode = accessCode;
        return this;
    }

    public Credentials2 setLogin(String login) {
        this.login = login;
        return this;
    }

    public Credentials2 setSecret(String secret) {
        this.secret = secret;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj instanceof Credentials2) {
            Credentials2 rhs = (Credentials2) obj;
            if (!same(rhs.login, this.login)) {
                return false;
            }
            if (!same(rhs.accessCode, this.accessCode)) {
                return false;
            }
            return same(rhs.secret, secret);
        } else {
            return false;
        }
    }

    /**
     * Null-tolerant comparison: two nulls match, and a null never matches a non-null value.
     */
    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Only the AccessCode key is read, and any value type is turned into text with String.valueOf.
     * A null table or an absent key leaves the current access code unchanged.
     */
    public void loadFrom(Hashtable options) {
        if(options != null) {
            if(options.containsKey("AccessCode"))
                setAccessCode(String.valueOf(options.get("AccessCode")));
        }
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation of login and access code, so a null field adds the text "null";
        // for example, login "a" with code "b" hashes the same as the string "ab".
        return String.valueOf(login + accessCode).hashCode();
    }
}
