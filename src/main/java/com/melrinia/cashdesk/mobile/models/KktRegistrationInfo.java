/*
 * Collects the data used to register or re-register a cash register. Tax systems, agent tags and
 * operating modes are kept as sets; the cashier, the INN, the registration number and a
 * re-registration reason are single values. Three flags mark gambling, lottery and excisable
 * goods, and there is no logic beyond getters and setters.
 */
package com.melrinia.cashdesk.mobile.models;

import com.melrinia.cashdesk.mobile.enums.AgentTagManual;
import com.melrinia.cashdesk.mobile.enums.CorrRegReasonManual;
import com.melrinia.cashdesk.mobile.enums.OperatingModeManual;

import java.util.HashSet;
import java.util.Set;

public class KktRegistrationInfo {

    /**
     * The three sets start as empty HashSets, so their getters return a non-null set unless a
     * setter was passed null. Being hash sets, they drop duplicate entries and keep no order.
     */
    private Set<TaxSystemCode> taxSystems = new HashSet<>();
    private Set<AgentTagManual> agentTagManuals = new HashSet<>();

    private Set<OperatingModeManual> operatingModeManuals = new HashSet<>();
    private String cashier;
    private CorrRegReasonManual reregistrationReason;
    private String inn;
    private String registartionNumber;
    /**
     * The three booleans start false until their setters are called.
     */
    private boolean gambling;
    private boolean lottery;
    private boolean excisable;

    /**
     * Returns the stored set itself, not a copy, so adding or removing entries on the result
     * changes this object. The same holds for the other set getters.
     */
    public Set<AgentTagManual> getAgentTagManuals() {
        return agentTagManuals;
    }

    public String getCashier() {
        return cashier;
    }

    public String getInn() {
        return inn;
    }

    public Set<OperatingModeManual> getOperatingModeManuals() {
        return operatingModeManuals;
    }

    public String getRegistartionNumber() {
        return registartionNumber;
    }

    public CorrRegReasonManual getReregistrationReason() {
        return reregistrationReason;
    }

    public Set<TaxSystemCode> getTaxSystems() {
        return taxSystems;
    }

    public boolean isExcisable() {
        return excisable;
    }

    public boolean isGambling() {
        return gambling;
    }

    public boolean isLottery() {
        return lottery;
    }

    /**
     * Stores the caller's set by reference rather than copying it, so later changes the caller
     * makes to that set show up here as well.
     */
    public void setAgentTagManuals(Set<AgentTagManual> agentTagManuals) {
        this.agentTagManuals = agentTagManuals;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public void setExcisable(boolean excisable) {
        this.excisable = excisable;
    }

    public void setGambling(boolean gambling) {
        this.gambling = gambling;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public void setLottery(boolean lottery) {
        this.lottery = lottery;
    }

    public void setOperatingModeManuals(Set<OperatingModeManual> operatingModeManuals) {
        this.operatingModeManuals = operatingModeManuals;
    }

    public void setRegistartionNumber(String registartionNumber) {
        this.registartionNumber = registartionNumber;
    }

    public void setReregistrationReason(CorrRegReasonManual reregistrationReason) {
        this.reregistrationReason = reregistrationReason;
    }

    public void setTaxSystems(Set<TaxSystemCode> taxSystems) {
        this.taxSystems = taxSystems;
    }
}
