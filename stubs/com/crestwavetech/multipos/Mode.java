// Stand-in for com.crestwavetech.multipos.Mode from the CrestWave multipos terminal library.
package com.crestwavetech.multipos;

/**
 * Terminal protocol the multipos driver speaks. AUTO probes the supported protocols in turn.
 */
public enum Mode {
    AUTO,
    INGENICO,
    SKYPOS,
    SBERBANK,
    CASTLES,
    LAN4GATE
}
