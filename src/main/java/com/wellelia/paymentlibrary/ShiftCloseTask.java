/*
 * Sends a type 1700 request describing the terminal: the merchant and terminal IDs, a fixed
 * software version, the Android SDK level, the pinpad status, device information, three library
 * versions, and timestamps and codes kept in the stored config. execute decrypts the client key
 * password, gathers these values, packs them into a 21-element array, posts it, and reads the
 * result code and message. A decryption, packing or sending failure sets a fixed message and ends
 * the task without assigning result.code.
 */
package com.wellelia.paymentlibrary;

import android.os.Build;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

class ShiftCloseTask extends TerminalTask {
    @Override
    public void execute() {
        if (ensureTerminalReady()) { markDone(); return; }
        TerminalConfig tc = settingsStore.getConfig();
        byte[] kc = tc.clientKey;
        byte[] pfx = settingsStore.secretKey;
        byte[] pwdBytes;
        try { pwdBytes = pinpadConnection.decrypt(pfx); }
        catch (Exception ignored) { result.message = "Ошибка расшифровки PKCS12 контейнера"; markDone(); return; }
        // An empty password is used when decryption yields null.
        String pwd = pwdBytes != null ? new String(pwdBytes) : "";

        String cardSerial = pinpadConnection.readStatus();

        final String merchant = tc.merchantId;
        final String terminal = tc.terminalId;
        final String posDeviceInfo = pinpadConnection.getPosDeviceInfo();
        final String posSoftVer = "3.3.5";
        final String sdkVer = String.valueOf(Build.VERSION.SDK_INT);
        final String cardReaderInfo = cardSerial;
        // Both timestamps use a fixed pattern in Locale.US, so the digits stay ASCII whatever the
        // device locale is. A missing date becomes an empty string in the packed array.
        final String niiLoadTime = tc.lastRequestDate != null ? new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(tc.lastRequestDate) : null;
        final String paramLoadTime = tc.created != null ? new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(tc.created) : null;
        final String libRunning = pinpadConnection.getLibraryVersion(2);
        final String libEmv = pinpadConnection.getLibraryVersion(3);
        final String libPinpad = pinpadConnection.getLibraryVersion(4);
        // lastResultCode is zero-padded to three digits, so 5 becomes "005" and 0 becomes "000".
        // lastOperationType is sent as a plain decimal, such as "800" as ConnectionCheckTask
        // stores it.
        final String binTable = tc.lastResultCode != null ? String.format(Locale.US, "%03d", tc.lastResultCode) : null;
        final String tlpTable = tc.lastOperationType != null ? String.valueOf(tc.lastOperationType) : null;

        final byte[] body;
        try {
            // Each possibly null string is replaced by "", so no element passed to packArray is
            // null.
            body = ReceiptFormatter.packArray(new Object[]{
                    1700, 0, new byte[0],
                    (merchant  != null) ? merchant  : "",
                    (terminal  != null) ? terminal  : "",
                    0, new byte[0],
                    posSoftVer,
                    (cardReaderInfo != null) ? cardReaderInfo : "",
                    (posDeviceInfo  != null) ? posDeviceInfo  : "",
                    new byte[0], 0, 0,
                    sdkVer,
                    (niiLoadTime    != null) ? niiLoadTime    : "",
                    (paramLoadTime  != null) ? paramLoadTime  : "",
                    (libRunning     != null) ? libRunning     : "",
                    (libEmv         != null) ? libEmv         : "",
                    (libPinpad      != null) ? libPinpad      : "",
                    (binTable       != null) ? binTable       : "",
                    (tlpTable       != null) ? tlpTable       : ""
            }, true);
        } catch (Exception ignored) { result.message = "Ошибка сериализации сообщения"; markDone(); return; }
        byte[] resp;
        try { resp = httpService.post("https://203.0.113.10:48080", body, HttpService.formContentType, kc, pwd); }
        catch (Exception ignored) { result.message = "Ошибка отправки запроса"; markDone(); return; }
        Integer rc = -1; String msg = "";
        // If extractResultCode throws, rc stays -1 and the task ends with no server message set.
        try { rc = extractResultCode(resp); msg = extractMessage(resp); } catch (Exception ignored) {}
        if (rc != 0) { if (msg != null && msg.length() > 0) result.message = msg; markDone(); return; }
        result.code = rc;
        markDone();
    }

    private String extractMessage(byte[] d) throws IOException {
        Object[] lm = ReceiptFormatter.unpackArray(d);
        // A message is read only from a reply of exactly two elements.
        if (lm != null && lm.length == 2 && lm[1].getClass() == String.class) return (String) lm[1];
        else return null;
    }

    private Integer extractResultCode(byte[] d) throws Exception {
        Object[] lm = ReceiptFormatter.unpackArray(d);
        if (lm == null || lm.length < 2 || lm[0].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) lm[0];
    }
}
