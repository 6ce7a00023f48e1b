// Stand-in for com.crestwavetech.usbpos.State from the CrestWave USB terminal transport library.
package com.crestwavetech.usbpos;

/**
 * State of a terminal connection at the transport level.
 */
public enum State {
    STOPPED,
    RUNNING,
    READY,
    PERMISSION_DENIED
}
