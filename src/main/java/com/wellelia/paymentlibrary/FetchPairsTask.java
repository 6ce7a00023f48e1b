/*
 * Requests a list of pairs from the host and stores them in the shared result as "first;second"
 * strings. execute runs the inherited readiness check, then calls sendRequest. sendRequest unlocks
 * the client certificate password through the pinpad, packs a twelve-slot request with operation
 * code 1800 and posts it. parseStatus, parseMessage and parsePairs then each unpack the same reply
 * bytes separately. Every exit path ends with markDone, whether the send succeeds, the send fails
 * or the reply cannot be read.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.util.ArrayList;

class FetchPairsTask extends TerminalTask {

    @Override
    public void execute()
    {
        super.execute();
        // When ensureTerminalReady returns true, the task finishes at once without sending
        // anything.
        if (ensureTerminalReady()) {
            markDone();
            return;
        }

        notifyProgress("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430...");

        byte[] response;
        try {
            // Any exception here already carries one of sendRequest's own messages (decrypt or
            // send failure), so its text goes straight into result.message.
            response = sendRequest();
        } catch (Exception e) {
            result.message = e.getLocalizedMessage();
            markDone();
            return;
        }

        // These defaults hold if a parse throws: the code stays -1 and pairs stays an empty list.
        // The parses run in order, so a throw in parseStatus also skips the other two. For a reply
        // [0, "x"], parsePairs returns null because the reply has fewer than three items, so a
        // zero code then stores null pairs.
        Integer errorCode = -1;
        String message = "";
        ArrayList pairs = new ArrayList();
        try {
            errorCode = parseStatus(response);
            message = parseMessage(response);
            pairs = parsePairs(response);
        } catch (Exception e) {}

        // Only a zero code is copied into result.code, together with the pairs. On any other code
        // result.code is not written here, and a non-empty host message replaces the current
        // result message.
        if (errorCode == 0) {
            result.code = errorCode;
            result.pairs = pairs;
        } else {
            if ((message != null) && (message.length() > 0)) {
                result.message = message;
            }
        }

        markDone();
    }

    private byte[] sendRequest()
            throws Exception
    {
        // conf.clientKey is the client certificate data passed to the HTTP post together with the
        // decrypted password.
        TerminalConfig conf = settingsStore.getConfig();
        byte[] ks = conf.clientKey;
        String passwd = "";

        //Decrypt password for client certificate
        byte[] ct = settingsStore.secretKey;
        try {
            byte[] passwdBytes = pinpadConnection.decrypt(ct);
            // A null from decrypt leaves the password empty instead of failing. Any exception is
            // replaced with a fixed message so that execute can report it.
            if (passwdBytes != null) {
                passwd = new String(passwdBytes);
            }
        } catch (Exception e) {
            throw new Exception("\u041e\u0448\u0438\u0431\u043a\u0430 \u0440\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u043a\u0438 PKCS12 \u043a\u043e\u043d\u0442\u0435\u0439\u043d\u0435\u0440\u0430");
        }

        // Request slots are positional. Only slot 0 (operation code 1800) and slot 8 (the pinpad
        // status) carry data here; the rest are empty values of the type each slot takes (int,
        // bytes, string or double).
        Object[] request = new Object[12];
        request[0] = 1800;
        request[1] = 0;
        request[2] = new byte[0];
        request[3] = "";
        request[4] = "";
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
        // A reply is accepted only as an array of at least two items whose first item is a boxed
        // Integer. Anything else throws a fixed exception, which stops all parsing in execute.
        if (resp == null || resp.length < 2 || resp[0].getClass() != Integer.class) {
            throw new Exception("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u043e \u0441\u0442\u043e\u0440\u043e\u043d\u044b \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        }
        return (Integer)resp[0];
    }

    private String parseMessage(byte[] response)
            throws IOException
    {
        Object[] resp = (Object[])ReceiptFormatter.unpackArray(response);
        // Text is read only from a reply of exactly two items, so a longer reply that carries
        // pairs yields null here.
        if (resp != null && (resp.length == 2) && (resp[1].getClass() == String.class)) {
            return (String)resp[1];
        }
        return null;
    }

    private ArrayList parsePairs(byte[] response)
            throws IOException
    {
        Object[] resp = (Object[])ReceiptFormatter.unpackArray(response);
        // Each item of slot 2 should be an array whose first two elements become "a;b"; for
        // example, [7, 12] gives "7;12". Items that are not arrays or are too short are dropped
        // silently by the catch.
        if (resp != null && (resp.length >= 3) && (resp[2].getClass() == Object[].class)) {
            Object[] items = (Object[])resp[2];
            ArrayList pairs = new ArrayList();
            for (Object obj : items) {
                try {
                    String pair = ((Object[])obj)[0].toString() + ";" + ((Object[])obj)[1].toString();
                    pairs.add(pair);
                }
                catch (Exception e) {}
            }
            return pairs;
        }
        // Returns null, not an empty list, when slot 2 is missing or is not an array.
        return null;
    }
}
