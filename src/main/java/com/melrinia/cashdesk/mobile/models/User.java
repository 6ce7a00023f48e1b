/*
 * Mutable user record holding name parts, login credentials, key bytes and role data, with two
 * helpers that build a display name from the last name, first name and patronymic. The copy
 * constructor copies only the id, login, name parts, picture id and INN. Password, keys, device
 * token and role data stay null, and encrypted keeps its initial true.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigInteger;

import app.util.CommonUtils;

public class User {

    private String deviceToken;
    private String firstName;
    private String id; //identifier
    private String inn;
    private String lastName;
    private String login;
    private String password;
    private String patronymic;
    private String pictureId; //identifier
    /**
     * Both key arrays are stored and returned by reference, so later changes a caller makes to an
     * array are visible through this object.
     */
    private byte[] privateKey;
    private byte[] publicKey;
    private String roleName;
    private BigInteger rolePerms;
    /**
     * The transient modifier makes default Java serialization skip this flag; the initializer sets
     * it to true for every new object, copies included.
     */
    private transient boolean encrypted = true;

    /**
     * Appends the last name and a space, then the first name and a space and the patronymic only
     * when they are not empty. The final trim removes the trailing space, so last name "L" with no
     * first name gives "L". A null last name is appended as the text "null".
     */
    public String getFio() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLastName()); sb.append(" ");
        if (CommonUtils.isNotEmpty(getFirstName())) {
            sb.append(getFirstName()); sb.append(" ");
        }
        if (CommonUtils.isNotEmpty(getPatronymic())) {
            sb.append(getPatronymic());
        }
        return sb.toString().trim();
    }

    /**
     * Keeps only the first character of the first name and patronymic: last "L", first "Anna",
     * patronymic "Olegovna" gives "L A. O.". With no patronymic, the trim drops the space after
     * "A.".
     */
    public String getShortFio() {
        StringBuilder sb = new StringBuilder();
        sb.append(getLastName()); sb.append(" ");
        if (CommonUtils.isNotEmpty(getFirstName())) {
            sb.append(getFirstName().substring(0, 1)); sb.append(". ");
        }
        if (CommonUtils.isNotEmpty(getPatronymic())) {
            sb.append(getPatronymic().substring(0, 1)); sb.append(".");
        }
        return sb.toString().trim();
    }

    public User() {

    }
    public User(User user) {
        setId(user.getId());
        setLogin(user.getLogin());
        setLastName(user.getLastName());
        setFirstName(user.getFirstName());
        setPatronymic(user.getPatronymic());
        setPictureId(user.getPictureId());
        setInn(user.getInn());

    }

    public String getDeviceToken() {
        return deviceToken;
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

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getPatronymic() {
        return patronymic;
    }

    public String getPictureId() {
        return pictureId;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getRoleName() {
        return roleName;
    }

    public BigInteger getRolePerms() {
        return rolePerms;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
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

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPatronymic(String patronymic) {
        this.patronymic = patronymic;
    }

    public void setPictureId(String pictureId) {
        this.pictureId = pictureId;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setRolePerms(BigInteger rolePerms) {
        this.rolePerms = rolePerms;
    }
}
