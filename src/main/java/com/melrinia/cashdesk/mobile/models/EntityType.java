/*
 * Three entity kinds, plus a lookup from their names.
 */
package com.melrinia.cashdesk.mobile.models;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public enum EntityType {
  ORGANIZATION,
  TRADE_OBJECT,
  ONLINE_ORDER;

  /**
   * Null or blank text gives null; otherwise an exact, case-sensitive match on the constant name,
   * for example "TRADE_OBJECT", and null when nothing matches.
   */
  public static EntityType fromName(String status) {
    if (StringUtils.isBlank(status)) {
      return null;
    }
    for (EntityType value : EntityType.values()) {
      if (Objects.equals(value.toString(), status)) {
        return value;
      }
    }
    return null;
  }
}
