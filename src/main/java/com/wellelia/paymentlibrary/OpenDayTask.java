/*
 * Sends a day-opening request (operation code 802) to the host and records the outcome in the
 * stored terminal config. After the readiness and settings checks, execute stamps the request
 * time, posts the request, and parses a status, a message and a value from slot 18 of the reply.
 * Once a reply has arrived, it writes that value as batchNumber, along with the operation type,
 * result code and request time, through settingsStore.saveConfig. Only a zero code triggers
 * deviceStore.onDayOpened.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.util.Date;

class OpenDayTask extends TerminalTask {

    @Override
    public void execute()
    {
        super.execute();
        if (ensureTerminalReady()) {
            markDone();
            return;
        }
        if (needsInit()) {
            result.message = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430";
            markDone();
            return;
        }

        notifyProgress("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u044f \u0434\u043d\u044f...");
        // The time is taken before the network call, so the saved lastRequestDate marks when the
        // request started, not when the reply arrived.
        Date requestDate = new Date();

        byte[] response;
        try {
            response = sendRequest();
        } catch (Exception e) {
            result.message = e.getLocalizedMessage();
            markDone();
            return;
        }

        Integer errorCode = -1;
        Integer odLength = null;
        String message = "";
        // Parse failures are swallowed: the code stays -1 and odLength stays null, and these
        // defaults are still saved below. A throw in parseStatus also skips the other two parses.
        try {
            errorCode = parseStatus(response);
            message = parseMessage(response);
            odLength = parseCode(response);
        } catch (Exception e) {
        }

        try {
            TerminalConfig conf = settingsStore.getConfig();
            // batchNumber always ends up equal to odLength, including null when slot 18 was
            // unreadable. The check only avoids reassigning an equal value.
            if (conf.batchNumber == null || !conf.batchNumber.equals(odLength)) {
                conf.batchNumber = odLength;
            }
            conf.lastOperationType = 802;
            conf.lastResultCode = errorCode;
            conf.lastRequestDate = requestDate;
            // Any failure reading or saving the config is swallowed, so the task still reports the
            // host result even if nothing was stored.
            settingsStore.saveConfig(conf);
        } catch (Exception e) {
        }

        // onDayOpened runs only on code 0. result.code below is set for every reply, including -1
        // for an unreadable one.
        if (errorCode == 0) {
            deviceStore.onDayOpened();
        } else {
            if (message != null && message.length() > 0) {
                result.message = message;
            }
        }

        result.code = errorCode;
        markDone();
    }

    private byte[] sendRequest()
            throws Exception
    {
        TerminalConfig conf = settingsStore.getConfig();
        byte[] ks = conf.clientKey;
        String passwd = "";

        //Decrypt password for client certificate
        byte[] ct = settingsStore.secretKey;
        try {
            byte[] passwdBytes = pinpadConnection.decrypt(ct);
            if (passwdBytes != null) {
                passwd = new String(passwdBytes);
            }
        } catch (Exception e) {
            throw new Exception("\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u043a\u0438 PKCS12 \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\u0430");
        }

        Object[] request = new Object[12];
        // This is the same operation code that execute saves as lastOperationType.
        request[0] = 802;
        request[1] = 0;
        request[2] = new byte[0];
        request[3] = conf.terminalId;
        request[4] = conf.merchantId;

        request[5] = 0.0;
        request[6] = new byte[0];
        request[7] = "";
        request[8] = pinpadConnection.readStatus();
        request[9] = "";
        request[10] = new byte[0];
        request[11] = 0;

        byte[] requestData = ReceiptFormatter.packArray(request, false);

        byte[] response;
        try {
            response = httpService.post("https://203.0.113.1:48080", requestData,
                    HttpService.formContentType, ks, passwd);
        } catch (Exception e) {
            throw new Exception("\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 \u0437\u0430\u043f\u0440\u043e\u0441\u0430");
        }

        return response;
    }

    private Integer parseStatus(byte[] response)
            throws Exception
    {
        Object[] resp = ReceiptFormatter.unpackArray(response);
        if (resp == null || resp.length < 2 || resp[0].getClass() != Integer.class) {
            throw new Exception("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u043e \u0441\u0442\u043e\u0440\u043e\u043d\u044b \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        }
        return (Integer)resp[0];
    }

    private String parseMessage(byte[] response)
            throws IOException
    {
        Object[] resp = (Object[])ReceiptFormatter.unpackArray(response);
        if (resp != null && (resp.length == 2) && (resp[1].getClass() == String.class)) {
            return (String)resp[1];
        }
        return null;
    }

    private Integer parseCode(byte[] response)
            throws IOException
    {
        Object[] resp = ReceiptFormatter.unpackArray(response);
        // Slot 18 is read only from a reply of at least 19 items whose item at that slot is a
        // boxed Integer; otherwise this returns null.
        if (resp != null && resp.length >= 19) {
            if (resp[18].getClass() == Integer.class) {
                return (Integer)resp[18];
            }
        }
        return null;
    }
}
