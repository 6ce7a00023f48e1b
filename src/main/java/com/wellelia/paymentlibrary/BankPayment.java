/*
 * Runs a card operation against the bank server in two rounds with the pinpad in between. execute
 * checks the terminal, validates the request, then sends a first request built from the stored
 * terminal configuration and the request's login and number. From the unpacked reply it keeps the
 * operation type, the amount and optional fields, registers itself as the pinpad listener and
 * starts the payment. The pinpad then calls back: the progress callbacks only show text, onResult
 * ends a failed run, and onTransactionComplete sends the card data in a second request, parses the
 * reply, saves it into the terminal settings and builds the customer receipt. execute must
 * therefore run first, since the callbacks read the fields it fills.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * @brief Отмена платежа.
 *
 * Цепочка шагов:
 * 1. Проверить готовность терминала
 * 2. Отправить первичный запрос на банковский сервер (server call)
 * 3. Передать сумму операции в ПИН пад и запустить сбор данных (pinpad call)
 * 4. Дождаться окончания (onTransactionComplete callback)
 * 5. Отправить данные о результате операции на банковский сервер (server call)
 */
class BankPayment extends TerminalTask implements TransactionListener{

    /**
     * Set in execute from the first reply: response code 220 gives 420 and any other code gives
     * 400. It is sent as the first slot of the final request and saved as lastOperationType.
     */
    private Integer operationType;
    /**
     * Amount as text, taken from index 4 of the first reply. It is passed to startPayment and
     * later parsed with Double.valueOf and Double.parseDouble in onTransactionComplete.
     */
    private String amount;
    /**
     * These fields are filled from indices 10 to 17 of the first reply by the optional parsers.
     * Each stays null when its element is missing or is not a String.
     */
    private String terminalNumber;
    private String authCode;
    private String rrn;
    private String traceNumber;
    private String cardMask;
    private String cardHolder;
    private String bankCode;

    /** @brief Извлечь поле 13 */
    private String parseEmbossedLine(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 13) return null;
        Object o = arr[12];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }

    /** @brief Извлечь поле 14 */
    private String parseReceiptLine(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 14) return null;
        Object o = arr[13];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }

    /**
     * The required parsers throw a generic server-error Exception instead of returning null, so
     * callers must catch it.
     */
    private String parseTerminalId(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 4 || arr[3].getClass() != String.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (String) arr[3];
    }
    private String parseMerchantId(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 3 || arr[2].getClass() != String.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (String) arr[2];
    }
    private Integer parseResultCode(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        // Reads index 0 but requires at least two elements to be present.
        if (arr == null || arr.length < 2 || arr[0].getClass() != Integer.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) arr[0];
    }
    private Integer parseTransactionNumber(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 9 || arr[8].getClass() != Integer.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) arr[8];
    }

    private Integer parseBatchNumber(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 19) return null;
        Object o = arr[18];
        if (!(o.getClass() == Integer.class)) return null;
        return (Integer) o;
    }

    /**
     * Guards the Integer.parseInt(request.password) calls used to build both requests. A
     * null or non-numeric number fails here instead of there, and the parsed value itself is
     * discarded.
     */
    private boolean isValidTerminalSettings(PaymentRequest data) {
        if (data == null) return false;
        String cashierId = data.login;
        if (cashierId == null || cashierId.length() < 1) return false;
        // The parsed value is thrown away; only whether parsing succeeds matters here.
        try { Integer i = Integer.parseInt(data.password); } catch (Exception ex) {return false;}
        return true;
    }

    /** @brief Первичный запрос к банковскому серверу */
    private byte[] sendCheckRequest() throws Exception {
        // Settings are reloaded on each call. clientKey is the client certificate, and its
        // password is the secret key decrypted through the pinpad connection.
        TerminalConfig settings = settingsStore.loadSettings();
        byte[] selectedCertificate = settings.clientKey;
        byte[] secretKey = settingsStore.secretKey;
        byte[] decryptedPass = null;
        try {
            decryptedPass = pinpadConnection.decrypt(secretKey);
        } catch (Exception ex) {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }
        // A null decryption result gives an empty password rather than an error.
        String pass = decryptedPass != null ? new String(decryptedPass) : "";
        // Same 21-slot layout as sendPaymentRequest, with 1400 in the operation slot, a zero
        // amount, and empty card, PIN-block and key arrays.
        byte[] dataToSend = ReceiptFormatter.packArray(new Object[]{
                1400,  0, new byte[0], settings.terminalId,
                settings.merchantId, (double)0,
                new byte[0], request.login, pinpadConnection.readStatus(), "",
                new byte[0], 0, Integer.parseInt(request.password) , "", "", "", "", "", "", "", ""}, true);

        // Отправляем запрос и читаем ответ
        byte[] rspTransferData = null;
        try {
            // Any send failure is replaced by a generic message, which execute then shows through
            // getLocalizedMessage.
            rspTransferData = httpService.post("https://203.0.113.10:48080",
                    dataToSend, HttpService.formContentType, selectedCertificate, pass);
        } catch (Exception ex) {
            throw new Exception("Ошибка отправки запроса");
        }
        return rspTransferData;
    }

    /** @brief Финальный запрос с результатом операции на ПИН паде */
    private byte[] sendPaymentRequest(Integer operationType, Double amount, byte[] key, byte[] encodedPan, byte[] pinBlock, int mode) throws Exception {
        TerminalConfig settings = settingsStore.loadSettings();
        byte[] selectedCertificate = settings.clientKey;
        byte[] secretKey = settingsStore.secretKey;
        byte[] decryptedPass = null;
        try {
            decryptedPass = pinpadConnection.decrypt(secretKey);
        } catch (Exception ex) {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }
        // The progress text is shown before packing, so it also appears when packing or sending
        // fails.
        notifyProgress("Обработка транзакции...");
        String pass = decryptedPass != null ? new String(decryptedPass) : "";
        // Null card data becomes empty arrays, so the packed slots always hold byte arrays.
        if (encodedPan == null) { encodedPan = new byte[0]; }
        if (pinBlock == null) { pinBlock = new byte[0]; }
        if (key == null) { key = new byte[0]; }

        // Slot order: operation type, 0, card data, terminal id, merchant id, amount, PIN block,
        // login, pinpad status, empty text, key, mode, numeric password, then eight empty strings.
        byte[] dataToSend = ReceiptFormatter.packArray(new Object[]{
                operationType,  0, encodedPan, settings.terminalId,
                settings.merchantId, amount,
                pinBlock, request.login, pinpadConnection.readStatus(), "",
                key, mode, Integer.parseInt(request.password) , "", "", "", "", "", "", "", ""}, true);

        // Отправляем запрос и читаем ответ
        byte[] rspTransferData = null;
        try {
            rspTransferData = httpService.post("https://203.0.113.10:48080",
                    dataToSend, HttpService.formContentType, selectedCertificate, pass);
        } catch (Exception ex) {
            throw new Exception("Ошибка отправки запроса");
        }
        return rspTransferData;
    }

    private String parseStatusText(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 5 || arr[4].getClass() != String.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (String) arr[4];
    }
    private String parseCardHolderName(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 7 || arr[6].getClass() != String.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (String) arr[6];
    }
    private String parseSlipText(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 15) return null;
        Object o = arr[14];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }
    private String parseErrorText(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        // Matches only a reply of exactly two elements. A full-length reply therefore yields a
        // null message.
        if (arr == null || arr.length != 2) return null;
        Object o = arr[1];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }

    private String parseIssuerName(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 18) return null;
        Object o = arr[17];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }
    private Integer parseResponseCode(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 2 || arr[1].getClass() != Integer.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) arr[1];
    }
    /** @brief Извлечь поле 16 */
    private String parseAidText(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 16) return null;
        Object o = arr[15];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }
    /** @brief Извлечь поле 11 */
    private String parseCardType(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 11) return null;
        Object o = arr[10];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }
    /** @brief Извлечь поле 12 */
    private String parseCardNumberText(byte[] stream) throws IOException {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 12) return null;
        Object o = arr[11];
        if (!(o.getClass() == String.class)) return null;
        return (String) o;
    }

    @Override
    public void onTransactionComplete(byte[] emvData, byte[] cardData, byte[] pin, String cardInfo,
                                      String refNum, String authCode, String panMask, int entryMethod, byte cvmMethod,
                                      String signatureText, String aidCode, String cardAltName, String authScheme,
                                      String cardTypeCode) {
        TerminalConfig settings = settingsStore.loadSettings();
        // Card values reported by the pinpad are copied before the server call, so they are in the
        // result even when the send fails.
        result.referenceNumber = refNum;
        result.authCode = authCode;
        result.maskedNumber = panMask;
        result.cardholderName = cardAltName;
        result.appLabel = signatureText;
        result.aid = aidCode;
        result.cvm = String.valueOf(cvmMethod);
        result.terminalId = settings.terminalId;
        result.merchantId = settings.merchantId;
        result.referenceNumber = refNum;

        // These are copied from the first response; any field it lacked stays null. The card's
        // codes, number and holder above come from the pinpad.
        result.amount = amount;
        result.terminalNumber = terminalNumber;
        result.traceNumber = traceNumber;
        result.bankCode = bankCode;

        byte[] serverResponse = null;
        // Taken before sending; it becomes lastRequestDate.
        Date timeMark = new Date();
        try {
            // entryMethod fills the mode slot. A non-numeric amount makes Double.valueOf throw
            // inside this try and ends in code 507, as a send failure does.
            serverResponse = sendPaymentRequest(operationType, Double.valueOf(this.amount), emvData,
                    cardData, pin, entryMethod);
        } catch (Exception ex) {
            // The listener is removed and the pinpad transaction cancelled before markDone, so no
            // further callbacks change the finished result.
            pinpadConnection.removeListener(this);
            pinpadConnection.cancelTransaction();
            result.code = 507;
            result.message = "Не удалось установить соединение с банком";
            markDone();
            return;
        }
        // Парсим результат; недостающие поля оставляют значения по умолчанию
        Integer resultCode = -1, transNumber=-1;
        String resultDescription = null, terminalId = "", cardholderText = "";
        Integer batchNumber = null;
        // If the outer parse fails, only the defaults remain. If the inner block fails, the fields
        // parsed before the failure are kept.
        try {
            resultCode = parseResultCode(serverResponse);
            resultDescription = parseErrorText(serverResponse);
            terminalId = "";
            try {
                // Its value is discarded. If index 2 is not a String, the terminal id, holder
                // text, transaction number and batch are all skipped.
                parseMerchantId(serverResponse);
                terminalId = parseTerminalId(serverResponse);
                cardholderText = parseCardHolderName(serverResponse);
                transNumber = parseTransactionNumber(serverResponse);
                batchNumber = parseBatchNumber(serverResponse);
            } catch (Exception ex) {
            }
        } catch (Exception ex) {
        }
        // сохраняем результат в настройках терминала, ошибки сохранения игнорируем
        try {
            // проверяем номер пачки
            Integer lastBatch = settings.batchNumber;
            // The stored batch becomes the parsed one when the response carries one.
            if (batchNumber != null && (lastBatch == null || !lastBatch.equals(batchNumber))) {
                settings.batchNumber = batchNumber;
            }
            //Сохраняем результат
            settings.lastOperationType = operationType;
            settings.lastResultCode = resultCode;
            settings.lastRequestDate = timeMark;

            settingsStore.saveSettings(settings);

        } catch (Exception ex) {};

        result.code = resultCode;
        // A transaction number of -1 or 0 is reported as null. Empty texts below are likewise
        // reported as null.
        result.transactionNumber = transNumber != null && transNumber > 0 ? String.valueOf(transNumber) : null;
        result.serverTerminalId = terminalId != null && terminalId.length() > 0 ? terminalId : null;
        result.cardholderText = cardholderText != null && cardholderText.length() > 0 ? cardholderText : null;
        result.message = resultDescription != null && resultDescription.length() > 0 ? resultDescription : null;
        // форматируем чеки только в том случае если код результата неотрицательный
        if (resultCode >= 0) {
            // The receipt combines the stored terminal and merchant ids with the server's terminal
            // id. The CVM byte prints as a signed decimal, so the byte 0x80 gives "-128".
            result.slip = ReceiptFormatter.buildCustomerReceipt(operationType, resultCode,
                    Double.parseDouble(amount), settings.terminalId, settings.merchantId, refNum, panMask, authCode,
                    terminalId, cardholderText, String.format(Locale.US, "%d", cvmMethod),
                    new Date() , settings.keyIds);

        }

        // отключаемся от ПИН пада
        pinpadConnection.removeListener(this);
        // The online flag is set only when the bank's result code is 0. This path does not call
        // cancelTransaction.
        pinpadConnection.setOnlineFlag(resultCode == 0);
        markDone();
    }

    /**
     * Each progress callback only forwards a fixed text through notifyProgress and leaves the
     * result and the listener registration untouched.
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
    public void onResult(boolean isOnline, String reason) {
        // A non-null reason always replaces the message. When isOnline is true, the code itself is
        // left as it was.
        if (reason != null){
            result.message = reason;
        }
        // Offline results start at -1, then the timeout text maps to 103 and the user-cancel text
        // maps to 104. For example, offline with the cancel text gives code 104.
        if (!isOnline) result.code = -1;

        if (!isOnline && reason != null){
            if (reason.equals("Таймаут выполнения операции")) result.code = 103;
        }
        if (!isOnline && reason != null) {
            if (reason.equals("Выполнение операции отменено пользователем")) result.code = 104;
        }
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

    @Override
    public void execute() {
        super.execute();
        // A true return ends the task here without setting result in this method.
        if (ensureTerminalReady()){
            markDone();
            return;
        }
        if (needsInit()) {
            result.message = "Необходимо обновить настройки терминала";
            markDone();
            return;
        }
        // передаём ПИН паду данные из сохранённых настроек терминала
        TerminalConfig settings = settingsStore.loadSettings();
        // The stored key data is handed to the pinpad before any other pinpad call in this run.
        pinpadConnection.keyData = settings.keyData;

        // Must run before sendCheckRequest, which parses request.password as an int.
        if (!isValidTerminalSettings(request)) {
            result.message = "Некорректный формат входных данных";
            markDone();
            return;
        }
        notifyProgress("Отправка запроса отмены платежа...");
        byte[] serverResponse = null;

        try {
            // The message comes from the wrapped exception, so the user sees the generic
            // decryption or send text.
            serverResponse = sendCheckRequest();
        } catch (Exception ex) {
            result.message = ex.getLocalizedMessage();
            markDone();
            return;
        }

        try {
            //Выполняем разбор структуры
            Integer responseCode = parseResponseCode(serverResponse);
            // parseResponseCode throws instead of returning null, so the null check never decides
            // the outcome. A code of 220 gives 420 and, for example, 200 gives 400.
            operationType = responseCode != null && responseCode == 220 ? 420 : 400;
            amount = parseStatusText(serverResponse);
        } catch (Exception ex) {
            result.message = ex.getLocalizedMessage();
            markDone();
            return;
        }
        // Отдельным разбором извлекаем из полученной структуры дополнительные данные
        // если в структуре их нет, ошибку не заводим
        try {
            terminalNumber = parseCardType(serverResponse);
            authCode = parseCardNumberText(serverResponse);
            rrn = parseEmbossedLine(serverResponse);
            traceNumber = parseReceiptLine(serverResponse);
            cardMask = parseSlipText(serverResponse);
            cardHolder = parseAidText(serverResponse);
            bankCode = parseIssuerName(serverResponse);
        } catch (Exception ex) {}

        // регистрируем себя как текущий колбэк и запускаем операцию на ПИН паде
        pinpadConnection.addListener(this);
        try {
            pinpadConnection.startPayment(amount,false);
        } catch (Exception ex) {
            // A failed start unregisters the listener so that no later callback touches this
            // result.
            pinpadConnection.removeListener(this);
            result.message = ex.getLocalizedMessage();
            markDone();
        }
    }

    /**
     * Must be called before execute, because both requests and isValidTerminalSettings read the
     * stored request.
     */
    void setup(PaymentPinpadController paymentBridge,
               LocalStateStore settingsRepository,
               HttpService httpClient,
               TransactionDatabase receiptsDatabase,
               PaymentRequest request) {
        setDependencies(paymentBridge, settingsRepository, httpClient, receiptsDatabase);
        this.request = request;
    }
}
