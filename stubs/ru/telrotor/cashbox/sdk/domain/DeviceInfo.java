// Stands in for a class of the Prinetec cashbox SDK (ru.telrotor.cashbox.sdk), which no Maven
// registry serves. Only the members this app calls are present.
package ru.telrotor.cashbox.sdk.domain;

/**
 * State of the register: serial numbers of the device and its fiscal drive, the shift and the
 * fiscal data of the last document.
 */
public class DeviceInfo {

    /**
     * Fiscal data of the last document: receipt and shift numbers, fiscal document number and
     * sign, and its time as "dd.MM.yy HH:mm".
     */
    public static class LastDocumentFiscalData {

        private final Integer receipt;
        private final Integer session;
        private final Long fd;
        private final Long fpd;
        private final String datetime;

        public LastDocumentFiscalData(Integer receipt, Integer session, Long fd, Long fpd, String datetime) {
            this.receipt = receipt;
            this.session = session;
            this.fd = fd;
            this.fpd = fpd;
            this.datetime = datetime;
        }

        public Integer getReceipt() {
            return receipt;
        }

        public Integer getSession() {
            return session;
        }

        public Long getFd() {
            return fd;
        }

        public Long getFpd() {
            return fpd;
        }

        public String getDatetime() {
            return datetime;
        }
    }

    private final String deviceSerial;
    private final String fiscalSerial;
    private final boolean sessionIsOpen;
    private final int sessionNumber;
    private final long lastDocumentNumber;
    private final LastDocumentFiscalData lastDocumentFiscalData;

    public DeviceInfo(String deviceSerial, String fiscalSerial, boolean sessionIsOpen, int sessionNumber,
                      long lastDocumentNumber, LastDocumentFiscalData lastDocumentFiscalData) {
        this.deviceSerial = deviceSerial;
        this.fiscalSerial = fiscalSerial;
        this.sessionIsOpen = sessionIsOpen;
        this.sessionNumber = sessionNumber;
        this.lastDocumentNumber = lastDocumentNumber;
        this.lastDocumentFiscalData = lastDocumentFiscalData;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getFiscalSerial() {
        return fiscalSerial;
    }

    public boolean isSessionIsOpen() {
        return sessionIsOpen;
    }

    public int getSessionNumber() {
        return sessionNumber;
    }

    public long getLastDocumentNumber() {
        return lastDocumentNumber;
    }

    public LastDocumentFiscalData getLastDocumentFiscalData() {
        return lastDocumentFiscalData;
    }
}
