package com.melrinia.cashdesk.mobile.kkt.bean.belnerix;

/**
 * How to reach a Belnerix fiscal server, kept as JSON in the KKT profile: host and port, the
 * basic-auth login and password, the client id sent with each call, and whether documents are
 * printed.
 */
public class BelnerixConnectionSettings {

    private String host;

    private int port;

    private String login;

    private String password;

    private String clientId;

    private boolean print;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isPrint() {
        return print;
    }

    public void setPrint(boolean print) {
        this.print = print;
    }
}
