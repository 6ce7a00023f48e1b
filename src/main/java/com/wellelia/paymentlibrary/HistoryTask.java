/*
 * Fetches the terminal's operation history from the host and turns it into both a list of
 * HistoryEntry objects and a printable report. execute checks readiness and settings, then posts a
 * request with operation code 1200 that carries the terminal and merchant ids. It parses the reply
 * for a status, a message and entries. The entries are sorted and passed, with the config's ids
 * and keyIds, to ReceiptFormatter.buildReport, whose text becomes result.slip. result.code is
 * written on every path that reaches parsing, including failures.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

class HistoryTask extends TerminalTask {

    @Override
    public void execute()
    {
        super.execute();
        if (ensureTerminalReady()) {
            markDone();
            return;
        }
        // When needsInit returns true, the task stops with a fixed message before any network
        // call.
        if (needsInit()) {
            result.message = "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0442\u0435\u0440\u043c\u0438\u043d\u0430\u043b\u0430";
            markDone();
            return;
        }

        notifyProgress("\u0417\u0430\u043f\u0440\u043e\u0441 \u0438\u0441\u0442\u043e\u0440\u0438\u0438 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0439...");
        // The config read here supplies the report header values; sendRequest reads it again
        // separately for the request ids.
        TerminalConfig conf = settingsStore.getConfig();

        byte[] response;
        try {
            response = sendRequest();
        } catch (Exception e) {
            result.message = e.getLocalizedMessage();
            markDone();
            return;
        }

        // If any parse throws, operations stays null and no report is built. A host error code
        // already parsed is kept; an unreadable status, or a 0 without readable entries, gives -1
        // with the parse error as the message.
        Integer errorCode = -1;
        String message = "";
        String receipt = null;
        ArrayList operations = null;
        try {
            errorCode = parseStatus(response);
            message = parseMessage(response);
            operations = parseEntries(response);
        } catch (Exception e) {
            // An error reply carries no entries, so only a success or unreadable reply is malformed.
            if (errorCode == 0 || errorCode == -1) {
                errorCode = -1;
                result.message = e.getLocalizedMessage();
            }
        }

        // For a non-zero code, a non-empty host message overrides the parse-error text set above.
        // With code 0 the host message is ignored.
        if (errorCode != 0) {
            if (message != null && message.length() > 0) {
                result.message = message;
            }
        }

        // Set on every path from here on, so a caller sees -1, a host error code or 0.
        result.code = errorCode;
        result.operations = operations;

        // No report is built when operations is null, so result.slip stays null on any parse
        // failure.
        if (operations != null) {
            receipt = ReceiptFormatter.buildReport(operations, conf.terminalId, conf.merchantId, conf.keyIds);
        }
        result.slip = receipt;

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
        // Operation code 1200 goes in slot 0. Unlike the pairs request, slots 3 and 4 carry the
        // terminal and merchant ids from the config.
        request[0] = 1200;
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

    private ArrayList parseEntries(byte[] response)
                    throws Exception {
        Object[] resp = (Object[]) ReceiptFormatter.unpackArray(response);
        // A missing or non-array slot 2 throws here instead of returning null. That is how execute
        // tells a malformed success reply from a good one.
        if (resp == null || resp.length < 3 || resp[2].getClass() != Object[].class) {
            throw new Exception("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u043e \u0441\u0442\u043e\u0440\u043e\u043d\u044b \u0441\u0435\u0440\u0432\u0435\u0440\u0430");
        }
        ArrayList operations = new ArrayList();
        // Slot 7 of each entry is read as two digits each of year, month, day, hour, minute and
        // second, in the Europe/Moscow zone.
        final SimpleDateFormat df = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
        df.setTimeZone(TimeZone.getTimeZone("Europe/Moscow"));
        for (Object obj : (Object[]) resp[2]) {
            // Each entry must be an array of at least eight items with the exact types cast below.
            // A short entry or a wrong type throws, which drops the whole list, not just that
            // entry.
            Object[] entry = (Object[]) obj;
            HistoryEntry he = new HistoryEntry();
            he.type = (Integer) entry[0];
            he.amount = (String) entry[1];
            he.currency = (String) entry[2];
            he.cardNumber = (String) entry[3];
            he.authCode = (String) entry[4];
            he.rrn = (String) entry[5];
            he.status = (String) entry[6];
            he.date = df.parse((String) entry[7]);

            operations.add(he);
        }

        // Newest operations first
        Collections.sort(operations, new Comparator() {
            public int compareEntries(HistoryEntry he1, HistoryEntry he2) {
                return he2.date.compareTo(he1.date);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareEntries((HistoryEntry) o1, (HistoryEntry) o2);
            }
        });

        return operations;
    }
}
