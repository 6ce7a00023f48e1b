/*
 * Defines permissions as bit positions in a BigInteger mask. fromCode finds a permission by its
 * position, and hasPermission tests whether a given mask grants it.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigInteger;

/**
 * Пермишены
 */
public enum Permission {
    REPORTS("Отчеты и сменные операции", 6),
    RECEIPTS_ITEM_REMOVE("Удаление позиции из чека", 12),
    RECEIPTS_CASH_PAYMENT("Оплата наличными", 28),
    RECEIPTS_EXCEED_LIMITS("Превышение лимитов", 33),
    RECEIPTS_CARD_PAYMENT("Оплата безналичными", 57);

    private final String description;
    private final int code;

    Permission(String description, int code){
        this.description = description;
        this.code = code;
    }

    /**
     * Пермишен по коду
     */
    public static Permission fromCode(int code) {
        for (Permission perm : Permission.values()) {
            if (perm.code == code) {
                return perm;
            }
        }
        return null;
    }

    /**
     * Есть ли данный пермишен у пользователя
     */
    public boolean hasPermission(BigInteger perm) {
        // testBit checks the bit at this permission's code. For example, a mask equal to 2^28
        // grants RECEIPTS_CASH_PAYMENT and nothing else. A null mask throws NullPointerException.
        return perm.testBit(code);
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
