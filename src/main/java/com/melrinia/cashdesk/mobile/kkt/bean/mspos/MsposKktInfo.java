/*
 * Holds the device details specific to one cash register kind on top of the shared KktInfo fields:
 * application version, registered name, operating mode, cashier, supported tax systems, agent
 * tags, operating modes and three activity flags. Values are filled through the setters and read
 * back through the getters, with no checks or derived state between them.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.mspos;

import com.melrinia.cashdesk.mobile.enums.AgentTagManual;
import com.melrinia.cashdesk.mobile.enums.OperatingModeManual;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import java.util.Set;

public class MsposKktInfo extends KktInfo {

  private String appVersion;
  private String registeredName;
  /**
   * Boxed, so null stands for an operating mode that was never set, and toString then prints
   * opMode=null.
   */
  private Integer opMode;
  private String cashier;
  /**
   * The three sets are stored and returned as the same instances the caller passed in, so changes
   * made to a set after setTaxSystems, setAgentTagManuals or setOperatingModeManuals show up here
   * too.
   */
  private Set<TaxSystemCode> taxSystems;
  private Set<AgentTagManual> agentTagManuals;
  private Set<OperatingModeManual> operatingModeManuals;
  /**
   * The three flags start as false until their setters run.
   */
  private boolean gambling;
  private boolean lottery;
  private boolean excisable;

  @Override
  public String toString() {
    // Lists only this class's fields, not those of KktInfo, and labels the cashier field as
    // cashierName, so log lines show that key rather than the field name.
    return "MsposKktInfo{"
        + "appVersion='" + appVersion + '\''
        + ", registeredName='" + registeredName + '\''
        + ", opMode=" + opMode
        + ", cashierName='" + cashier + '\''
        + ", taxSystems=" + taxSystems
        + ", agentTagManuals=" + agentTagManuals
        + ", operatingModeManuals=" + operatingModeManuals
        + ", gambling=" + gambling
        + ", lottery=" + lottery
        + ", excisable=" + excisable
        + '}';
  }

  public Set<AgentTagManual> getAgentTagManuals() {
    return agentTagManuals;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public String getCashier() {
    return cashier;
  }

  public Integer getOpMode() {
    return opMode;
  }

  public Set<OperatingModeManual> getOperatingModeManuals() {
    return operatingModeManuals;
  }

  public String getRegisteredName() {
    return registeredName;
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

  public void setAgentTagManuals(Set<AgentTagManual> agentTagManuals) {
    this.agentTagManuals = agentTagManuals;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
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

  public void setLottery(boolean lottery) {
    this.lottery = lottery;
  }

  public void setOpMode(Integer opMode) {
    this.opMode = opMode;
  }

  public void setOperatingModeManuals(
      Set<OperatingModeManual> operatingModeManuals) {
    this.operatingModeManuals = operatingModeManuals;
  }

  public void setRegisteredName(String registeredName) {
    this.registeredName = registeredName;
  }

  public void setTaxSystems(
      Set<TaxSystemCode> taxSystems) {
    this.taxSystems = taxSystems;
  }
}
