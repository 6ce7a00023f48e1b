/*
 * Fetches terminal settings from the server, optionally fetches a session key, saves both into the
 * TerminalConfig held by settingsStore and then loads four byte blobs into the pinpad. Each
 * request is an array packed by ReceiptFormatter and posted with the config's clientKey and a
 * password the pinpad decrypts from secretKey. Each parse helper unpacks the reply again and reads
 * one fixed index. execute drives the sequence, stops at the first failure, fills result.message
 * or result.code and calls markDone on every exit path.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.util.Date;

class SettingsLoader extends TerminalTask {
    /**
     * Posts the session-key request; its first element, 801, is also what execute records as
     * lastOperationType afterwards. terminalId and merchantId go at indexes 3 and 4, and the
     * pinpad status at index 8.
     */
    private byte[] requestSessionKey(String terminalId, String merchantId) throws Exception {
        String pinCode;
        TerminalConfig terminalConfig = this.settingsStore.getConfig();
        byte[] serverCert = terminalConfig.clientKey;
        try {
            // A null decrypt result becomes an empty password, and any decrypt failure is rethrown
            // with a fixed message that drops the cause.
            byte[] pinCodeRaw = pinpadConnection.decrypt(this.settingsStore.secretKey);
            pinCode = (pinCodeRaw != null) ? new String(pinCodeRaw) : "";
        } catch (Exception ex) {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }
        String url = terminalConfig.serverUrl;
        Object[] array = {
                801,
                0,
                new byte[0],
                terminalId,
                merchantId,
                0.0D,
                new byte[0],
                "",
                pinpadConnection.readStatus(),
                "",
                new byte[0],
                Integer.valueOf(0)
        };
        byte[] query = ReceiptFormatter.packArray(array, false);
        try {
            // Any transport failure is replaced by a generic message, so callers only learn that
            // sending failed.
            return this.httpService.post(url, query, HttpService.formContentType, serverCert, pinCode);
        } catch (Exception ex) {
            throw new Exception("Ошибка отправки запроса");
        }
    }

    private byte[] requestSettings() throws Exception {
        String pinCode;
        TerminalConfig terminalConfig = this.settingsStore.getConfig();
        byte[] serverCert = terminalConfig.clientKey;
        try {
            byte[] pinCodeRaw = pinpadConnection.decrypt(this.settingsStore.secretKey);
            pinCode = (pinCodeRaw != null) ? new String(pinCodeRaw) : "";
        } catch (Exception ex) {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }
        String url = terminalConfig.serverUrl;
        // A non-empty login selects request type 1120 and is sent at index 4; a null request, null
        // login or empty login gives 1100 with an empty string in that slot.
        int requestType = (this.request != null &&
                this.request.login != null &&
                this.request.login.length() > 0) ? 1120 : 1100;
        Object[] array = {Integer.valueOf(requestType),
                Integer.valueOf(0),
                new byte[0],
                "",
                (this.request != null &&
                        this.request.login != null &&
                        this.request.login.length() > 0) ? this.request.login : "",
                Double.valueOf(0.0D),
                new byte[0],
                "",
                pinpadConnection.readStatus(),
                "",
                new byte[0],
                Integer.valueOf(0)};
        byte[] query = ReceiptFormatter.packArray(array, false);
        try {
            return this.httpService.post(url, query, HttpService.formContentType, serverCert, pinCode);
        } catch (Exception ex) {
            throw new Exception("Ошибка отправки запроса");
        }
    }

    /**
     * Takes reply indexes 11 to 15 as five strings; a reply shorter than 16 elements yields five
     * empty strings, and an element that is not a String leaves its slot empty, so a returned
     * array has length 5.
     */
    private String[] parseSettingsStrings(byte[] queryResultData) throws IOException {
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray != null && resultArray.length >= 16) {
            if (resultArray[11].getClass() == String.class)
                s1 = (String) resultArray[11];
            if (resultArray[12].getClass() == String.class)
                s2 = (String) resultArray[12];
            if (resultArray[13].getClass() == String.class)
                s3 = (String) resultArray[13];
            if (resultArray[14].getClass() == String.class)
                s4 = (String) resultArray[14];
            if (resultArray[15].getClass() == String.class)
                s5 = (String) resultArray[15];
        }
        return new String[]{s1, s2, s3, s4, s5};
    }

    /**
     * Index 2 of the settings reply; a short reply or non-String value raises the server-response
     * error that execute reports as its message.
     */
    private String parseTerminalId(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 3 || resultArray[2].getClass() != String.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (String) resultArray[2];
    }

    /**
     * Unlike most field readers this one does not throw: fewer than 19 elements or a non-Integer
     * at index 18 gives null, which execute then stores as version.
     */
    private Integer parseIntegerField(byte[] queryResultData) throws IOException {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 19 || resultArray[18].getClass() != Integer.class)
            return null;
        return (Integer) resultArray[18];
    }

    /**
     * execute passes the settings reply's indexes 4, 5, 6 and 7 here, in that order, as
     * loadEmvConfig's four arguments.
     */
    private void saveTerminalSettings(byte[] terminalTags, byte[] aidList, byte[] capkList, byte[] limitList) throws Exception {
        try {
            pinpadConnection.loadEmvConfig(terminalTags, aidList, capkList, limitList);
        } catch (Exception ex) {
            throw new Exception("Ошибка загрузки настроек терминала");
        }
    }

    /**
     * Overwrites these fields on the config returned by getConfig and saves it; a save failure is
     * rethrown with a fixed message.
     */
    private void storeSettings(String terminalId, String merchantId, byte[] id, byte[] passwordHash, byte[] adminKey, byte[] managerKey, byte[] sessionKey, String[] keyIds, Integer version, Date created) throws Exception {
        TerminalConfig terminalConfig = this.settingsStore.getConfig();
        terminalConfig.terminalId = terminalId;
        terminalConfig.merchantId = merchantId;
        terminalConfig.id = id;
        terminalConfig.passwordHash = passwordHash;
        terminalConfig.adminKey = adminKey;
        terminalConfig.managerKey = managerKey;
        terminalConfig.sessionKey = sessionKey;
        terminalConfig.keyIds = keyIds;
        terminalConfig.version = version;
        terminalConfig.created = created;
        try {
            this.settingsStore.saveConfig(terminalConfig);
        } catch (Exception ex) {
            throw new Exception("Ошибка записи настроек терминала");
        }
    }

    /**
     * Element 5 of the settings reply, stored as passwordHash; throws when the reply has fewer
     * than six elements or that element is not a byte array.
     */
    private byte[] parseBytesField5(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 6 || resultArray[5].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (byte[]) resultArray[5];
    }

    /**
     * Element 4, stored as id; the neighbouring readers for indexes 6 and 7 apply the same length
     * and type rule.
     */
    private byte[] parseBytesField4(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 5 || resultArray[4].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (byte[]) resultArray[4];
    }

    private byte[] parseBytesField7(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 8 || resultArray[7].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (byte[]) resultArray[7];
    }

    private byte[] parseBytesField6(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 7 || resultArray[6].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (byte[]) resultArray[6];
    }

    /**
     * Requires exactly two elements, so a full settings reply of 16 or more elements yields null
     * and only a short reply like [code, text] supplies a message; parseStringField1Alt applies
     * the same rule to the session-key reply.
     */
    private String parseStringField1(byte[] queryResultData) throws IOException {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length != 2 || resultArray[1].getClass() != String.class)
            return null;
        return (String) resultArray[1];
    }

    private String parseStringField1Alt(byte[] queryResultData) throws IOException {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length != 2 || resultArray[1].getClass() != String.class)
            return null;
        return (String) resultArray[1];
    }

    private String parseMerchantId(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 4 || resultArray[3].getClass() != String.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (String) resultArray[3];
    }

    /**
     * A reply with fewer than two elements is rejected even when index 0 holds an Integer;
     * parseStatusCode applies the identical check to the settings reply.
     */
    private Integer parseResultCode(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 2 || resultArray[0].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) resultArray[0];
    }

    private Integer parseStatusCode(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 2 || resultArray[0].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) resultArray[0];
    }

    /**
     * Index 5 of the session-key reply; execute saves it as the config's sessionKey.
     */
    private byte[] parseCertificateBytes(byte[] queryResultData) throws Exception {
        Object[] resultArray = ReceiptFormatter.unpackArray(queryResultData);
        if (resultArray == null || resultArray.length < 6 || resultArray[5].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (byte[]) resultArray[5];
    }

    /**
     * The order matters: the session-key request needs terminalId and merchantId parsed from the
     * settings reply, and the config is saved before the pinpad load.
     */
    @Override
    public void execute() {
        byte[] settingsQueryResultData, sessionKeyQueryResultData;
        String terminalId, merchantId;
        byte[] id, passwordHash, adminKey, managerKey, certificate;
        String[] keyIds;
        Integer version;
        super.execute();
        // A true result ends the task before any request is sent, without setting result.
        if (ensureTerminalReady()) {
            markDone();
            return;
        }
        // Taken before the request and later stored as created, so it marks when the load began.
        Date startDate = new Date();
        try {
            settingsQueryResultData = requestSettings();
        } catch (Exception e) {
            this.result.message = e.getLocalizedMessage();
            markDone();
            return;
        }
        // Stays -1 when parsing fails because the exception is swallowed; for example a reply
        // whose index 0 is a String makes parseStatusCode throw, and the task ends with code -1
        // and no message.
        Integer resultCode = Integer.valueOf(-1);
        String statusMessage = "";
        try {
            resultCode = parseStatusCode(settingsQueryResultData);
            statusMessage = parseStringField1(settingsQueryResultData);
        } catch (Exception e) {
        }
        if (resultCode.intValue() != 0) {
            this.result.code = resultCode;
            if (statusMessage != null && statusMessage.length() > 0)
                this.result.message = statusMessage;
            markDone();
            return;
        }
        // A missing or mistyped field among indexes 2 to 7 aborts with that field's error message,
        // before anything is saved.
        try {
            terminalId = parseTerminalId(settingsQueryResultData);
            merchantId = parseMerchantId(settingsQueryResultData);
            id = parseBytesField4(settingsQueryResultData);
            passwordHash = parseBytesField5(settingsQueryResultData);
            adminKey = parseBytesField6(settingsQueryResultData);
            managerKey = parseBytesField7(settingsQueryResultData);
            keyIds = parseSettingsStrings(settingsQueryResultData);
            version = parseIntegerField(settingsQueryResultData);
        } catch (Exception e) {
            this.result.message = e.getLocalizedMessage();
            markDone();
            return;
        }
        // A second request is made only when the store asks for a session key; otherwise
        // certificate stays null and that null is saved as sessionKey.
        if (settingsStore.needsSessionKey()) {
            Date startSessionKey = new Date();
            notifyProgress("Отправка запроса ключа сессии...");
            try {
                sessionKeyQueryResultData = requestSessionKey(terminalId, merchantId);
            } catch (Exception e) {
                this.result.message = e.getLocalizedMessage();
                markDone();
                return;
            }
            resultCode = Integer.valueOf(-1);
            try {
                resultCode = parseResultCode(sessionKeyQueryResultData);
                statusMessage = parseStringField1Alt(sessionKeyQueryResultData);
            } catch (Exception e) {
            }
            // The outcome and start time of the session-key request are recorded even when it
            // failed, and a failure to save them is ignored so it cannot change the task result.
            try {
                LocalStateStore settingsStore = this.settingsStore;
                TerminalConfig terminalConfig = settingsStore.getConfig();
                terminalConfig.lastOperationType = 801;
                terminalConfig.lastResultCode = resultCode;
                terminalConfig.lastRequestDate = startSessionKey;
                settingsStore.saveConfig(terminalConfig);
            } catch (Exception exception) {
            }
            // A non-zero code, including -1 from an unparsable reply, ends the task before the
            // settings are saved.
            if (resultCode.intValue() != 0) {
                this.result.code = resultCode;
                if (statusMessage != null && statusMessage.length() > 0)
                    this.result.message = statusMessage;
                markDone();
                return;
            }
            try {
                certificate = parseCertificateBytes(sessionKeyQueryResultData);
            } catch (Exception e) {
                this.result.message = e.getLocalizedMessage();
                markDone();
                return;
            }
        } else {
            certificate = null;
        }
        // Settings are saved before the pinpad load, so a later pinpad failure leaves the new
        // config stored while result.code is not set to 0.
        try {
            storeSettings(terminalId, merchantId, id, passwordHash, adminKey, managerKey, certificate, keyIds, version, startDate);
        } catch (Exception e) {
            this.result.message = e.getLocalizedMessage();
            markDone();
            return;
        }
        notifyProgress("Загрузка настроек в терминал...");
        try {
            saveTerminalSettings(id, passwordHash, adminKey, managerKey);
        } catch (Exception e) {
            this.result.message = e.getLocalizedMessage();
            markDone();
            return;
        }
        // Zero is set only after both the save and the pinpad load succeed.
        this.result.code = Integer.valueOf(0);
        markDone();
    }
}
