/*
 * Resends a stored pending reversal request to the bank server, making up to maxAttempts tries 500
 * ms apart. The first reply whose code can be parsed counts as delivered: it records operation
 * type 400 and the code in the terminal settings, clears the stored reversal and reports code 0.
 * If no reversal is stored, the task ends at once with code 0; otherwise an exhausted loop ends
 * with an error message.
 */
package com.wellelia.paymentlibrary;

import java.util.Date;

/**
 * @brief Повторная отправка отмены последнего неудачного платежа
 */
class CancelLastPayment extends TerminalTask
{
    /**
     * Kept on the instance and never reset by execute, so a second execute on the same object gets
     * fewer tries.
     */
    private int attemptCount = 0;
    /**
     * Package-visible, so callers can change the number of tries before execute runs.
     */
    int maxAttempts = 2;

    private Integer parseCancelCode(byte[] stream) throws Exception {
        Object[] arr = ReceiptFormatter.unpackArray(stream);
        if (arr == null || arr.length < 2 || arr[0].getClass() != Integer.class) throw new Exception("Некорректный ответ со стороны сервера");
        return (Integer) arr[0];
    }

    @Override
    public void execute() {
        if (ensureTerminalReady()){
            markDone();
            return;
        }
        // пробуем извлечь сохранённый запрос отмены
        byte[] reversal = settingsStore.loadPendingReversal();
        // сохранённого запроса нет, отменять нечего
        if (reversal == null) {
            // Having nothing to resend counts as success.
            result.code = 0;
            markDone();
            return;
        }

        TerminalConfig settings = settingsStore.loadSettings();
        byte[] selectedCertificate = settings.clientKey;

        byte[] secretKey = settingsStore.secretKey;
        byte[] decryptedPass = null;
        try {
            decryptedPass = pinpadConnection.decrypt(secretKey);
        } catch (Exception ex) {
            result.message = "Ошибка расшифровки PKCS12 контейнера";
            markDone();
            return;
        }
        // A null decryption result gives an empty certificate password.
        String pass = decryptedPass != null ? new String(decryptedPass) : "";
        byte[] responseBytes = null;
        Integer resultCode = null;
        notifyProgress("Отправка отмены последнего неудачного платежа...");

        while(attemptCount < maxAttempts)
        {
            try{
                // Taken before the post and saved as lastRequestDate.
                Date dt = new Date();
                responseBytes = httpService.post("https://203.0.113.10:48080",
                       reversal, HttpService.formContentType, selectedCertificate, pass);
                resultCode = parseCancelCode(responseBytes);
                // Any parsed code counts as delivered. For example, a code of 5 still clears the
                // reversal and sets result.code to 0, while only the saved lastResultCode shows
                // the 5.
                if (resultCode != null) {
                    try {
                        settings.lastOperationType = 400;
                        settings.lastResultCode = resultCode;
                        settings.lastRequestDate = dt;
                        settingsStore.saveSettings(settings);
                    } catch (Exception ex) {};

                    // зачищаем кэш после выполнения
                    settingsStore.storePendingReversal(null);
                    result.code = 0;
                    markDone();
                    return;
                }
            }
            catch (Exception e) {}
            attemptCount++;
            // An interrupt during the pause is ignored and the loop goes on.
            try { Thread.sleep(500); }
            catch (InterruptedException e){}
        }
        result.message = "Не удалось отправить отмену неудачного платежа";
        markDone();
    }
}
