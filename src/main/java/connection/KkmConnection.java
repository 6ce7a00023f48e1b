package connection;

import com.melrinia.cashdesk.mobile.models.KkmInfo;

import kkt.KkmDriver;

/**
 * An open connection to a fiscal register: the stored register row and the driver connected to
 * it. App keeps one of these as the shared session.
 */
public class KkmConnection {

    private final KkmInfo kkmInfo;

    private final KkmDriver driver;

    public KkmConnection(KkmInfo kkmInfo, KkmDriver driver) {
        this.kkmInfo = kkmInfo;
        this.driver = driver;
    }

    public KkmInfo getKkmInfo() {
        return kkmInfo;
    }

    public KkmDriver getDriver() {
        return driver;
    }
}
