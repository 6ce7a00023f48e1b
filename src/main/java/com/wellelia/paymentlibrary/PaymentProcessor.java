/*
 * Runs one card payment through a pinpad and a bank host, filling the shared result and then
 * ending the task with markDone. execute copies the request into result, checks the stored
 * terminal state and the amount, registers this object as the pinpad listener and starts the
 * pinpad payment. The pinpad then calls back: most callbacks only report progress, onResult ends
 * the task, and onTransactionComplete carries out the host exchange. That exchange stores a second
 * packed message before posting the first, clears it once a reply arrives, parses the reply array
 * and saves the updated session. Every path that finishes the task calls markDone, and the paths
 * that registered the listener remove it first.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

class PaymentProcessor extends TerminalTask implements TransactionListener {
    /**
     * Set by execute from the loaded settings and read again in onTransactionComplete, so execute
     * must run before any pinpad callback arrives.
     */
    TerminalConfig session;

    // region --- Обработчики ответов от сервера ---

    private String parseText6(byte[] response) throws Exception {
        Object[] parts = ReceiptFormatter.unpackArray(response);
        if (parts == null || parts.length < 7 || parts[6].getClass() != String.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (String) parts[6];
    }

    /**
     * Unlike the helpers that throw, this returns null unless the array has exactly two elements
     * and element 1 is a String.
     */
    private String parseText1(byte[] response) throws IOException {
        Object[] parts = ReceiptFormatter.unpackArray(response);
        return (parts == null || parts.length != 2 || parts[1].getClass() != String.class) ? null : (String) parts[1];
    }

    private String parseText3(byte[] response) throws Exception {
        Object[] parts = ReceiptFormatter.unpackArray(response);
        if (parts == null || parts.length < 4 || parts[3].getClass() != String.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (String) parts[3];
    }

    private String parseText2(byte[] response) throws Exception {
        Object[] parts = ReceiptFormatter.unpackArray(response);
        if (parts == null || parts.length < 3 || parts[2].getClass() != String.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (String) parts[2];
    }

    /**
     * Needs at least 2 elements with an Integer at index 0. It never returns null, so a successful
     * call always gives a usable status.
     */
    private Integer parseCode0(byte[] response) throws Exception {
        Object[] parts = ReceiptFormatter.unpackArray(response);
        if (parts == null || parts.length < 2 || parts[0].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) parts[0];
    }

    private Integer parseCode8(byte[] response) throws Exception {
        Object[] parts = ReceiptFormatter.unpackArray(response);
        if (parts == null || parts.length < 9 || parts[8].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) parts[8];
    }

    /**
     * Returns null rather than throwing when there are fewer than 19 elements, so a reply without
     * element 18 leaves the stored batch number unchanged.
     */
    private Integer parseCode18(byte[] response) throws IOException {
        Object[] parts = ReceiptFormatter.unpackArray(response);
        return (parts == null || parts.length < 19 || parts[18].getClass() != Integer.class)
            ? null
            : (Integer) parts[18];
    }

    // endregion

    private boolean isValidAmount(PaymentRequest req) {
        // A null amount string makes matches throw; the catch turns that into false, as it does
        // for the empty string, which fails the [0-9.]+ check.
        if (req == null) return false;
        try {
            // Two-decimal amounts may be up to 10 characters long. For example, "12345.67" (8
            // characters) passes, while "12345678.90" (11 characters) is rejected.
            if (req.amount.matches("\\d+\\.\\d\\d") && req.amount.length() > 10)
                return false;
            // Plain integers allow up to 7 digits. Other shapes made of digits and dots, such as
            // "1.5", fall through to parseDouble and are accepted if parseable.
            if (req.amount.matches("\\d+") && req.amount.length() > 7)
                return false;
            // Strings made only of digits and dots can still fail to parse. For example, "1.2.3"
            // passes this check, then parseDouble throws and the catch returns false.
            if (!req.amount.matches("[0-9.]+"))
                return false;
            Double.parseDouble(req.amount);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // region --- Обработчики ПИНПАДа ---

    @Override
    public void onTransactionComplete(
            byte[] track2Data,   // 0
            byte[] iccData,      // 1
            byte[] pinData,      // 2
            String cardSeq,      // 3 (unused)
            String maskedPan,    // 4
            String cardHolder,   // 5
            String expiry,       // 6
            int entryMode,       // 7
            byte status,         // 8
            String authCode,     // 9
            String operationId,  // 10
            String rrn,          // 11
            String reservedText1, // 12 (unused)
            String reservedText2  // 13 (unused)
    ) {
        notifyProgress("Карта прочитана");

        // The amount is normalised to two decimals with a dot separator, whatever the device
        // locale. For example, "5" becomes "5.00" and "1.5" becomes "1.50".
        double amount = Double.parseDouble(request.amount);
        DecimalFormat mf = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
        result.amount = mf.format(amount);
        result.maskedNumber = maskedPan;
        result.cardholderName = cardHolder;
        result.expiry = expiry;
        result.referenceNumber = rrn;
        result.authCode = authCode;
        result.operationId = operationId;
        result.cardStatus = String.valueOf(status);
        result.terminalId = session.terminalId;
        result.merchantId = session.merchantId;
        result.maskedNumber = maskedPan;

        // A zero amount finishes with code 0 and the online flag set, without decrypting, storing
        // or contacting the host.
        if (amount == 0) {
            pinpadConnection.removeListener(this);
            result.code = 0;
            pinpadConnection.setOnlineFlag(true);
            markDone();
            return;
        }

        notifyProgress("Обработка транзакции...");
        // The same id goes into both packed messages at index 12, so the stored message matches
        // the one that is sent.
        int id = settingsStore.nextRandomId();
        Date now = new Date();
        byte[] sessionKey = session.sessionKey;
        byte[] ownKey = settingsStore.secretKey;

        byte[] encrypted = null;
        try {
            // If this fails, the task aborts before anything is stored or sent. That leaves no
            // pending message to block the next execute.
            encrypted = pinpadConnection.decrypt(ownKey);
        } catch (Exception ex) {
            pinpadConnection.removeListener(this);
            pinpadConnection.cancelTransaction();
            result.message = "Ошибка расшифровки PKCS12 контейнера";
            markDone();
            return;
        }

        // The bytes are turned into text with the platform default charset and passed to post. A
        // null result becomes the empty string.
        String pinText = encrypted != null ? new String(encrypted) : "";
        byte[] packed = null;

        // 1) первоначальный запрос

        try {
            // Null byte fields become empty arrays and null extra fields become empty strings, so
            // every index holds a value of the expected type.
            packed = ReceiptFormatter.packArray(new Object[]{
                    220,               // 0
                    0,                 // 1
                    iccData != null ? iccData : new byte[0],
                    session.terminalId,
                    session.merchantId,
                    amount,
                    pinData != null ? pinData : new byte[0],
                    "",
                    pinpadConnection.readStatus(),
                    "",
                    track2Data != null ? track2Data : new byte[0],
                    entryMode,         // 11
                    id,                // 12
                    request.extraData1 != null ? request.extraData1 : "",
                    request.extraData2 != null ? request.extraData2 : "",
                    request.extraData3 != null ? request.extraData3 : "",
                    request.extraData4 != null ? request.extraData4 : "",
                    request.extraData5 != null ? request.extraData5 : "",
                    request.extraData6 != null ? request.extraData6 : "",
                    request.extraData7 != null ? request.extraData7 : "",
                    request.extraData8 != null ? request.extraData8 : ""
            }, true);
        } catch (Exception ex) {
            pinpadConnection.removeListener(this);
            pinpadConnection.cancelTransaction();
            result.message = "Ошибка сериализации сообщения";
            markDone();
            return;
        }

        // 2) запрос с кодом 420

        byte[] retryRequest = null;
        try {
            // Same contents as the first message except element 0. It is built before anything is
            // sent, so a packing failure here also aborts without network traffic.
            retryRequest = ReceiptFormatter.packArray(new Object[]{
                    420,               // 0
                    0,                 // 1
                    iccData != null ? iccData : new byte[0],
                    session.terminalId,
                    session.merchantId,
                    amount,
                    pinData != null ? pinData : new byte[0],
                    "",
                    pinpadConnection.readStatus(),
                    "",
                    track2Data != null ? track2Data : new byte[0],
                    entryMode,         // 11
                    id,                // 12
                    request.extraData1 != null ? request.extraData1 : "",
                    request.extraData2 != null ? request.extraData2 : "",
                    request.extraData3 != null ? request.extraData3 : "",
                    request.extraData4 != null ? request.extraData4 : "",
                    request.extraData5 != null ? request.extraData5 : "",
                    request.extraData6 != null ? request.extraData6 : "",
                    request.extraData7 != null ? request.extraData7 : "",
                    request.extraData8 != null ? request.extraData8 : ""
            }, true);
        } catch (Exception ex) {
            pinpadConnection.removeListener(this);
            pinpadConnection.cancelTransaction();
            result.message = "Ошибка сериализации сообщения";
            markDone();
            return;
        }

        // 3) Сохранить запрос 420 до получения ответа

        try {
            // The message is stored before posting. If the process stops between here and the
            // clear below, the next execute finds pendingReversal set and refuses to start. If
            // storing fails, nothing is sent.
            settingsStore.storePendingReversal(retryRequest);
        } catch (Exception ex) {
            pinpadConnection.removeListener(this);
            pinpadConnection.cancelTransaction();
            result.message = "Ошибка записи настроек терминала";
            markDone();
            return;
        }

        // 4) Отправка первоначального запроса

        byte[] reply = null;
        try {
            // On a connection failure the stored message is not cleared, so the next execute is
            // blocked until that message is handled.
            reply = httpService.post(
                    "https://203.0.113.10:48080",
                    packed,
                    HttpService.formContentType,
                    sessionKey,
                    pinText
            );
        }
        catch (Exception ex) {
            pinpadConnection.removeListener(this);
            pinpadConnection.cancelTransaction();
            result.code = 507;
            result.message = "Не удалось установить соединение с банком";
            markDone();
            return;
        }

        // 5) Очистить сохранённый запрос
        try {
            // Runs only after post has returned a reply. A failure to clear is ignored and the
            // task carries on.
            settingsStore.storePendingReversal(null);
        } catch (Exception ignored) {}

        // 6) Разбор ответа
        Integer status_ = -1;
        Integer limit = -1;
        String rrn_ = "", msg_ = "", card_ = "";
        Integer old = null;
        // The first helper that throws stops the remaining ones, and earlier values are kept. For
        // example, if index 6 is missing, card_ is already set, rrn_ stays "", limit stays -1 and
        // old stays null.
        try {
            status_ = parseCode0(reply);
            msg_ = parseText1(reply);
            parseText2(reply);
            card_ = parseText3(reply);
            rrn_ = parseText6(reply);
            limit = parseCode8(reply);
            old = parseCode18(reply);
        } catch (Exception ignored) {}

        try {
            Integer current = session.batchNumber;
            // Overwritten whenever the reply carries element 18 and it differs from the stored
            // value.
            if (old != null && (current == null || !current.equals(old))) {
                session.batchNumber = old;
            }

            // Runs even when parsing failed, recording status_ as -1 together with the time taken
            // before the request was sent.
            session.lastOperationType = 220;
            session.lastResultCode = status_;
            session.lastRequestDate = now;
            settingsStore.saveSettings(session);
        } catch (Exception ignored) {}

        result.code = status_;
        // A limit of -1 (not parsed) or 0 becomes null. For example, 500 becomes "500".
        result.limit = (limit != null && limit > 0) ? String.valueOf(limit) : null;
        result.hostCard = card_ != null && card_.length() > 0 ? card_ : null;
        result.referenceNumber = rrn_ != null && rrn_.length() > 0 ? rrn_ : null;
        result.message = msg_ != null && msg_.length() > 0 ? msg_ : null;

        // A receipt is built only for a parsed non-negative status, so an unreadable reply
        // (status_ -1) finishes with code -1 and no slip.
        if (status_ >= 0) {
            result.slip = ReceiptFormatter.buildCustomerReceipt(
                    220, status_,
                    amount, session.terminalId, session.merchantId,
                    maskedPan, expiry, cardHolder,
                    card_, rrn_,
                    String.format(Locale.US, "%d", status),
                    new Date(),
                    session.keyIds
            );
        }

        pinpadConnection.removeListener(this);
        // The online flag is set true only for status 0. Any other code, including -1 from a
        // failed parse, sets it false.
        pinpadConnection.setOnlineFlag(status_ == 0);
        markDone();
    }

    @Override
    public void onReady() {
        notifyProgress("Введите PIN");
    }

    @Override
    public void onRetry() {
        notifyProgress("Ошибка чтения карты. Попробуйте еще раз");
    }

    @Override
    public void onPinEntry() {
        notifyProgress("Попробуйте другой интерфейс");
    }

    @Override
    public void onResult(boolean success, String message) {
        // The code is -1 on any failure unless the message is one of the two exact strings below,
        // which give 103 or 104. On success the code is left as it was.
        if (message != null) {
            result.message = message;
        }

        if (!success) {
            result.code = -1;
        }

        if (!success && message != null && message.equals("Таймаут выполнения операции")) {
            result.code = 103;
        }

        if (!success && message != null && message.equals("Выполнение операции отменено пользователем")) {
            result.code = 104;
        }

        // Every result callback ends the task: it removes the listener, cancels the pinpad
        // transaction and calls markDone.
        pinpadConnection.removeListener(this);
        pinpadConnection.cancelTransaction();
        markDone();
    }

    @Override
    public void onCancelled() {
        notifyProgress("Подождите...");
    }

    @Override
    public void onProcessing() {
        notifyProgress("Попробуйте другую карту");
    }

    @Override
    public void onCardRemoved() {
        notifyProgress("Вставьте карту оплаты");
    }

    // endregion

    @Override
    public void execute() {
        super.execute();

        // The request fields are copied before any check, so every early return below still passes
        // them back in the result.
        result.amount = request.amount;
        result.extraData1 = request.extraData1;
        result.extraData2 = request.extraData2;
        result.extraData3 = request.extraData3;
        result.extraData4 = request.extraData4;
        result.extraData5 = request.extraData5;
        result.extraData6 = request.extraData6;
        result.extraData8 = request.extraData8;
        result.extraData7 = request.extraData7;

        if (needsInit()) {
            markDone();
            return;
        }

        // Checked before the settings are loaded, so a device that fails this check never loads
        // keys or touches the pinpad.
        if (settingsStore.isDeviceRooted()) {
            result.message = "Необходимо обновить настройки терминала";
            markDone();
            return;
        }

        TerminalConfig cfg = settingsStore.loadSettings();
        session = cfg;
        // The pinpad gets the key data before a payment starts. The session is also set here,
        // before any callback can read it.
        pinpadConnection.keyData = cfg.keyData;

        // Blocks a new payment while a message stored by an earlier exchange has not been cleared.
        if (cfg.pendingReversal != null) {
            result.message = "Необходимо отправить отмену последний неудачной операции";
            markDone();
            return;
        }

        if (!isValidAmount(request)) {
            result.message = "Некорректный формат входных данных";
            markDone();
            return;
        }

        // The listener is registered before startPayment so that callbacks raised during startup
        // reach this object. It is removed again if startPayment throws.
        pinpadConnection.addListener(this);
        notifyProgress("Инициализация платёжной транзакции...");
        try {
            pinpadConnection.startPayment(request.amount, true);
        } catch (Exception ex) {
            pinpadConnection.removeListener(this);
            result.message = "Ошибка инициализации платёжной транзакции";
            markDone();
        }
    }

    /**
     * Must be called before execute, since execute reads request and the dependencies set here.
     */
    void initialize(PaymentPinpadController deviceManager, LocalStateStore configManager,
                    HttpService networkService, TransactionDatabase txRepository,
                    PaymentRequest request) {
        setDependencies(deviceManager, configManager, networkService, txRepository);
        this.request = request;
    }
}
