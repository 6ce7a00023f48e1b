/*
 * Sends a type 800 request carrying the merchant and terminal IDs and the pinpad status, then
 * records the outcome in the stored terminal config. execute checks readiness and settings, posts
 * the request through sendConnectionCheck, and reads the reply with three extract helpers, each of
 * which unpacks the same array again. The config is written whether or not the reply succeeded,
 * and result.code is assigned only when the server returns 0.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.util.Date;

/** Verifies server connectivity and sends basic terminal identity. */
class ConnectionCheckTask extends TerminalTask {

    @Override
    public void execute() {
        super.execute();
        if (ensureTerminalReady()) { markDone(); return; }

        if (needsInit()) {
            result.message = "Необходимо обновить настройки терминала";
            markDone();
            return;
        }

        notifyProgress("Проверка связи...");
        // Taken before the request is sent, so lastRequestDate records when the check started
        // rather than when the reply arrived.
        Date checkTime = new Date();
        byte[] resp;
        try { resp = sendConnectionCheck(); }
        catch (Exception e) { result.message = e.getLocalizedMessage(); markDone(); return; }

        Integer rc = -1; String msg = ""; Integer status = null;
        // The helpers run in order inside one try, so if extractResultCode throws, rc stays -1 and
        // msg and status keep their defaults. For a reply [0, "OK"], rc is 0, msg is "OK" and
        // status is null because the array has fewer than 19 elements.
        try { rc = extractResultCode(resp); msg = extractMessage(resp); status = extractStatus(resp); } catch (Exception ignored) {}

        try {
            TerminalConfig tc = settingsStore.getConfig();
            if (status != null && !status.equals(tc.batchNumber)) {
                // save status code only if the reply carries one and it changed
                tc.batchNumber = status;
            }
            // Reached even when parsing failed, so a bad reply still stores type 800 with result
            // code -1.
            tc.lastOperationType = 800;
            tc.lastResultCode = rc;
            tc.lastRequestDate = checkTime;
            settingsStore.saveConfig(tc);
        } catch (Exception ignored) {}

        // For a reply [5, "Denied"], result.message becomes "Denied" and result.code is not
        // assigned.
        if (rc != 0) { if (msg != null && msg.length() > 0) result.message = msg; markDone(); return; }
        result.code = rc;
        markDone();
    }

    private Integer extractStatus(byte[] d) throws IOException {
        Object[] lm = ReceiptFormatter.unpackArray(d);
        if (lm != null && lm.length >= 19 && lm[18].getClass() == Integer.class)
            return (Integer) lm[18];
        return null;
    }

    private String extractMessage(byte[] d) throws IOException {
        Object[] lm = ReceiptFormatter.unpackArray(d);
        if (lm != null && lm.length == 2 && lm[1].getClass() == String.class)
            return (String) lm[1];
        return null;
    }

    private Integer extractResultCode(byte[] d) throws Exception {
        Object[] lm = ReceiptFormatter.unpackArray(d);
        if (lm == null || lm.length < 2 || lm[0].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) lm[0];
    }

    private byte[] sendConnectionCheck() throws Exception {
        TerminalConfig tc = settingsStore.getConfig();
        byte[] kc = tc.clientKey;
        byte[] pfx = settingsStore.secretKey;
        byte[] pwdBytes;
        try { pwdBytes = pinpadConnection.decrypt(pfx); }
        catch (Exception ignored) { throw new Exception("Ошибка расшифровки PKCS12 контейнера"); }
        // A null decryption result gives an empty password; other bytes are decoded with the
        // platform default charset.
        String pwd = pwdBytes != null ? new String(pwdBytes) : "";
        String cardReaderInfo = pinpadConnection.readStatus();
        final byte[] body = ReceiptFormatter.packArray(new Object[]{
                800, 0, new byte[0], tc.merchantId, tc.terminalId, 0.0, new byte[0], "",
                cardReaderInfo, "", new byte[0], 0
        }, false);
        try { return httpService.post("https://203.0.113.10:48080", body, HttpService.formContentType, kc, pwd); }
        catch (Exception ignored) { throw new Exception("Ошибка отправки запроса"); }
    }
}
