/*
 * Kinds of receipt history entries, each with a description text and a numeric code; History
 * compares stored entries against the ERROR code and the CARD_ACTION text.
 */
package com.melrinia.cashdesk.mobile.models;

public enum ActionType {
  CREATED("Запись создана", 0),
  UPDATED("Запись обновлена: %s", 1),
  DELETED("Запись удалена", 2),
  CARD_ACTION("Действие с карточным терминалом", 3),
  ERROR("Ошибка записи", 4);

  public final String description;
  public final int type;

  private ActionType(String description, int type) {
    this.description = description;
    this.type = type;
  }

  public int getCode() {
    return type;
  }

}
