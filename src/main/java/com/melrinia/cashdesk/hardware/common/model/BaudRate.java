/*
 * Fixed set of serial baud rates, each carrying its integer rate, with lookup from an int or from
 * numeric text and a toString that prints the bare number. Because toString prints the rate,
 * toString and fromStringRate round-trip.
 */
package com.melrinia.cashdesk.hardware.common.model;

public enum BaudRate {
    BAUDRATE_1200(1200), BAUDRATE_4800(4800), BAUDRATE_9600(9600), BAUDRATE_14400(14400),
    BAUDRATE_19200(19200), BAUDRATE_38400(38400), BAUDRATE_57600(57600), BAUDRATE_115200(115200);

    private int rate;

    BaudRate(int rate) {
        this.rate = rate;
    }

    /**
     * Linear scan over all constants; any rate not listed, such as 2400, throws
     * IllegalArgumentException.
     */
    public static BaudRate findByRate(int value) {
        for (BaudRate baudRate : BaudRate.values()) {
            if (baudRate.getRate() == value) return baudRate;
        }
        throw new IllegalArgumentException("Illegal rate value");
    }

    /**
     * Text that Integer.parseInt rejects, such as "abc" or " 9600" with a space, is rethrown as
     * IllegalArgumentException with the parse error as cause; "9600" gives BAUDRATE_9600.
     */
    public static BaudRate fromStringRate(String rate) {
        try {
            return findByRate(Integer.parseInt(rate));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Illegal rate value", e);
        }
    }

    @Override
    public String toString() {
        return Integer.toString(getRate());
    }

    public int getRate() {
        return rate;
    }
}
