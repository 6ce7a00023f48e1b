// Stands in for a class of the Prinetec cashbox SDK (ru.telrotor.cashbox.sdk), which no Maven
// registry serves. Only the members this app calls are present.
package ru.telrotor.cashbox.sdk.domain;

/**
 * Registration data of the register: its registration number (RNM) and the owner's INN.
 */
public class RegisterData {

    private final String rnm;
    private final String orgInn;

    public RegisterData(String rnm, String orgInn) {
        this.rnm = rnm;
        this.orgInn = orgInn;
    }

    public String getRnm() {
        return rnm;
    }

    public String getOrgInn() {
        return orgInn;
    }
}
