/*
 * Maps a device model's display name to its enum constant.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.prinetec;

import java.util.NoSuchElementException;

public enum PrinetecModel {

  MERCURIUS_SMART_POS("Меркурий 105-Ф");

  private String name;

  PrinetecModel(String name) {
    this.name = name;
  }

  /**
   * Exact, case-sensitive match on the display name, so "Меркурий 105-Ф" gives
   * MERCURIUS_SMART_POS; a null or unknown name throws NoSuchElementException instead of returning
   * null.
   */
  public static PrinetecModel findByName(String name) {
    for (PrinetecModel value : values()) {
      if (value.getName().equals(name)) {
        return value;
      }
    }
    throw new NoSuchElementException();
  }

  public String getName() {
    return name;
  }
}
