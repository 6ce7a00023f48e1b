/*
 * Carries an authorization increment, command type 15, as an Android Bundle. Request holds the
 * amount to add, the auth code and transaction id of the original authorization, and optional
 * currency, contact and cryptogram values; toBundle writes them after the base fields and
 * fromBundle reads them back under identical keys. Response overrides only checkArgs and getType
 * on TransResponse. The bundle keys are the same ones CompletionMsg writes, so only the
 * command_type value of 15 rather than 16 separates an increment from a completion.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class IncAuthMsg {

    private IncAuthMsg() {
    }

    /**
     * Request object of authorization increment.
     */
    public static class Request extends BaseRequest {

        /** The amount which will charge */
        @IntRange(from = 0, to = 9999999999L) private long amount;
        /** ISO currency code (3 digit numeric code) */
        private String currencyCode;
        /** Phone number. */
        private String phoneNumber;
        /** E-mail address. */
        private String mailAddress;
        /** Authorization code for identifying the original payment being incremented */
        private String authCode;
        /** Transaction identifier. */
        private String transactionId;
        /** Transaction parameter for additional verification */
        private String cryptogram;

        /**
         * Request constructor.
         */
        public Request() {
            // Fields stay at 0 and null until setters or fromBundle set them.
            super();
        }

        /**
         * Unpacks the request from a bundle.
         * @param bundle source bundle
         */
        @Override
        protected void fromBundle(Bundle bundle) {
            // Base fields are restored first; the keys below must stay equal to those in toBundle.
            super.fromBundle(bundle);
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
            authCode = IntentUtil.getStringExtra(bundle, "request_auth_code");
            transactionId = IntentUtil.getStringExtra(bundle, "transaction_id");
            cryptogram = IntentUtil.getStringExtra(bundle, "request_cryptogram");
        }

        /** {@inheritDoc} */
        @Override @NonNull
        protected Bundle toBundle(@NonNull Bundle bundle) {
            // Writes command_type 15 and the base fields, then the increment fields, into the
            // given bundle and returns that same bundle.
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putString("currency_code", currencyCode);
            bundle.putString("phone_number", phoneNumber);
            bundle.putString("mail_address", mailAddress);
            bundle.putString("request_auth_code", authCode);
            bundle.putString("transaction_id", transactionId);
            bundle.putString("request_cryptogram", cryptogram);
            return bundle;
        }

        /** {@inheritDoc} */
        @Override
        public String toLog() {
            StringBuilder text = new StringBuilder();

            // The amount is logged unconditionally, even when 0, and starts the text without a
            // newline, so nothing is trimmed at the end.
            text.append(String.format("Amount: %d", amount));

            // Each string is added only when it is non-null and non-empty.
            if (isAvailable(currencyCode)) {
                text.append(String.format("\nCurrency Code: %s", currencyCode));
            }

            if (isAvailable(phoneNumber)) {
                text.append(String.format("\nPhone Number: %s", phoneNumber));
            }

            if (isAvailable(mailAddress)) {
                text.append(String.format("\nMail Address: %s", mailAddress));
            }

            if (isAvailable(authCode)) {
                text.append(String.format("\nAuth Code: %s", authCode));
            }

            if (isAvailable(transactionId)) {
                text.append(String.format("\nTransaction ID: %s", transactionId));
            }

            if (isAvailable(cryptogram)) {
                text.append(String.format("\nCryptogram: %s", cryptogram));
            }

            // Example: amount 300, transaction id "T7", other strings empty and kiosk mode off
            // give "Amount: 300\nTransaction ID: T7\nCommand Type: 15\nKiosk Mode: false".
            text.append("\n" + super.toLog());

            return text.toString();
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // All increment fields are appended after the base text, separated by spaces; null
            // strings print as "null".
            return super.toString() + " "
                    + amount + " "
                    + currencyCode + " "
                    + phoneNumber + " "
                    + mailAddress + " "
                    + authCode + " "
                    + transactionId + " "
                    + cryptogram;
        }

        /**
         * Creates the request from a bundle.
         * @param bundle source bundle
         */
        Request(Bundle bundle) {
            // fromBundle replaces every field with the value read from the bundle.
            fromBundle(bundle);
        }

        /** {@inheritDoc} */
        @Override
        boolean checkArgs() {
            // No field is checked; an empty request passes.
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
        public String getCurrencyCode() {
            return currencyCode;
        }

        /** Getter */
        public String getMailAddress() {
            return mailAddress;
        }

        /** Getter */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        /** Getter */
        public String getTransactionId() {
            return transactionId;
        }

        /** {@inheritDoc} */
        @Override
        int getType() {
            // Written as command_type by BaseRequest.toBundle; Response returns the same value.
            return 15;
        }

        /** Setter */
        public void setAmount(@IntRange(from = 0, to = 9999999999L) long amount) {
            // The IntRange is only a lint hint; any long is stored.
            this.amount = amount;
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
        public void setCurrencyCode(String value) {
            this.currencyCode = value;
        }

        /** Setter */
        public void setMailAddress(String value) {
            this.mailAddress = value;
        }

        /** Setter */
        public void setPhoneNumber(String value) {
            this.phoneNumber = value;
        }

        /** Setter */
        public void setTransactionId(String value) {
            this.transactionId = value;
        }
    }

    /**
     * Response from the POS terminal after completing the authorization process.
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
            // The inherited fromBundle fills the response from the bundle returned by the
            // terminal.
            fromBundle(bundle);
        }

        /** {@inheritDoc} */
        @Override
        boolean checkArgs() {
            return true;
        }

        /** {@inheritDoc} */
        @Override
        int getType() {
            // Same command type 15 as the request.
            return 15;
        }
    }
}
