/*
 * Asks for QR-code data for a given amount and returns that data as text and as Base64. The
 * request moves the amount, currency code and request id through a Bundle. The response reads the
 * two QR strings back after TransResponse has handled its own keys. toBundle and fromBundle must
 * use matching keys, and both nested classes return 13 from getType.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Сообщение для запроса данных QR-кода для генерации.
 */
@SuppressWarnings("unused")
public class SBPRequestQRCodeMsg {

    /**
     * Запрос данных QR-кода для генерации
     */
    public static class Request extends BaseRequest {
        public Request() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            super.fromBundle(bundle);
            // Fields are assigned directly rather than through the setters.
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
            // requestId travels under transaction_id, not request_request_id as in the sale and
            // refund requests, so code that reads this message must use this key.
            requestId = IntentUtil.getStringExtra(bundle, "transaction_id");
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            // Amount and currency are put into the argument and the request id into the Bundle the
            // base returns, which is what this method returns.
            final Bundle result = super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putString("currency_code", currencyCode);
            result.putString("transaction_id", requestId);
            return result;
        }

        @Override
        public String toLog() {
            final StringBuilder sb = new StringBuilder();
            sb.append(super.toLog());
            // The labelled lines follow the base log, one per line; an unset currency or request
            // id shows as "null".
            sb.append("\nAmount: ").append(amount);
            sb.append("\nCurrency Code: ").append(currencyCode);
            sb.append("\nRequest id: ").append(requestId);
            return sb.toString();
        }

        @Override
        public String toString() {
            return super.toString() + " " + amount + " "
                    + currencyCode + " " + requestId;
        }

        /**
         * Checked only by lint; setAmount stores any long it is given.
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;
        /** Код валюты*/
        private String currencyCode;
        /** Уникальный идентификатор запроса */
        private String requestId;

        /*
         * Данный конструктор используется для извлечения
         * данных из Bundle
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        boolean checkArgs() {
            // No validation: any amount, including 0, and null strings pass.
            return true;
        }

        /**
         * Сумма операции
         */
        public long getAmount() {
            return amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public String getRequestId() {
            return requestId;
        }

        @Override
        int getType() {
            return 13;
        }

        /**
         * Сумма операции
         */
        public void setAmount(@IntRange(from = 0, to = 9999999999L) long amount) {
            this.amount = amount;
        }
        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }
        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

    }

    /**
     * Ответ на запрос данных QR-кода для генерации
     */
    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            super.fromBundle(bundle);
            // The text and Base64 forms are read under separate keys and stored as received, with
            // no conversion between them.
            QRCode = IntentUtil.getStringExtra(bundle, "response_qr_code_data");
            QRCodeBase64 = IntentUtil.getStringExtra(bundle, "response_qr_code_data_base64");
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            super.toBundle(bundle);
            // Goes through the getters, so setQRCodeData is the setter that feeds
            // response_qr_code_data.
            bundle.putString("response_qr_code_data", getQRCode());
            bundle.putString("response_qr_code_data_base64", getQRCodeBase64());
            return bundle;
        }

        @Override
        public String toLog() {
            final StringBuilder sb = new StringBuilder();
            sb.append(super.toLog());
            sb.append("\nQR-Code: ").append(QRCode);
            sb.append("\nQR-Code Base64: ").append(QRCodeBase64);
            return sb.toString();
        }

        @Override
        public String toString() {
            return super.toString()
                    + " " + QRCode + " " + QRCodeBase64;
        }

        /**
         *  Данные QR-кода в виде текста
         */
        private String QRCode;
        /**
         *  Данные полученного QR-кода, закодированные в Base64
         */
        private String QRCodeBase64;
        /*
         * Данный конструктор используется для извлечения
         * данных из Bundle
         */
        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        boolean checkArgs() {
            return true;
        }
        public String getQRCode() {
            return QRCode;
        }

        public String getQRCodeBase64() {
            return QRCodeBase64;
        }

        @Override
        int getType() {
            // Same value as Request.getType.
            return 13;
        }

        public void setQRCodeBase64(String QRCodeBase64) {
            this.QRCodeBase64 = QRCodeBase64;
        }
        /**
         * Named setQRCodeData, although it fills the QRCode field that getQRCode returns.
         */
        public void setQRCodeData(String QRCode) {
            this.QRCode = QRCode;
        }

    }
    /*
     * Закрытый конструктор чтобы никто не мог ее использовать
     * (кроме как в рамках класса)
     */
    private SBPRequestQRCodeMsg() {
        super();
    }
}
