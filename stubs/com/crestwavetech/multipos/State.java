// Stand-in for com.crestwavetech.multipos.State from the CrestWave multipos terminal library.
package com.crestwavetech.multipos;

/**
 * State of the multipos driver as reported to the app.
 */
public enum State {
    STOPPED,
    RUNNING,
    READY,
    PERMISSION_DENIED
}
