package devices;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * What a card reader reported about itself: the raw info table (boot loader, firmware and
 * hardware versions, battery, ...) plus the firmware version and the reader's id (its serial
 * number) when they are known.
 */
public class ReaderInfo implements Serializable {

    private final HashMap<String, String> info = new HashMap<>();
    private String firmwareVersion;
    private String posId;

    public ReaderInfo(Hashtable source) {
        if (source != null) {
            for (Object key : source.keySet()) {
                Object value = source.get(key);
                info.put(String.valueOf(key), value == null ? null : String.valueOf(value));
            }
        }
    }

    public void clear() {
        info.clear();
        firmwareVersion = null;
        posId = null;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getSerialNumber() {
        return posId;
    }

    public String getBv() {
        return info.get("bootloaderVersion");
    }

    public String getFv() {
        return firmwareVersion != null ? firmwareVersion : info.get("firmwareVersion");
    }

    public String getHv() {
        return info.get("hardwareVersion");
    }

    /**
     * The info table with the firmware version and serial number added, for listeners.
     */
    public Map<String, String> getInfo() {
        HashMap<String, String> result = new HashMap<>(info);
        if (firmwareVersion != null) {
            result.put("firmwareVersion", firmwareVersion);
        }
        if (posId != null) {
            result.put("serialNumber", posId);
        }
        return result;
    }

    /**
     * The values sent to the server with a deferred payment.
     */
    public Map<String, String> getJsonData() {
        HashMap<String, String> result = new HashMap<>();
        result.put("ReaderBV", getBv());
        result.put("ReaderFV", getFv());
        result.put("ReaderHV", getHv());
        result.put("ReaderSN", getSerialNumber());
        return result;
    }
}
