package com.galvevik.sdk.hardware.reader.ttk;

import java.util.Objects;

import devices.Authorization;

/**
 * Account and address a TTK terminal is bound with: the account login and password (sent to the
 * terminal as pairing code and auth token), the POS id (the terminal's serial number for the
 * account) and the terminal's host and port. Two settings are equal when all five are.
 */
public class TtkConnectionSettings implements Authorization {

    private String login;
    private String password;
    private String posId;
    private String host;
    private int port;

    public TtkConnectionSettings setLogin(String login) {
        this.login = login;
        return this;
    }

    public TtkConnectionSettings setPassword(String password) {
        this.password = password;
        return this;
    }

    public TtkConnectionSettings setPosId(String posId) {
        this.posId = posId;
        return this;
    }

    public TtkConnectionSettings setHost(String host) {
        this.host = host;
        return this;
    }

    public TtkConnectionSettings setPort(int port) {
        this.port = port;
        return this;
    }

    public String getPairingCode() {
        return login;
    }

    public String getAuthToken() {
        return password;
    }

    public String getSerialNumber() {
        return posId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TtkConnectionSettings)) {
            return false;
        }
        TtkConnectionSettings other = (TtkConnectionSettings) obj;
        return port == other.port
                && Objects.equals(login, other.login)
                && Objects.equals(password, other.password)
                && Objects.equals(posId, other.posId)
                && Objects.equals(host, other.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(login, password, posId, host, port);
    }
}
