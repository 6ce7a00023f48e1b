/*
 * Tests and sets single bits of an int, with bitIndex 0 meaning the least significant bit.
 */
package app.util;

public abstract class BitUtils {
    public static boolean isBitSet(int value, int bitIndex) {
        return ((value >> bitIndex) & 1) == 1;
    }

    public static int setBit(int value, int bitIndex) {
        return value | (1 << bitIndex);
    }
}
