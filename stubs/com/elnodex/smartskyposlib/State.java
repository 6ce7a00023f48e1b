// Stand-in for com.elnodex.smartskyposlib.State of the SmartSky POS client library: the service
// states that getState and StateCallback report as int codes.
package com.elnodex.smartskyposlib;

/**
 * State of the SmartSky acquiring service. The code is what crosses the binder.
 */
public enum State {
    IDLE(0),
    CONNECTING(1),
    READY(2),
    DATA_EXCHANGE(3),
    ERROR(4);

    private final int code;

    State(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
