package com.melrinia.cashdesk.client.bean;

/**
 * A bank offering payments through the fast payment system (SBP). url is the bank's service
 * address; created is a time in milliseconds.
 */
public class SbpProvider {

    private Long id;
    private String name;
    private String url;
    private Long created;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getCreated() {
        return created;
    }

    public void setCreated(Long created) {
        this.created = created;
    }
}
