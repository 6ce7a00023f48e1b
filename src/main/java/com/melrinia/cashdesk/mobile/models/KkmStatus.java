/*
 * Maps a cash register's status to a number, 1 for active and 0 for unbound, and fromCode turns a
 * number back into a constant.
 */
package com.melrinia.cashdesk.mobile.models;

/**
 * Статус ккм
 */
public enum KkmStatus {

    ACTIVE(1),
    UNBOUND(0);

    private final int code;
    KkmStatus(int code) {
        this.code = code;
    }

    /**
     * Unboxes the Integer argument for the comparison, so a null code throws NullPointerException.
     * Any code other than 0 or 1 ends in the RuntimeException below.
     */
    public static KkmStatus fromCode(Integer code) {
        for (KkmStatus status : KkmStatus.values()) {
            if (status.code == code) {
                return status;
            }
        }
        throw new RuntimeException("Неизвестный статус KKM");
    }

    public int getCode() {
        return code;
    }

}
