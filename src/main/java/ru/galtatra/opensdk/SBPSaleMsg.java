/*
 * Carries a QR-code purchase request and its response through an Android Bundle. The request moves
 * the amount, currency, request id and phone and mail contacts. The response adds request, QRC and
 * trx identifiers to what TransResponse carries. Each toBundle adds its entries after the base's,
 * and each fromBundle reads the same keys back after the base has read its own. Both nested
 * classes return 11 from getType.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Сообщение на совершение покупки по QR-коду.
 */
@SuppressWarnings("unused")
public class SBPSaleMsg {

    /**
     * Запрос на совершение покупки по QR-коду
     */
    public static class Request extends BaseRequest {
        public Request() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            super.fromBundle(bundle);
            // Uses the same keys as the refund request, minus the original reference.
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
            requestId = IntentUtil.getStringExtra(bundle, "request_request_id");
            phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            // The Bundle the base returns is not used. Entries go into the argument, which is
            // returned.
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putString("currency_code", currencyCode);
            bundle.putString("request_request_id", requestId);
            bundle.putString("phone_number", phoneNumber);
            bundle.putString("mail_address", mailAddress);
            return bundle;
        }

        @Override
        public String toLog() {
            // The amount is always logged. Currency, phone, mail and request id are logged only
            // when isAvailable accepts them, and the base log comes last.
            final StringBuilder sb = new StringBuilder();
            sb.append(String.format("Amount: %d", amount));
            if (isAvailable(currencyCode))
                sb.append(String.format("\nCurrency Code: %s", currencyCode));
            if (isAvailable(phoneNumber))
                sb.append(String.format("\nPhone Number: %s", phoneNumber));
            if (isAvailable(mailAddress))
                sb.append(String.format("\nMail Address: %s", mailAddress));
            if (isAvailable(requestId))
                sb.append(String.format("\nRequest Id: %s", requestId));
            // With an amount of 990 and only the currency set, the text is "Amount: 990", the
            // currency line, a newline, then the base log.
            sb.append("\n" + super.toLog());
            return sb.toString();
        }

        @Override
        public String toString() {
            // Prints every field regardless of isAvailable, so unset strings appear as "null".
            return super.toString() + " " + amount + " " + currencyCode + " "
                    + requestId + " " + phoneNumber + " " + mailAddress;
        }

        /**
         * Lint-only range; the 9999999999 ceiling does not fit an int, hence long.
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;
        /** Код валюты*/
        private String currencyCode;
        /** Уникальный идентификатор запроса */
        private String requestId;
        /** Номер телефона получателя */
        private String phoneNumber;
        /** Почта клиента */
        private String mailAddress;

        /*
         * Данный конструктор используется для извлечения
         * данных из Bundle
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }
        @Override
        boolean checkArgs() {
            // Returns true for any field values.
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
        /**
         * The accessor pair uses capitalised ID (getRequestID/setRequestID), while Response uses
         * getRequestId; each reads its own requestId field.
         */
        public String getRequestID() {
            return requestId;
        }
        public String getPhoneNumber() {
            return phoneNumber;
        }
        public String getMailAddress() {
            return mailAddress;
        }

        @Override
        int getType() {
            // Same value as Response.getType.
            return 11;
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
        public void setRequestID(String requestId) {
            this.requestId = requestId;
        }
        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

    }

    /**
     * Ответ на запрос совершения покупки по QR-коду
     */
    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            super.fromBundle(bundle);
            // Read through the setters under the same three response_ keys that the status-query
            // response uses.
            setRequestId(IntentUtil.getStringExtra(bundle, "response_request_id"));
            setQrcId(IntentUtil.getStringExtra(bundle, "response_qrc_id"));
            setTrxId(IntentUtil.getStringExtra(bundle, "response_trx_id"));
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("response_request_id", getRequestId());
            bundle.putString("response_qrc_id", getQrcId());
            bundle.putString("response_trx_id", getTrxId());
            return bundle;
        }

        @Override
        public String toLog() {
            final StringBuilder sb = new StringBuilder();
            // The base log first, then one labelled line per identifier; unset ones show as
            // "null".
            sb.append(super.toLog());
            sb.append("\nRequest id: ").append(requestId);
            sb.append("\nQRC id: ").append(qrcId);
            sb.append("\nTrx id: ").append(trxId);
            return sb.toString();
        }

        @Override
        public String toString() {
            return super.toString() + " " + requestId + " " + qrcId + " " + trxId;
        }

        /** Уникальный идентификатор запроса */
        private String requestId;
        /** Идентификатор QR-кода */
        private String qrcId;
        /** Идентификатор транзакции */
        private String trxId;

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

        public String getQrcId() {
            return qrcId;
        }
        public String getRequestId() {
            return requestId;
        }

        public String getTrxId() {
            return trxId;
        }
        @Override
        int getType() {
            // Same value as Request.getType.
            return 11;
        }

        public void setQrcId(String qrcId) {
            this.qrcId = qrcId;
        }
        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }
        public void setTrxId(String trxId) {
            this.trxId = trxId;
        }

    }

    /*
     * Закрытый конструктор чтобы никто не мог ее использовать
     * (кроме как в рамках класса)
     */
    private SBPSaleMsg() {
        super();
    }
}
