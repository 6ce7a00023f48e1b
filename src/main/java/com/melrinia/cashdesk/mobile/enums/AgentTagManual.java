package com.melrinia.cashdesk.mobile.enums;

import model.Described;

/**
 * Agent kinds a fiscal register is registered for (FN tag 1057). code is the bit number in the
 * register's agent mask and value the bit itself, so a mask is the sum of the values.
 */
public enum AgentTagManual implements Described {

    BANK_PAY_AGENT("Банковский платёжный агент", 0),
    BANK_PAY_SUBAGENT("Банковский платёжный субагент", 1),
    PAY_AGENT("Платёжный агент", 2),
    PAY_SUBAGENT("Платёжный субагент", 3),
    ATTORNEY("Поверенный", 4),
    COMMISSION_AGENT("Комиссионер", 5),
    AGENT("Агент", 6);

    private String description;

    private int code;

    AgentTagManual(String description, int code) {
        this.description = description;
        this.code = code;
    }

    /**
     * Finds the tag by its bit number; any other number gives null.
     */
    public static AgentTagManual fromCode(int code) {
        for (AgentTagManual item : values()) {
            if (item.code == code)
                return item;
        }
        return null;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public int getValue() {
        return 1 << code;
    }
}
