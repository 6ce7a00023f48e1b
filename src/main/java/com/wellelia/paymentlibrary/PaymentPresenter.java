/*
 * Runs one card payment as a task. execute checks that the terminal is ready, that it has been
 * initialised, that no stored cancellation is waiting and that the amount is positive, then
 * registers the task as the pinpad's listener and starts the card read. From there the pinpad
 * drives the task through callbacks: onTransactionComplete does the host exchange, onResult ends
 * the task when the pinpad reports a failure, and the other callbacks only post progress text.
 * session is loaded in execute and read by the callbacks, so init and then execute must run before
 * any callback. Where the task ends after the listener is added, the code removes the listener
 * before calling markDone.
 */
package com.wellelia.paymentlibrary;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

/**
 * Card payment (operation 200): the card is read on the pinpad, the amount may be recalculated for
 * that card, the payment goes to the bank host, and the pinpad is told the host's decision. The
 * cancellation (400) of the payment is kept until the host answers, so that a lost answer is
 * cancelled before the next payment.
 */
class PaymentPresenter extends TerminalTask implements TransactionListener {

    /**
     * Each operation code is the first element of the packed request. The cancellation is packed
     * from the same amount, card data, entry mode and id as the payment.
     */
    private static final int OPERATION_PAYMENT = 200;
    private static final int OPERATION_CANCEL = 400;

    /**
     * Optional. When it is null, the amount in the request is sent unchanged.
     */
    private AmountCalculator calculator;
    /**
     * Set in execute and read by the callbacks for the terminal and merchant ids, the client
     * containers and the key ids. It is null until execute reaches loadSettings.
     */
    private TerminalConfig session;

    /**
     * Must be called before execute, because the callbacks use every dependency set here.
     */
    void init(PaymentPinpadController pinpadConnection, LocalStateStore settingsStore, HttpService httpService,
              TransactionDatabase deviceStore, PaymentRequest request, AmountCalculator calculator) {
        setDependencies(pinpadConnection, settingsStore, httpService, deviceStore);
        this.request = request;
        this.calculator = calculator;
    }

    /**
     * Accepts only text that parses to a number above zero. For example "12.50" passes, while "0",
     * "-3", "abc" and a null amount fail.
     */
    private static boolean isValidAmount(PaymentRequest req) {
        if (req == null || req.amount == null) {
            return false;
        }
        try {
            return Double.parseDouble(req.amount) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds a positional array of 21 elements: operation, 0, empty bytes, terminal id, merchant
     * id, amount, card data, "", pinpad id, "", EMV data, entry mode, id, the four request
     * references and four empty strings. Null inputs become empty values, so every position is
     * filled. It asks the pinpad for its id on each call.
     */
    private byte[] packRequest(int operation, double amount, byte[] emvData, byte[] cardData, int entryMode, int id) throws Exception {
        return ReceiptFormatter.packArray(new Object[]{
                operation,
                0,
                new byte[0],
                session.terminalId,
                session.merchantId,
                amount,
                cardData != null ? cardData : new byte[0],
                "",
                pinpadConnection.readStatus(),
                "",
                emvData != null ? emvData : new byte[0],
                entryMode,
                id,
                request.operationType != null ? request.operationType : "",
                request.terminalNumber != null ? request.terminalNumber : "",
                request.authCode != null ? request.authCode : "",
                request.rrn != null ? request.rrn : "",
                "", "", "", ""
        }, true);
    }

    /**
     * Returns null when the reply is null, too short or holds another type at that index. For a
     * two-element reply, text(reply, 3) is null.
     */
    private static String text(Object[] reply, int index) {
        return reply != null && reply.length > index && reply[index] instanceof String ? (String) reply[index] : null;
    }

    /**
     * Works like text, but only an Integer element is returned.
     */
    private static Integer number(Object[] reply, int index) {
        return reply != null && reply.length > index && reply[index] instanceof Integer ? (Integer) reply[index] : null;
    }

    /**
     * Runs once the pinpad has read the card. In order it copies the card fields into result,
     * settles the amount, stores the cancellation, posts the payment, clears the cancellation,
     * reads the reply and tells the pinpad the outcome.
     */
    @Override
    public void onTransactionComplete(byte[] raw, byte[] card, byte[] ac, String appName,
                                      String aid, String name, String pan,
                                      int serviceType, byte serviceResult, String txc,
                                      String atc, String cvmResults, String cardData, String maskedCard) {
        notifyProgress("Карта прочитана");
        result.aid = aid;
        result.appLabel = appName;
        result.maskedNumber = pan;
        result.cardholderName = name;
        result.tsi = txc;
        result.tvr = atc;
        result.cvm = String.valueOf(serviceType);
        result.cvmResult = cvmResults;
        result.terminalId = session.terminalId;
        result.merchantId = session.merchantId;

        // If recalculation fails, the pinpad transaction is cancelled and result.code keeps its
        // earlier value.
        String amountText = request.amount;
        if (calculator != null) {
            try {
                notifyProgress("Пересчёт суммы...");
                amountText = calculator.recalculate(request.amount, cardData);
            } catch (Exception ex) {
                fail(null, "Не удалось пересчитать сумму платежа");
                return;
            }
        }
        double amount = Double.parseDouble(amountText);
        // Locale.ENGLISH fixes '.' as the decimal separator whatever the device locale is. For
        // example, 1234.5 is formatted as "1234.50".
        result.amount = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH)).format(amount);

        notifyProgress("Обработка транзакции...");
        // One id is shared by the payment and its cancellation.
        int id = settingsStore.nextRandomId();
        Date now = new Date();
        byte[] payment;
        byte[] cancellation;
        try {
            payment = packRequest(OPERATION_PAYMENT, amount, raw, ac, serviceType, id);
            cancellation = packRequest(OPERATION_CANCEL, amount, raw, ac, serviceType, id);
        } catch (Exception ex) {
            fail(null, "Ошибка сериализации сообщения");
            return;
        }
        // The cancellation is stored before the post. If the connection fails, fail returns before
        // the store is cleared, and the next execute refuses to start a payment until it is sent.
        try {
            settingsStore.storePendingReversal(cancellation);
        } catch (Exception ex) {
            fail(null, "Ошибка записи настроек терминала");
            return;
        }

        // The pinpad decrypts the stored PKCS12 password. A null result is passed on as an empty
        // password.
        byte[] password = pinpadConnection.decrypt(settingsStore.secretKey);
        byte[] reply;
        try {
            // The session container is used when one has been issued, and the client container
            // otherwise.
            reply = httpService.post("https://203.0.113.10:48080", payment, HttpService.formContentType,
                    session.sessionKey != null ? session.sessionKey : session.clientKey,
                    password != null ? new String(password) : "");
        } catch (Exception ex) {
            fail(507, "Не удалось установить соединение с банком");
            return;
        }
        // Cleared as soon as any reply bytes arrive, even if they later fail to unpack.
        settingsStore.storePendingReversal(null);

        // Stays -1 when the reply cannot be unpacked or its first element is not an Integer. That
        // value also suppresses the slip further down.
        Integer code = -1;
        Object[] answer = null;
        try {
            answer = ReceiptFormatter.unpackArray(reply);
            Integer value = number(answer, 0);
            if (value != null) {
                code = value;
            }
        } catch (Exception ignored) {
        }
        // Only a reply of exactly two elements carries message text, at index 1. Longer replies
        // give the auth code at 3, the RRN at 6, the transaction number at 8 and the batch at 18.
        String message = answer != null && answer.length == 2 ? text(answer, 1) : null;
        String authCode = text(answer, 3);
        String rrn = text(answer, 6);
        Integer transactionNumber = number(answer, 8);

        // Re-reads the stored settings so that what was saved since execute, such as the cleared
        // cancellation, is kept. A failure here is ignored and does not change the result.
        try {
            TerminalConfig config = settingsStore.loadSettings();
            Integer batch = number(answer, 18);
            if (batch != null) {
                config.batchNumber = batch;
            }
            config.lastOperationType = OPERATION_PAYMENT;
            config.lastResultCode = code;
            config.lastRequestDate = now;
            settingsStore.saveSettings(config);
        } catch (Exception ignored) {
        }

        result.code = code;
        result.message = message != null && message.length() > 0 ? message : null;
        result.authCode = authCode;
        result.referenceNumber = rrn;
        // Zero or a negative number leaves the field null.
        result.transactionNumber = transactionNumber != null && transactionNumber > 0 ? String.valueOf(transactionNumber) : null;
        result.ref1 = request.operationType;
        result.ref2 = request.terminalNumber;
        result.ref3 = request.authCode;
        result.ref4 = request.rrn;
        result.customerEmail = request.traceNumber;
        result.mobile = request.cardMask;
        result.source = request.cardHolder;
        result.extra = request.bankCode;
        // No slip is built when the reply could not be read (code -1). A negative code sent by the
        // host also skips it.
        if (code >= 0) {
            result.slip = ReceiptFormatter.buildCustomerReceipt(OPERATION_PAYMENT, code, amount,
                    session.terminalId, session.merchantId, aid, appName, pan, rrn, authCode,
                    String.valueOf(serviceResult), new Date(), session.keyIds);
        }
        pinpadConnection.removeListener(this);
        // true only for code 0. Any other code, including -1, tells the pinpad the payment was
        // declined.
        pinpadConnection.setOnlineFlag(code == 0);
        markDone();
    }

    /**
     * Detaches the task and cancels the pinpad transaction. A null code leaves result.code as it
     * was, so only the message changes.
     */
    private void fail(Integer code, String message) {
        pinpadConnection.removeListener(this);
        pinpadConnection.cancelTransaction();
        if (code != null) {
            result.code = code;
        }
        result.message = message;
        markDone();
    }

    /**
     * The pinpad's intermediate events only update the progress text. None of them ends the task.
     */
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
    public void onProcessing() {
        notifyProgress("Подождите...");
    }

    @Override
    public void onCancelled() {
        notifyProgress("Операция отменена");
    }

    @Override
    public void onCardRemoved() {
        notifyProgress("Вставьте карту оплаты");
    }

    /**
     * A pinpad-side end. On failure the code is 103 for the timeout text, 104 for the user-cancel
     * text and -1 otherwise. On success the code is left unchanged.
     */
    @Override
    public void onResult(boolean success, String message) {
        if (message != null) {
            result.message = message;
        }
        if (!success) {
            result.code = -1;
            if ("Таймаут выполнения операции".equals(message)) {
                result.code = 103;
            } else if ("Выполнение операции отменено пользователем".equals(message)) {
                result.code = 104;
            }
        }
        pinpadConnection.removeListener(this);
        pinpadConnection.cancelTransaction();
        markDone();
    }

    @Override
    public void execute() {
        super.execute();
        // When ensureTerminalReady returns true, the task ends without touching the pinpad.
        if (ensureTerminalReady()) {
            markDone();
            return;
        }
        if (needsInit()) {
            result.message = "Необходимо обновить настройки терминала";
            markDone();
            return;
        }
        // Loaded once here. The callbacks use this copy and do not read the store again.
        session = settingsStore.loadSettings();
        // A cancellation left from a payment whose answer never came blocks any new payment.
        if (session.pendingReversal != null) {
            result.message = "Необходимо отправить отмену последней неудачной операции";
            markDone();
            return;
        }
        if (!isValidAmount(request)) {
            result.message = "Некорректный формат входных данных";
            markDone();
            return;
        }
        // Set before startPayment, because the controller hands keyData to the handler inside that
        // call.
        pinpadConnection.keyData = session.keyData;
        pinpadConnection.addListener(this);
        notifyProgress("Вставьте карту оплаты");
        try {
            // Starts the card read without terminal tags. If it throws, no callback will follow,
            // so the listener is removed and the task ends here.
            pinpadConnection.startPayment(request.amount, false);
        } catch (Exception ex) {
            pinpadConnection.removeListener(this);
            result.message = "Ошибка инициализации платёжной транзакции";
            markDone();
        }
    }
}
