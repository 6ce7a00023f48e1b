package ibox.pro.sdk.external;

import ibox.pro.sdk.external.entities.Purchase;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link ReversePaymentContext} - контекст создаваемой операции возврата / аннулирования.
 */
public class ReversePaymentContext implements Serializable {
    /**
     * Changing this breaks deserialization of contexts serialized earlier.
     */
    private static final long serialVersionUID = 207416240386003887L;
    private PaymentController.ReverseAction action;
    private BigDecimal returnAmount;
    private String transactionID;
    private PaymentController.Currency currency;
    private String auxData;
    private String extID;
    private String receiptEmail;
    private String receiptPhone;
    private String acquirerCode;
    private int ern;
    private boolean suppressSignatureWaiting;
    private boolean nfcOnly;

    /**
     * Создание нового объекта.
     */
    public ReversePaymentContext() {

    }

    /**
     * <p>
     * Сброс к значениям по умолчанию.
     */
    public void reset() {
        // Returns every field, nfcOnly included, to its default. ern becomes 0.
        this.transactionID = null;
        this.receiptEmail = null;
        this.receiptPhone = null;
        this.action = null;
        this.returnAmount = null;
        this.currency = null;
        this.auxData = null;
        this.extID = null;
        this.ern = 0;
        this.suppressSignatureWaiting = false;
        this.acquirerCode = null;
        this.nfcOnly = false;
    }

    /**
     * <p>
     * Устанавливает сумму возвращаемой транзакции.
     * <p>
     * Если сумма не задана, будет выполнен полный возврат.
     *
     * @param returnAmount - сумма для возврата/аннулирования. Обратите внимание, что тип - Double. Пустое значение null.
     */
    public void setReturnAmount(Double returnAmount) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 is stored as 0.1, not as its
        // binary expansion. Null clears the amount, which means a full return.
        this.returnAmount = null;
        if (returnAmount != null) {
            this.returnAmount = BigDecimal.valueOf(returnAmount);
        }
    }

    /**
     * <p>
     * Конструктор.
     *
     * @param src - источник
     */
    public ReversePaymentContext(ReversePaymentContext src) {
        // The amount is read through getReturnAmount, so the copy holds the source amount already
        // rounded down to the source currency.
        this.setTransactionID(src.getTransactionID());
        this.setAction(src.getAction());
        this.setCurrency(src.currency);
        this.setReturnAmount(src.getReturnAmount());
        this.setAuxData(src.getAuxData());
        this.setReceiptEmail(src.getReceiptEmail());
        this.setReceiptPhone(src.getReceiptPhone());
        this.setExtID(src.getExtID());
        this.setErn(src.getErn());
        this.setSuppressSignatureWaiting(src.isSuppressSignatureWaiting());
        this.setAcquirerCode(src.getAcquirerCode());
        this.setNFC(src.getNFC());
    }

    /**
     * Код эквайера.
     *
     * @return код эквайера
     */
    public String getAcquirerCode() {
        return this.acquirerCode;
    }

    /**
     * Действие с транзакцией после её возврата
     *
     * @return аннулировать, вернуть или по умолчанию
     */
    public PaymentController.ReverseAction getAction() {
        return this.action;
    }

    /**
     * Дополнительные данные операции (aux_data).
     *
     * @return поле в виде JSON или {@code null}, если оно пустое или не разбирается
     */
    public JSONObject getAuxData() {
        // A blank or unparsable aux_data string yields null rather than an exception.
        if (this.auxData == null || this.auxData.trim().length() <= 0) return null;
        try {
            return new JSONObject(this.auxData);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private void setAuxData(String auxData) {
        this.auxData = auxData;
    }

    /**
     * <p>
     * Помещение значения value с номером тэга tag в поле auxData/Tags.
     *
     * @param tag   номер тэга
     * @param value значение
     *
     * @return удалось ли успешно воспользоваться методом
     */
    public boolean putInvoiceTag(int tag, Object value) {
        boolean result;
        try {
            JSONObject aux = null;
            // Unparsable existing aux_data is discarded and replaced by a new object, so its
            // previous content is lost.
            if (this.auxData != null && this.auxData.trim().length() > 0) {
                try {
                    aux = new JSONObject(this.auxData);
                } catch (JSONException ignored) {
                }
            }

            if (aux == null) {
                aux = new JSONObject();
            }

            // If "Tags" exists but is not an object, getJSONObject throws. The catch below then
            // returns false and leaves auxData unchanged.
            if (!aux.has("Tags") || aux.getJSONObject("Tags") == null) {
                aux.put("Tags", new JSONObject());
            }

            JSONObject tags = aux.getJSONObject("Tags");

            if (tags != null) {
                // The tag number becomes a decimal string key: tag 5 gives "Tags":{"5":value}. An
                // existing key is overwritten.
                tags.put(String.valueOf(tag), value);
                // auxData is rewritten only on success.
                this.auxData = aux.toString();
                result = true;
            } else {
                result = false;
            }
        } catch (JSONException ignored) {
            result = false;
        }
        return result;
    }

    /**
     * <p>
     * Помещение покупки purchase в поле auxData/Purchases.
     *
     * @param purchase покупка
     *
     * @return удалось ли воспользоваться методом
     */
    public boolean putPurchase(Purchase purchase) {
        boolean result;
        try {
            JSONObject aux = null;
            if (this.auxData != null && this.auxData.trim().length() > 0) {
                try {
                    aux = new JSONObject(this.auxData);
                } catch (JSONException ignored) {
                }
            }

            if (aux == null) {
                aux = new JSONObject();
            }

            // A "Purchases" value that is not an array throws, and the method returns false
            // without changing auxData.
            if (!aux.has("Purchases") || aux.getJSONArray("Purchases") == null) {
                aux.put("Purchases", new JSONArray());
            }

            JSONArray purchases = aux.getJSONArray("Purchases");

            if (purchases != null) {
                // Each call appends, so repeated calls add the same purchase again.
                purchases.put(purchase.getJSON());
                this.auxData = aux.toString();

                result = true;
            } else {
                result = false;
            }
        } catch (JSONException ignored) {
            result = false;
        }
        return result;
    }

    /**
     * Запрошенное пользователем действие с транзакцией после её возврата
     *
     * @param action аннулировать, вернуть (по умолчанию)
     */
    public void setAction(PaymentController.ReverseAction action) {
        this.action = action;
    }

    /**
     * <p>
     * Установка дополнительных данных операции (aux_data).
     *
     * @param auxData поле, может быть {@code null}
     */
    public void setAuxData(JSONObject auxData) {
        this.auxData = auxData == null ? null : auxData.toString();
    }

    /**
     * Валюта, в которой будет производиться операция.
     * <p>
     *
     * @param currency валюта
     */
    public void setCurrency(PaymentController.Currency currency) {
        this.currency = currency;
    }

    /**
     * Внешний идентификатор транзакции на стороне продавца.
     *
     * @return внешний идентификатор транзакции
     */
    public String getExtID() {
        return this.extID;
    }

    /**
     * Внешний идентификатор транзакции на стороне продавца.
     *
     * @param extID внешний идентификатор транзакции
     */
    public void setExtID(String extID) {
        this.extID = extID;
    }

    /**
     * Код ERN операции.
     *
     * @return код ERN
     */
    public int getErn() {
        return this.ern;
    }

    /**
     * Код ERN операции.
     *
     * @param ern код ERN
     */
    public void setErn(int ern) {
        this.ern = ern;
    }

    /**
     * Возвращает email.
     *
     * @return email.
     */
    public String getReceiptEmail() {
        return this.receiptEmail;
    }

    /**
     * <p>
     * Установка email для отправки чека.
     *
     * @param receiptEmail email.
     */
    public void setReceiptEmail(String receiptEmail) {
        this.receiptEmail = receiptEmail;
    }

    /**
     * Возврат значения номера телефона.
     *
     * @return Номер телефона.
     */
    public String getReceiptPhone() {
        return this.receiptPhone;
    }

    /**
     * Установка номера телефона для отправки чека.
     *
     * @param receiptPhone Номер телефона.
     */
    public void setReceiptPhone(String receiptPhone) {
        this.receiptPhone = receiptPhone;
    }

    /**
     * Обратите внимание, что при получении возвращается Double
     *
     * <p>
     * Сумма для возврата.
     *
     * @return сумма для возврата/аннулирования, обратите внимание, что Double может потерять точность. Использование {@code getReturnAmountBig} рекомендуется.
     */
    public Double getReturnAmount() {
        // Derived from the rounded value, so it inherits the currency truncation.
        if (this.getReturnAmountBig() == null) {
            return null;
        } else {
            return this.getReturnAmountBig().doubleValue();
        }
    }

    /**
     * <p>
     * Сумма для возврата, округлённая вниз до точности валюты, если валюта задана.
     * <p>
     * Если сумма равна null, значит будет выполнен полный возврат.
     * <p>
     */
    public BigDecimal getReturnAmountBig() {
        BigDecimal amount = null;
        if (this.returnAmount != null) {
            // Without a currency the amount is returned unrounded. With one it is truncated:
            // 10.129 at exponent 2 gives 10.12.
            if (this.currency == null) {
                amount = this.returnAmount;
            } else {
                amount = this.returnAmount.setScale(this.currency.getE(), RoundingMode.DOWN);
            }
        }
        return amount;
    }

    /**
     * <p>
     * Код транзакции, по которой инициируется возврат или аннулирование.
     *
     * @return код транзакции
     */
    public String getTransactionID() {
        return this.transactionID;
    }

    /**
     * <p>
     * Код транзакции, по которой инициируется возврат или аннулирование.
     *
     * @param transactionID код транзакции
     */
    public void setTransactionID(String transactionID) {
        this.transactionID = transactionID;
    }

    /**
     * Возврат значения признака прекращения ожидания получения подписи клиента в переданной транзакции.
     *
     * @return Признак прекращения ожидания получения подписи клиента в переданной транзакции.
     * Смотри так же описание метода {@link ReversePaymentContext#setSuppressSignatureWaiting}.
     */
    public boolean isSuppressSignatureWaiting() {
        return this.suppressSignatureWaiting;
    }

    /**
     * Метод установки ключа - признака прекращения ожидания получения подписи клиента в переданной транзакции.
     *
     * @param suppressSignatureWaiting Ключ - признак прекращения ожидания получения подписи клиента в переданной транзакции.
     */
    public ReversePaymentContext setSuppressSignatureWaiting(boolean suppressSignatureWaiting) {
        this.suppressSignatureWaiting = suppressSignatureWaiting;
        return this;
    }

    /**
     * <p>
     * Установка кода эквайера
     *
     * @param acquirerCode код эквайера
     */
    public ReversePaymentContext setAcquirerCode(String acquirerCode) {
        this.acquirerCode = acquirerCode;
        return this;
    }

    public boolean getNFC() {
        return nfcOnly;
    }

    public void setNFC(boolean nfcOnly) {
        this.nfcOnly = nfcOnly;
    }
}
