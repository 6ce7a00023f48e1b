// Stand-in for the Datecs pinpad SDK (pinpad.PinpadStatus): the state the pinpad reports.
package pinpad;

/**
 * Snapshot of the pinpad: its state (4 while a transaction runs), id and software versions.
 */
public class PinpadStatus {

    private final int state;
    private final String deviceId;
    private final String appVersion;
    private final String firmwareVersion;

    PinpadStatus(int state, String deviceId, String appVersion, String firmwareVersion) {
        this.state = state;
        this.deviceId = deviceId;
        this.appVersion = appVersion;
        this.firmwareVersion = firmwareVersion;
    }

    public int getState() {
        return state;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }
}
