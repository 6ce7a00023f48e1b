/*
 * Defines the built-in roles, each with a display name and a permission mask built from Permission
 * codes. fromName looks a role up by that display name.
 */
package com.melrinia.cashdesk.mobile.models;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Заранее определенные роли.
 */
public enum PredefinedRole {
    CASHIER("Водитель", create(
            Permission.RECEIPTS_CASH_PAYMENT,
            Permission.RECEIPTS_CARD_PAYMENT
    )),

    SUPERCASHIER("Старший кассир", create(
            Permission.RECEIPTS_CASH_PAYMENT,
            Permission.RECEIPTS_CARD_PAYMENT
    )),

    ADMIN("Администратор", createAdmin());

    private final String roleName;
    private final BigInteger perms;

    PredefinedRole(String roleName, BigInteger perms) {
        this.roleName = roleName;
        this.perms = perms;
    }

    /**
     * Starts from zero and sets one bit per permission code; a repeated permission leaves the mask
     * unchanged. For example, CASHIER gets bits 28 and 57, which is 2^28 + 2^57. The method uses
     * no static state of this enum, so it can run while the constants are being built.
     */
    private static BigInteger create(Permission... perms) {
        BigInteger res = BigInteger.ZERO;
        for (Permission perm : perms){
            res = res.setBit(perm.getCode());
        }
        return res;
    }

    /**
     * Sets one bit per Permission constant, which today is bits 6, 12, 28, 33 and 57. Because it
     * reads Permission.values(), any permission added later joins the admin mask automatically.
     */
    private static BigInteger createAdmin() {
        return create(new ArrayList<>(Arrays.asList(Permission.values())).toArray(new Permission[0]));
    }

    /**
     * Compares exact display names; unknown or null input returns null.
     */
    public static PredefinedRole fromName(String roleName) {
        for (PredefinedRole role : PredefinedRole.values()) {
            if (role.roleName.equals(roleName)) {
                return role;
            }
        }
        return null;
    }

    public BigInteger getPerms() {
        return perms;
    }

    public String getRoleName() {
        return roleName;
    }
}
