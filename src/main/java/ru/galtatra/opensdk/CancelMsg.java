/*
 * Carries a cancel operation, command type 3, between an app and the POS terminal as an Android
 * Bundle. Request holds the values that identify the payment being cancelled (amounts, receipt
 * number, RRN, auth code, original time, sale reference, cryptogram) plus currency and contact
 * details. toBundle writes them after the base fields and fromBundle reads them back under the
 * same string keys, so the two methods must stay in step. Response overrides only checkArgs and
 * getType on TransResponse and is built from a returned bundle. toLog and toString give two
 * different text views of the same request.
 */
package ru.galtatra.opensdk;

import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Serves only as a container for the nested Request and Response; the private constructor below
 * blocks instances.
 */
public class CancelMsg {

    private CancelMsg() {
    }

    /**
     * Request for cancel.
     */
    public static class Request extends BaseRequest {

        /** Type of operation to be canceled. */
        private int operType = 0;
        /** Payment amount for identifying the original payment being cancelled. */
        @IntRange(from = 0, to = 9999999999L) private long amount;
        /** Amount of original payment for identifying the original payment being cancelled. */
        @IntRange(from = 0, to = 9999999999L) private long originalAmount;
        /** Receipt number for identifying the original payment being cancelled. */
        @IntRange(from = 0, to = 999999) private int voucherNo;
        /** RRN of original payment for identifying the original payment being cancelled. */
        private String orgRefNo;
        /** Authorization code for identifying the original payment being cancelled. */
        private String authCode;
        /** ISO currency code (3 digit numeric code) */
        private String currency;
        /** Phone number. */
        private String phoneNumber;
        /** E-mail address. */
        private String mailAddress;
        /** Transaction identifier. */
        private String transactionId;
        /** Date and time when the original transaction was carried out on the POS terminal. */
        private String originalTransTime;
        /** Original transaction code. */
        private String saleRefId;
        /** Transaction parameter for additional verification */
        private String cryptogram;

        /**
         * Request constructor.
         */
        public Request() {
            // Leaves operType and the numeric fields at 0 and the strings null, so a caller sets
            // only the values that identify the payment.
            super();
        }

        /**
         * Unpacks the request from a bundle.
         * @param bundle source bundle
         */
        @Override
        protected void fromBundle(Bundle bundle) {
            // The base fields app_id, app_package and kiosk_mode are read first; each key below
            // must match the one used in toBundle or the value is lost on a round trip.
            super.fromBundle(bundle);

            voucherNo = IntentUtil.getIntExtra(bundle, "request_receipt_no");
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            originalAmount = IntentUtil.getLongExtra(bundle, "request_original_amount");
            operType = IntentUtil.getIntExtra(bundle, "request_oper_type");
            orgRefNo = IntentUtil.getStringExtra(bundle, "request_org_ref_no");
            authCode = IntentUtil.getStringExtra(bundle, "request_auth_code");
            currency = IntentUtil.getStringExtra(bundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
            // transaction_id, like currency_code, phone_number and mail_address, has no request_
            // prefix; the other message types in this package use these same four keys.
            transactionId = IntentUtil.getStringExtra(bundle, "transaction_id");
            originalTransTime = IntentUtil.getStringExtra(bundle, "request_original_trans_time");
            saleRefId = IntentUtil.getStringExtra(bundle, "request_sale_ref_id");
            cryptogram = IntentUtil.getStringExtra(bundle, "request_cryptogram");
        }

        /** {@inheritDoc} */
        @Override
        int getType() {
            // Written as command_type by BaseRequest.toBundle and printed first by
            // BaseRequest.toLog; Response returns the same value.
            return 3;
        }

        /** {@inheritDoc} */
        @Override
        @SuppressLint("DefaultLocale")
        public String toLog() {
            // Each optional line is appended with a leading newline, and the one extra newline at
            // the very start is cut off at the end.
            StringBuilder text = new StringBuilder();

            // voucherNo is logged whenever it is non-zero, so a negative value would appear, while
            // the two amounts below must be positive; the IntRange annotations are lint hints and
            // do not stop such values at runtime.
            if (voucherNo != 0) {
                text.append(String.format("\nReceipt Number: %d", voucherNo));
            }

            if (amount > 0) {
                text.append(String.format("\nAmount: %d", amount));
            }

            if (originalAmount > 0) {
                text.append(String.format("\nOriginal Amount: %d", originalAmount));
            }

            // String values are logged only when isAvailable finds them non-null and non-empty.
            if (isAvailable(currency)) {
                text.append(String.format("\nCurrency Code: %s", currency));
            }

            if (isAvailable(orgRefNo)) {
                text.append(String.format("\nOriginal RRN: %s", orgRefNo));
            }

            if (isAvailable(authCode)) {
                text.append(String.format("\nOriginal Auth Code: %s", authCode));
            }

            if (isAvailable(phoneNumber)) {
                text.append(String.format("\nPhone Number: %s", phoneNumber));
            }

            if (isAvailable(mailAddress)) {
                text.append(String.format("\nMail Address: %s", mailAddress));
            }

            if (isAvailable(originalTransTime)) {
                text.append("\nOriginal Trans Time: ").append(originalTransTime);
            }

            if (isAvailable(saleRefId)) {
                text.append("\nSale Reference Identification: ").append(saleRefId);
            }

            if (isAvailable(cryptogram)) {
                text.append(String.format("\nCryptogram: %s", cryptogram));
            }

            // The base text always starts with "Command Type", so the builder is never empty and
            // the substring below cannot fail.
            text.append("\n").append(super.toLog());

            // Drops the single leading newline. Example: voucherNo 12, amount 500, no strings and
            // kiosk mode off give "\nReceipt Number: 12\nAmount: 500\nCommand Type: 3\nKiosk Mode:
            // false" before the cut; with every optional field empty the result equals
            // super.toLog().
            return text.toString().substring(1);
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // Appends only voucherNo, originalTransTime, saleRefId and cryptogram to the base
            // text, separated by spaces; a null string prints as "null".
            return super.toString() + " "
                    + voucherNo + " "
                    + originalTransTime + " "
                    + saleRefId + " "
                    + cryptogram;
        }

        /** {@inheritDoc} */
        @Override
        @NonNull
        protected Bundle toBundle(@NonNull Bundle bundle) {
            // Base fields go in first, including command_type 3 from getType; the bundle passed in
            // is filled in place and the same object is returned.
            super.toBundle(bundle);

            // voucherNo and operType are stored as int and the two amounts as long, matching the
            // int and long getters fromBundle uses.
            bundle.putInt("request_receipt_no", voucherNo);
            bundle.putInt("request_oper_type", operType);
            bundle.putLong("request_amount", amount);
            bundle.putLong("request_original_amount", originalAmount);
            bundle.putString("request_org_ref_no", orgRefNo);
            bundle.putString("request_auth_code", authCode);
            bundle.putString("currency_code", currency);
            bundle.putString("phone_number", phoneNumber);
            bundle.putString("mail_address", mailAddress);
            bundle.putString("transaction_id", transactionId);
            bundle.putString("request_original_trans_time", originalTransTime);
            bundle.putString("request_sale_ref_id", saleRefId);
            bundle.putString("request_cryptogram", cryptogram);

            return bundle;
        }

        /**
         * Creates the request from a bundle.
         * @param bundle source bundle
         */
        Request(Bundle bundle) {
            // Field initializers such as operType = 0 run before this body, and fromBundle then
            // overwrites every field with what it reads.
            fromBundle(bundle);
        }

        /** {@inheritDoc} */
        @Override
        boolean checkArgs() {
            // Accepts any field combination, including a request with nothing set.
            return true;
        }

        /** Getter */
        public long getAmount() {
            return amount;
        }

        /** Getter */
        public String getAuthCode() {
            return authCode;
        }

        /** Getter */
        public String getCryptogram() {
            return cryptogram;
        }

        /** Getter */
        public String getCurrency() {
            return currency;
        }

        /** Getter */
        public String getMailAddress() {
            return mailAddress;
        }

        /** Getter */
        public int getOperType() {
            // operType travels through the bundle but appears in neither toLog nor toString.
            return operType;
        }

        /** Getter */
        public String getOrgRefNo() {
            return orgRefNo;
        }

        /** Getter */
        public long getOriginalAmount() {
            return originalAmount;
        }

        /** Getter */
        public String getOriginalTransTime() {
            return originalTransTime;
        }

        /** Getter */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /** Getter */
        public String getSaleRefId() {
            return saleRefId;
        }

        /** Getter */
        public String getTransactionId() {
            // transactionId is carried in the bundle but not included in toLog or toString.
            return transactionId;
        }

        /** Getter */
        public int getVoucherNo() {
            return voucherNo;
        }

        /** Setter */
        public void setAmount(long value) {
            this.amount = value;
        }

        /** Setter */
        public void setAuthCode(String value) {
            this.authCode = value;
        }

        /** Setter */
        public void setCryptogram(String value) {
            this.cryptogram = value;
        }

        /** Setter */
        public void setCurrency(String value) {
            this.currency = value;
        }

        /** Setter */
        public void setMailAddress(String value) {
            this.mailAddress = value;
        }

        /** Setter */
        public void setOperType(int value) {
            this.operType = value;
        }

        /** Setter */
        public void setOrgRefNo(String value) {
            this.orgRefNo = value;
        }

        /** Setter */
        public void setOriginalAmount(long value) {
            this.originalAmount = value;
        }

        /** Setter */
        public void setOriginalTransTime(String value) {
            this.originalTransTime = value;
        }

        /** Setter */
        public void setPhoneNumber(String value) {
            this.phoneNumber = value;
        }

        /** Setter */
        public void setSaleRefId(String value) {
            this.saleRefId = value;
        }

        /** Setter */
        public void setTransactionId(String value) {
            this.transactionId = value;
        }

        /** Setter */
        public void setVoucherNo(@IntRange(from = 0, to = 999999) int voucherNo) {
            // The IntRange on the parameter is checked only by lint; any int is stored as given,
            // and toLog reports it whenever it is non-zero.
            this.voucherNo = voucherNo;
        }
    }

    /**
     * Response from the POS terminal.
     */
    public static class Response extends TransResponse {

        /** Response constructor */
        public Response() {
        }

        /**
         * Creates the response from a bundle.
         * @param bundle source bundle
         */
        Response(Bundle bundle) {
            // The inherited fromBundle fills the response fields from the bundle returned by the
            // terminal.
            fromBundle(bundle);
        }

        /** {@inheritDoc} */
        @Override
        boolean checkArgs() {
            // Every response is accepted; no field is checked.
            return true;
        }

        /** {@inheritDoc} */
        @Override
        int getType() {
            // Matches Request.getType, so a cancel request and its response share command type 3.
            return 3;
        }
    }
}
