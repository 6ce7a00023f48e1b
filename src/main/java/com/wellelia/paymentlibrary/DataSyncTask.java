/*
 * Sends a type 1900 request with the merchant and terminal IDs and the pinpad status, and stores
 * the byte array the server returns through settingsStore.saveChbsk. execute checks readiness and
 * settings, posts via sendSyncRequest, then parses the reply with the extract helpers. Unlike the
 * type 800 task, it writes no terminal config fields, and result.code becomes 0 only after the
 * payload has been saved.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;

/** Requests the CHBSK from the server and stores it locally. */
class DataSyncTask extends TerminalTask {

    @Override
    public void execute() {
        super.execute();
        if (ensureTerminalReady()) { markDone(); return; }

        if (needsInit()) {
            result.message = "Необходимо обновить настройки терминала";
            markDone();
            return;
        }

        notifyProgress("Запрос ЧБСК...");
        byte[] resp;
        try { resp = sendSyncRequest(); }
        catch (Exception e) { result.message = e.getLocalizedMessage(); markDone(); return; }

        Integer rc = -1; String msg = ""; byte[] chbsk = null;
        // extractMessage needs exactly two elements and extractPayload at least three, so one
        // reply yields a message or a payload but not both. For [0, "x", bytes], rc is 0, msg is
        // null and chbsk holds the bytes.
        try { rc = extractResultCode(resp); msg = extractMessage(resp); chbsk = extractPayload(resp); } catch (Exception ignored) {}

        if (rc != 0) { if (msg != null && msg.length() > 0) result.message = msg; markDone(); return; }
        // Reached when rc is 0 but element 2 is absent or not a byte array, as in a two-element
        // reply [0, "OK"].
        if (chbsk == null) { result.code = -1; result.message = "Некорректный ответ со стороны сервера"; markDone(); return; }

        // persist the received CHBSK binary data
        try { settingsStore.saveChbsk(chbsk); }
        catch (Exception ignored) { result.code = -1; result.message = "Не удалось сохранить ЧБСК"; markDone(); return; }

        result.code = rc;
        markDone();
    }

    /**
     * Returns null unless element 2 is a byte array; the caller stops before saving when it is
     * null.
     */
    private byte[] extractPayload(byte[] d) throws IOException {
        Object[] lm = ReceiptFormatter.unpackArray(d);
        if (lm != null && lm.length >= 3 && lm[2].getClass() == byte[].class)
            return (byte[]) lm[2];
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
        // A reply with fewer than two elements, or whose first element is not an Integer, is
        // rejected here; execute catches the exception and keeps rc at -1.
        if (lm == null || lm.length < 2 || lm[0].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) lm[0];
    }

    private byte[] sendSyncRequest() throws Exception {
        TerminalConfig tc = settingsStore.getConfig();
        byte[] kc = tc.clientKey;
        byte[] pfx = settingsStore.secretKey;
        byte[] pwdBytes;
        try { pwdBytes = pinpadConnection.decrypt(pfx); }
        catch (Exception ignored) { throw new Exception("Ошибка расшифровки PKCS12 контейнера"); }
        String pwd = pwdBytes != null ? new String(pwdBytes) : "";
        String cardReaderInfo = pinpadConnection.readStatus();
        final byte[] body = ReceiptFormatter.packArray(new Object[]{
                1900, 0, new byte[0], tc.merchantId, tc.terminalId, 0.0, new byte[0], "",
                cardReaderInfo, "", new byte[0], 0
        }, false);
        try { return httpService.post("https://203.0.113.10:48080", body, HttpService.formContentType, kc, pwd); }
        catch (Exception ignored) { throw new Exception("Ошибка отправки запроса"); }
    }
}
