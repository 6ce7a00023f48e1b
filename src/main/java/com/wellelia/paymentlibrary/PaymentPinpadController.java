package com.wellelia.paymentlibrary;

import android.content.Context;

import java.io.IOException;

/**
 * The pinpad as the tasks see it: connection, EMV payment, data decryption with the pinpad's key,
 * versions and keys. Works through one SdkHandler session.
 */
class PaymentPinpadController {

    private final SdkHandler handler;

    /**
     * Key data handed to the pinpad when the card data is encrypted; set before a payment.
     */
    byte[] keyData;

    PaymentPinpadController(Context context, PLPinpadConnectionType connectionType) {
        this.handler = new SdkHandler(context, connectionType);
    }

    void connect() {
        handler.connect();
    }

    void disconnect() {
        handler.disconnect();
    }

    boolean isConnected() {
        return handler.isConnected();
    }

    void addListener(TransactionListener listener) {
        handler.addListener(listener);
    }

    void removeListener(TransactionListener listener) {
        handler.removeListener(listener);
    }

    void startPayment(String amount, boolean withTerminalTags) throws IOException {
        handler.keyData = keyData;
        handler.startPayment(amount, withTerminalTags);
    }

    void cancelTransaction() {
        handler.cancelTransaction();
    }

    void setOnlineFlag(boolean online) {
        handler.setOnlineFlag(online);
    }

    /**
     * Decrypts a data block (such as a PKCS12 password) with the pinpad's data key; null when the
     * pinpad refuses it.
     */
    byte[] decrypt(byte[] data) {
        return handler.decryptData(data);
    }

    /**
     * The pinpad's id, sent to the host as the device identifier.
     */
    String readStatus() {
        return handler.readStatus();
    }

    String getSerialNumber() {
        return handler.getSerialNumber();
    }

    String getApplicationVersion() {
        return handler.getAppVersion();
    }

    /**
     * The firmware version from the pinpad's "APP x FW y" version line.
     */
    String getFirmwareVersion() {
        String info = handler.getVersionInfo();
        if (info == null) {
            return null;
        }
        int pos = info.indexOf(" FW ");
        return pos < 0 ? null : info.substring(pos + 4).trim();
    }

    /**
     * Model of the pinpad by its firmware line: 2 for firmware 2.x, 4 for firmware 3.x.
     */
    int getDeviceType() throws Exception {
        String firmware = getFirmwareVersion();
        if (firmware == null) {
            throw new Exception("Нет версии firmware");
        }
        if (firmware.startsWith("2.")) {
            return 2;
        }
        if (firmware.startsWith("3.")) {
            return 4;
        }
        return 0;
    }

    /**
     * Check value of the key in the given slot, which tells the installed key set.
     */
    String getLibraryVersion(int keyId) {
        return handler.getKeyChecksum(keyId);
    }

    String getPosDeviceInfo() {
        return handler.getVersionInfo();
    }

    void installUpdate(byte[] firmware) throws IOException {
        handler.sendUpdate(firmware);
    }

    /**
     * Loads the EMV configuration received from the host into the pinpad: terminal tags, AID list,
     * CA public keys and floor limits, each an XML tag list.
     */
    void loadEmvConfig(byte[] terminalTags, byte[] aidList, byte[] capkList, byte[] limitList) throws Exception {
        handler.loadEmvConfig(terminalTags, aidList, capkList, limitList);
    }
}
