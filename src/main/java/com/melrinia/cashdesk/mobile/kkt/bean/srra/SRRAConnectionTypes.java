/*
 * Links each connection kind to a display label and a short prefix string, and maps a prefix back
 * to its kind.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.srra;

import model.Described;

public enum SRRAConnectionTypes implements Described {
  USB("USB", "cdcacm"),
  BLUETOOTH("Bluetooth", "btserial"),
  SOCKET("TCP/IP", "tcp");

  private String description;
  private String prefix;

  SRRAConnectionTypes(String description, String prefix) {
    this.description = description;
    this.prefix = prefix;
  }

  /**
   * Linear scan by exact prefix, so "tcp" gives SOCKET; an unknown or null prefix matches nothing
   * and throws a RuntimeException whose message names the prefix.
   */
  public static SRRAConnectionTypes fromPrefix(String prefix) {
    for (SRRAConnectionTypes value : values()) {
      if (value.prefix.equals(prefix)) {
        return value;
      }
    }
    throw new RuntimeException("Incorrect prefix " + prefix);
  }

  @Override
  public String getDescription() {
    return description;
  }

  public String getPrefix() {
    return prefix;
  }
}
