/*
 * Plain data holder for a communal client's address, account, contact and grid-related details
 * plus a list of services. The one computed member is the id getter, which falls back to the
 * personal account when no numeric id is set, so callers always get a string key when either value
 * exists.
 */
package com.melrinia.cashdesk.client.bean.communal;

import java.math.BigDecimal;
import java.util.List;

public class ClientDetails {

    /**
     * All fields start null and stay null until their setter runs; nothing here fills defaults.
     */
    private String address;
    /**
     * Apartment, living space and room count are held as BigDecimal, so they can carry fractional
     * values and are compared by BigDecimal rules rather than as integers.
     */
    private BigDecimal apartment;
    private String building;
    private String feeder;
    private String house;
    private Long id;
    private BigDecimal livingSpace;
    private String name;
    private BigDecimal numberOfRooms;
    private String personalAccount;
    private String phoneNumber;
    /**
     * The setter stores the caller's list reference and the getter hands back that same list.
     */
    private List<ClientService> services;
    private String substation;
    private String town;
    private String transformer;

    /**
     * Returns the decimal text of the numeric id when it is set, otherwise the personal account.
     * Example: id 42 gives "42"; id null with personal account "A-7" gives "A-7"; both null gives
     * null. The getter returns String while the setter takes Long, so the stored Long can't be
     * read back in its own type.
     */
    public String getId() {
        return id == null ? personalAccount : String.valueOf(id);
    }

    public String getAddress() {
        return address;
    }

    public BigDecimal getApartment() {
        return apartment;
    }

    public String getBuilding() {
        return building;
    }

    public String getFeeder() {
        return feeder;
    }

    public String getHouse() {
        return house;
    }

    public BigDecimal getLivingSpace() {
        return livingSpace;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getNumberOfRooms() {
        return numberOfRooms;
    }

    public String getPersonalAccount() {
        return personalAccount;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public List<ClientService> getServices() {
        return services;
    }

    public String getSubstation() {
        return substation;
    }

    public String getTown() {
        return town;
    }

    public String getTransformer() {
        return transformer;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setApartment(BigDecimal apartment) {
        this.apartment = apartment;
    }

    public void setBuilding(String building) {
        this.building = building;
    }

    public void setFeeder(String feeder) {
        this.feeder = feeder;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setLivingSpace(BigDecimal livingSpace) {
        this.livingSpace = livingSpace;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumberOfRooms(BigDecimal numberOfRooms) {
        this.numberOfRooms = numberOfRooms;
    }

    public void setPersonalAccount(String personalAccount) {
        this.personalAccount = personalAccount;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setServices(List<ClientService> services) {
        this.services = services;
    }

    public void setSubstation(String substation) {
        this.substation = substation;
    }

    public void setTown(String town) {
        this.town = town;
    }

    public void setTransformer(String transformer) {
        this.transformer = transformer;
    }
}
