/*
 * Carries a refund request and its response through an Android Bundle. The request holds a long
 * amount, a currency code, the original reference, a request id and phone and mail contacts. The
 * response adds request and trx identifiers to what TransResponse carries. toBundle lets the base
 * class write first and then adds this message's keys, and fromBundle reads them back under
 * identical keys, so the two methods must change together. Both nested classes return 12 from
 * getType.
 */
package ru.galtatra.opensdk;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Сообщение на возврат операции.
 */
@SuppressWarnings("unused")
public class SBPRefundMsg {

    /**
     * Запрос на возврат операции
     */
    public static class Request extends BaseRequest {
        public Request() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            super.fromBundle(bundle);
            // The amount arrives as a long under request_amount. The currency uses the unprefixed
            // currency_code key, which the other request messages in this package also use.
            setAmount(IntentUtil.getLongExtra(bundle, "request_amount"));
            setCurrency(IntentUtil.getStringExtra(bundle, "currency_code"));
            setOrgRefNo(IntentUtil.getStringExtra(bundle, "request_org_ref_no"));
            setRequestId(IntentUtil.getStringExtra(bundle, "request_request_id"));
            setPhoneNumber(IntentUtil.getStringExtra(bundle, "phone_number"));
            setMailAddress(IntentUtil.getStringExtra(bundle, "mail_address"));
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            // The Bundle the base returns is not used. Entries go into the argument, which this
            // method also returns.
            super.toBundle(bundle);
            // putLong keeps values above the int range, such as the annotation's ceiling of
            // 9999999999.
            bundle.putLong("request_amount", getAmount());
            bundle.putString("currency_code", getCurrency());
            bundle.putString("request_org_ref_no", getOrgRefNo());
            bundle.putString("request_request_id", getRequestId());
            bundle.putString("phone_number", getPhoneNumber());
            bundle.putString("mail_address", getMailAddress());
            return bundle;
        }

        @SuppressLint("DefaultLocale")
        @Override
        public String toLog() {
            // Builds a multi-line log: the amount always comes first, then only the fields that
            // isAvailable accepts, and the base log last after a newline.
            final StringBuilder sb = new StringBuilder();
            // String.format follows the default locale, hence the DefaultLocale suppression. For
            // an amount of 1500 the line is "Amount: 1500".
            sb.append(String.format("Amount: %d", amount));
            if (isAvailable(currency))
                sb.append(String.format("\nCurrency Code: %s", currency));
            if (isAvailable(orgRefNo))
                sb.append(String.format("\nRRN: %s", orgRefNo));
            if (isAvailable(requestId))
                sb.append("\nRequest ID: ").append(requestId);
            if (isAvailable(phoneNumber))
                sb.append(String.format("\nPhone Number: %s", phoneNumber));
            if (isAvailable(mailAddress))
                sb.append(String.format("\nMail Address: %s", mailAddress));
            sb.append("\n").append(super.toLog());
            return sb.toString();
        }

        @Override
        public String toString() {
            // Unlike toLog, prints every field, so unset strings show as "null".
            return super.toString()
                    + " " + amount + " " + currency + " " + orgRefNo + " " + requestId
                    + " " + phoneNumber + " " + mailAddress;
        }

        private String requestId;
        /**
         * The range is an annotation checked by lint, not at runtime. 9999999999 exceeds
         * Integer.MAX_VALUE (2147483647), so the field has to be a long.
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;
        private String mailAddress;
        private String phoneNumber;
        /** Код валюты*/
        private String currency;
        /** Оригинальный идентификатор транзакции */
        private String orgRefNo;

        /**
         * Данный конструктор используется для извлечения
         * данных из Bundle
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        public long getAmount() {
            return amount;
        }

        public String getCurrency() {
            return currency;
        }

        public String getMailAddress() {
            return mailAddress;
        }

        public String getOrgRefNo() {
            return orgRefNo;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getRequestId() {
            return requestId;
        }

        @Override
        protected int getType() {
            // Same value as Response.getType.
            return 12;
        }

        /**
         * Stores the value as given; no code here rejects a negative or out-of-range amount.
         */
        public void setAmount(@IntRange(from = 0, to = 9999999999L) long amount) {
            this.amount = amount;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }

        public void setOrgRefNo(String orgRefNo) {
            this.orgRefNo = orgRefNo;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        @Override
        boolean checkArgs() {
            // Accepts any field values, including a zero amount and null identifiers.
            return true;
        }

    }

    /**
     * Ответ на запрос на возврат операции
     */
    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            // Reads the two identifiers that this class's toBundle writes. The response_ prefix
            // keeps them apart from the request_ keys.
            super.fromBundle(bundle);
            setRequestId(IntentUtil.getStringExtra(bundle, "response_request_id"));
            setTrxId(IntentUtil.getStringExtra(bundle, "response_trx_id"));
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("response_request_id", getRequestId());
            bundle.putString("response_trx_id", getTrxId());
            return bundle;
        }

        @Override
        public String toLog() {
            final StringBuilder sb = new StringBuilder();
            // The base log comes first, then the request and trx ids. This is the reverse of the
            // request's toLog, which puts the base log last.
            sb.append(super.toLog());
            sb.append("\nRequest id: ").append(requestId);
            sb.append("\nTrx id: ").append(trxId);
            return sb.toString();
        }

        @Override
        public String toString() {
            return super.toString() + " " + requestId + " " + trxId;
        }

        /** Уникальный идентификатор запроса */
        private String requestId;
        /** Идентификатор транзакции */
        private String trxId;

        /*
         * Данный конструктор используется для извлечения
         * данных из Bundle
         */
        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        public String getRequestId() {
            return requestId;
        }

        public String getTrxId() {
            return trxId;
        }

        @Override
        int getType() {
            return 12;
        }
        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }
        public void setTrxId(String trxId) {
            this.trxId = trxId;
        }

        @Override
        boolean checkArgs() {
            return true;
        }
    }

    /*
     * Закрытый конструктор чтобы никто не мог ее использовать
     * (кроме как в рамках класса)
     */
    private SBPRefundMsg() {
        super();
    }
}
