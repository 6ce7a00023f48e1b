/*
 * Mutable holder for a device's serial number, model, enabled flag and version, with a plain
 * getter and setter per field and no validation.
 */
package prinetec;

import com.melrinia.cashdesk.mobile.kkt.bean.prinetec.PrinetecModel;

public class PrinetecSettings {
    private String serialNumber;
    private PrinetecModel model;
    /**
     * Defaults to false, so a new instance is disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    private String version;

    public String getVersion() {
        return version;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public PrinetecModel getModel() {
        return model;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setModel(PrinetecModel model) {
        this.model = model;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
