/*
 * Lists VAT rates, each with a display name, a numeric rate and a string index, and finds a rate
 * by any of the three. Each lookup scans values() in declaration order and returns null when
 * nothing matches. The value lookups are the exception for null input: a null value gives
 * WITHOUT_VAT.
 */
package com.melrinia.cashdesk.client.bean;

import java.math.BigDecimal;

public enum EnumVat {
    /**
     * WITHOUT_VAT is the only constant with a null value, so the value scan skips it.
     */
    WITHOUT_VAT("НДС не облагается", null, "1"),
    VAT_0("НДС 0%", BigDecimal.ZERO, "2"),
    VAT_10("НДС 10%", new BigDecimal(10), "3"),
    VAT_110("НДС 10/110", new BigDecimal(110), "4"),
    VAT_20("НДС 20%", new BigDecimal(20), "5"),
    VAT_120("НДС 20/120", new BigDecimal(120), "6"),
    /**
     * Indices do not follow declaration order (VAT_22 is "11", VAT_5 is "7"), so lookup matches
     * the string, not the position.
     */
    VAT_22("НДС 22%", new BigDecimal(22), "11"),
    VAT_122("НДС 22/122", new BigDecimal(122), "12"),
    VAT_5("НДС 5%", new BigDecimal(5), "7"),
    VAT_105("НДС 5/105", new BigDecimal(105), "9"),
    VAT_7("НДС 7%", new BigDecimal(7), "8"),
    VAT_107("НДС 7/107", new BigDecimal(107), "10");

    String name;
    BigDecimal value;
    String arrayIndex;

    EnumVat(String name, BigDecimal value, String arrayIndex) {
        this.name = name;
        this.value = value;
        this.arrayIndex = arrayIndex;
    }

    public static EnumVat findFromIndex(String arrayIndex) {
        for (EnumVat vat : EnumVat.values()) {
            // arrayIndex is never null, so a null argument matches nothing and the method returns
            // null.
            if (vat.arrayIndex.equals(arrayIndex)) {
                return vat;
            }
        }
        return null;
    }

    public static EnumVat findFromName(String name) {
        if (name == null) {
            return null;
        }
        for (EnumVat vat : EnumVat.values()) {
            if (vat.name.equals(name)) {
                return vat;
            }
        }
        return null;
    }

    public static EnumVat findFromValue(Long value) {
        if (value == null) {
            return WITHOUT_VAT;
        }
        for (EnumVat vat : EnumVat.values()) {
            // Compares whole numbers, so 110 gives VAT_110, 10 gives VAT_10 and 0 gives VAT_0.
            if ((vat.value != null) && (vat.value.longValue() == value)) {
                return vat;
            }
        }

        return null;
    }

    public static EnumVat findFromValue(BigDecimal value) {
        if (value == null) {
            return WITHOUT_VAT;
        }
        // longValue drops any fraction, so 10.5 is looked up as 10 and gives VAT_10.
        return findFromValue(value.longValue());
    }

    public String getArrayIndex() {
        return arrayIndex;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getValue() {
        return value;
    }
}
