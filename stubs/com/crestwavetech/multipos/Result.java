// Stand-in for com.crestwavetech.multipos.Result from the CrestWave multipos terminal library.
package com.crestwavetech.multipos;

/**
 * Outcome of a terminal operation.
 */
public enum Result {
    SUCCESS,
    FAILED
}
