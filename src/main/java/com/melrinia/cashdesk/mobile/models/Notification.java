package com.melrinia.cashdesk.mobile.models;

import java.io.Serializable;

/**
 * A notification published by the server: a header and an HTML body. Whether the current user has
 * read it is kept on the device (ReadNotificationTable) and copied into read after loading.
 * Serializable, as each notification page receives it as an argument.
 */
public class Notification implements Serializable {

    private Integer id;
    private String header;
    private String body;
    private boolean read;

    public Integer getId() {
        return id;
    }

    public String getHeader() {
        return header;
    }

    public String getBody() {
        return body;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
