/*
 * Holds the fixed action strings that name kinds of payment transaction, plus Actions, a list of
 * all six in a set order starting with UNKNOWN. The private constructor makes INSTANCE, created
 * once when the class initializes, the only instance.
 */
package com.alnolix.service.payment;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TransactionAction {
    public static final TransactionAction INSTANCE;
    @NotNull
    public static final String PREAUTHORIZATION = "com.alnolix.payment.PREAUTH";
    @NotNull
    public static final String PREAUTHORIZATION_CONFIRMATION = "com.alnolix.payment.PREAUTH_CONFIRM";
    @NotNull
    public static final String PURCHASE = "com.alnolix.payment.PURCHASE";
    @NotNull
    public static final String REFUND = "com.alnolix.payment.REFUND";
    @NotNull
    public static final String UNKNOWN = "com.alnolix.payment.UNKNOWN";
    @NotNull
    public static final String VOID = "com.alnolix.payment.VOID";
    @NotNull
    public static final List<String> Actions;

    static {
        INSTANCE = new TransactionAction();
        // Arrays.asList gives a fixed-size list, so entries can be replaced with set, but add or
        // remove throws.
        Actions = Arrays.asList(new String[]{"com.alnolix.payment.UNKNOWN", "com.alnolix.payment.PURCHASE", "com.alnolix.payment.VOID", "com.alnolix.payment.REFUND", "com.alnolix.payment.PREAUTH", "com.alnolix.payment.PREAUTH_CONFIRM"});
    }

    private TransactionAction() {
    }
}
