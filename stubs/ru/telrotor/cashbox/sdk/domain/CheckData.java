// Stands in for a class of the Prinetec cashbox SDK (ru.telrotor.cashbox.sdk), which no Maven
// registry serves. Only the members this app calls are present.
package ru.telrotor.cashbox.sdk.domain;

/**
 * Receipt header: cashier, tax system, calculation type, buyer contact, place of settlement and
 * the amounts paid in each way, in kopecks.
 */
public class CheckData {

    private String cashier;
    private String cashierInn;
    private int taxSystem;
    private int calculationType;
    private String userMailOrPhone;
    private String pointPlace;
    private long payCash;
    private long payElectron;
    private long payDeposit;
    private long payCredit;
    private long payBarter;

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public void setCashierInn(String cashierInn) {
        this.cashierInn = cashierInn;
    }

    public void setTaxSystem(int taxSystem) {
        this.taxSystem = taxSystem;
    }

    public int getCalculationType() {
        return calculationType;
    }

    public void setCalculationType(int calculationType) {
        this.calculationType = calculationType;
    }

    public String getUserMailOrPhone() {
        return userMailOrPhone;
    }

    public void setUserMailOrPhone(String userMailOrPhone) {
        this.userMailOrPhone = userMailOrPhone;
    }

    public void setPointPlace(String pointPlace) {
        this.pointPlace = pointPlace;
    }

    public void setPayCash(long payCash) {
        this.payCash = payCash;
    }

    public void setPayElectron(long payElectron) {
        this.payElectron = payElectron;
    }

    public void setPayDeposit(long payDeposit) {
        this.payDeposit = payDeposit;
    }

    public void setPayCredit(long payCredit) {
        this.payCredit = payCredit;
    }

    public void setPayBarter(long payBarter) {
        this.payBarter = payBarter;
    }

    /**
     * Everything paid, in kopecks.
     */
    public long getPaidTotal() {
        return payCash + payElectron + payDeposit + payCredit + payBarter;
    }
}
