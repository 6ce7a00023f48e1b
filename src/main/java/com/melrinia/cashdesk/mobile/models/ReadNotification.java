package com.melrinia.cashdesk.mobile.models;

/**
 * Marks a notification as read by a user. The id is the notification's id.
 */
public class ReadNotification {

    private Integer id;
    private String userId;

    public ReadNotification() {
    }

    public ReadNotification(Integer id, String userId) {
        this.id = id;
        this.userId = userId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
