/*
 * Describes a member of an organization: names, INN, position, role, the ids linking the user and
 * the organization, and a permissions bit set. Besides getters and setters, it builds two display
 * names from the last name, first name and patronymic: a full one and one with initials.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigInteger;

import app.util.CommonUtils;

public class OrganizationMemberLink {

    private String firstName;
    private String id;
    private String inn;
    private String lastName;
    private String organizationId;
    private String patronymic;
    /**
     * Holds permission flags as bits; Permission.hasPermission tests the bit whose index is the
     * permission's code.
     */
    private BigInteger permissions;
    private String position;
    private String userId;
    private String userRole;

    /**
     * Appends the last name and a space, then the first name and a space, then the patronymic,
     * adding each of the last two only when CommonUtils.isEmpty reports it non-empty. It then
     * trims the ends. Example: last name "Lee", first name "Ann" and no patronymic give "Lee Ann
     * ", which trims to "Lee Ann". A null last name is appended by StringBuilder as the text
     * "null".
     */
    public String getFio() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLastName());
        sb.append(" ");
        if (!CommonUtils.isEmpty(getFirstName())) {
            sb.append(getFirstName());
            sb.append(" ");
        }
        if (!CommonUtils.isEmpty(getPatronymic())) {
            sb.append(getPatronymic());
        }
        return sb.toString().trim();
    }

    /**
     * Uses the same order but keeps only the first character of the first name and of the
     * patronymic, each followed by a dot. For example, "Lee", "Ann" and "Roe" give "Lee A. R.".
     */
    public String getShortFio() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLastName());
        sb.append(" ");
        if (!CommonUtils.isEmpty(getFirstName())) {
            sb.append(getFirstName().substring(0, 1));
            sb.append(". ");
        }
        if (!CommonUtils.isEmpty(getPatronymic())) {
            sb.append(getPatronymic().substring(0, 1));
            sb.append(".");
        }
        return sb.toString().trim();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getId() {
        return id;
    }

    public String getInn() {
        return inn;
    }

    public String getLastName() {
        return lastName;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getPatronymic() {
        return patronymic;
    }

    public BigInteger getPermissions() {
        return permissions;
    }

    public String getPosition() {
        return position;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserRole() {
        return userRole;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public void setPatronymic(String patronymic) {
        this.patronymic = patronymic;
    }

    public void setPermissions(BigInteger permissions) {
        this.permissions = permissions;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

}
