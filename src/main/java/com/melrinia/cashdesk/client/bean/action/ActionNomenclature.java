/*
 * Plain data holder that ties an action id to a nomenclature id with a type and a string value,
 * with no checks or conversion on any field.
 */
package com.melrinia.cashdesk.client.bean.action;

public class ActionNomenclature {

    private Long actionId;
    private Long nomenclatureId;
    private ActionType type;
    /**
     * Kept as a raw string; nothing here parses or validates it against the type field.
     */
    private String value;

    public Long getActionId() {
        return actionId;
    }

    public Long getNomenclatureId() {
        return nomenclatureId;
    }

    public ActionType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public void setNomenclatureId(Long nomenclatureId) {
        this.nomenclatureId = nomenclatureId;
    }

    public void setType(ActionType type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
