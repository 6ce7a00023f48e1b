/*
 * Carries a transaction-status query and its answer through an Android Bundle. Request holds
 * request, original-reference, QRC and trx identifiers, plus phone and mail contacts. Response
 * holds request, QRC and trx identifiers on top of what TransResponse carries. On each side,
 * toBundle writes the base entries first and then this message's entries, and fromBundle reads
 * them back under the same string keys, so a value put by one end is found by the other. Both
 * nested classes return 72 from getType.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Сообщение для запроса состояния операции.
 */
@SuppressWarnings("unused")
public class RequestTransactionStatusMsg {

    /**
     * Запрос состояния операции
     */
    public static class Request extends BaseRequest {
        /**
         * Empty constructor for callers that fill the fields through the setters before sending.
         */
        public Request() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            // The base class reads its own keys first. The six fields follow, each from the key
            // that toBundle writes, so renaming a key on only one side breaks the round trip.
            super.fromBundle(bundle);
            setRequestId(IntentUtil.getStringExtra(bundle, "request_request_id"));
            setOrgRefNo(IntentUtil.getStringExtra(bundle, "request_org_ref_no"));
            setQrcId(IntentUtil.getStringExtra(bundle, "request_qrc_id"));
            setTrxId(IntentUtil.getStringExtra(bundle, "request_trx_id"));
            setPhoneNumber(IntentUtil.getStringExtra(bundle, "phone_number"));
            setMailAddress(IntentUtil.getStringExtra(bundle, "mail_address"));
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            // Builds on the Bundle the base returns, so this message's keys sit alongside the base
            // entries in one Bundle.
            final Bundle result = super.toBundle(bundle);
            result.putString("request_request_id", getRequestId());
            result.putString("request_org_ref_no", getOrgRefNo());
            result.putString("request_qrc_id", getQrcId());
            result.putString("request_trx_id", getTrxId());
            result.putString("phone_number", getPhoneNumber());
            result.putString("mail_address", getMailAddress());
            return result;
        }

        @Override
        public String toLog() {
            // Appends one labelled line per field after the base log; unset fields print as "null"
            // through string concatenation.
            return super.toLog() + "\nRequest id: " + requestId
                    + "\nOrginal transaction id: " + orgRefNo
                    + "\nQRC id: " + qrcId
                    + "\nTrx id: " + trxId
                    + "\nPhone number: " + phoneNumber
                    + "\nMail address: " + mailAddress;
        }

        @Override
        public String toString() {
            // Space-separated dump in field order. With request id "r1" and original reference
            // "o2" set and the rest unset, the base text is followed by " r1 o2 null null null
            // null".
            return super.toString()
                    + " " + requestId + " " + orgRefNo + " " + qrcId + " " + trxId + " " + phoneNumber
                    + " " + mailAddress ;
        }

        /** Уникальный идентификатор запроса */
        private String requestId;
        /** Оригинальный идентификатор транзакции */
        private String orgRefNo;
        /** Идентификатор QR-кода */
        private String qrcId;
        /** Идентификатор транзакции */
        private String trxId;
        /** Номер телефона получателя */
        private String phoneNumber;
        /** Почта клиента */
        private String mailAddress;

        /**
         * Данный конструктор используется для извлечения
         * данных из Bundle
         */
        Request(Bundle bundle) {
            // Fills the fields straight from a received Bundle, for use inside the package when a
            // request is rebuilt from incoming data.
            fromBundle(bundle);
        }

        @Override
        boolean checkArgs() {
            // Performs no validation: returns true whatever the fields hold, including all-null
            // identifiers.
            return true;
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
            // Message type code; Response returns the same value.
            return 72;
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

    /**
     * Ответ на запрос состояния операции
     */
    public static class Response extends TransResponse {
        public Response() {
        }

        @Override
        protected void fromBundle(final Bundle bundle) {
            // Reads only the three identifiers. currencyCode has no key here and is set only
            // through setCurrencyCode.
            super.fromBundle(bundle);
            setRequestId(IntentUtil.getStringExtra(bundle, "response_request_id"));
            setQrcId(IntentUtil.getStringExtra(bundle, "response_qrc_id"));
            setTrxId(IntentUtil.getStringExtra(bundle, "response_trx_id"));
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull final Bundle bundle) {
            // Returns the same Bundle it was given after the base has added its entries, while
            // Request returns the base's result.
            super.toBundle(bundle);
            bundle.putString("response_request_id", getRequestId());
            bundle.putString("response_qrc_id", getQrcId());
            bundle.putString("response_trx_id", getTrxId());
            return bundle;
        }

        /** Уникальный идентификатор запроса */
        private String requestId;
        /** Идентификатор QR-кода */
        private String qrcId;
        /** Идентификатор транзакции */
        private String trxId;
        /** Код валюты */
        private String currencyCode;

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

        public String getCurrencyCode() {
            return currencyCode;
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
            // Same value as Request.getType, so both sides of the exchange report 72.
            return 72;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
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
    private RequestTransactionStatusMsg() {
        super();
    }
}
