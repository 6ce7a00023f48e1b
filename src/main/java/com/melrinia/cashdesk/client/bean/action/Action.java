/*
 * Plain data holder for one action record, with every field read and written only through its
 * getter and setter and no checks on any value.
 */
package com.melrinia.cashdesk.client.bean.action;

import java.util.List;

public class Action {

    /**
     * Both timestamps-like Long fields here are stored exactly as given, with no unit, conversion
     * or null check applied in this class.
     */
    private Long changed;
    private Long created;
    private Long id;
    private Long loyaltyId;
    private String name;
    private String organizationId;
    private ActionStatus status;
    /**
     * The setter stores the caller's list reference and the getter returns that same reference, so
     * changes made to the list by any holder are seen through this object.
     */
    private List<TimeCondition> timeConditions;
    private ActionType type;

    public Long getChanged() {
        return changed;
    }

    public Long getCreated() {
        return created;
    }

    public Long getId() {
        return id;
    }

    public Long getLoyaltyId() {
        return loyaltyId;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public ActionStatus getStatus() {
        return status;
    }

    public List<TimeCondition> getTimeConditions() {
        return timeConditions;
    }

    public ActionType getType() {
        return type;
    }

    public void setChanged(Long changed) {
        this.changed = changed;
    }

    public void setCreated(Long created) {
        this.created = created;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLoyaltyId(Long loyaltyId) {
        this.loyaltyId = loyaltyId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setStatus(ActionStatus status) {
        this.status = status;
    }

    public void setTimeConditions(List<TimeCondition> timeConditions) {
        this.timeConditions = timeConditions;
    }

    public void setType(ActionType type) {
        this.type = type;
    }
}
