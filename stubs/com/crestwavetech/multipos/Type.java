// Stand-in for com.crestwavetech.multipos.Type from the CrestWave multipos terminal library.
package com.crestwavetech.multipos;

/**
 * Kind of terminal operation a result belongs to.
 */
public enum Type {
    TEST_CONNECTION,
    PAYMENT,
    CLOSE_DAY
}
