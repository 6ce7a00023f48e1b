/*
 * Carries a credit payment, command type 9, as an Android Bundle. Request adds an amount, currency
 * code, phone number and mail address to the base fields; toBundle and fromBundle use the same
 * four keys, and toLog always lists the amount but the strings only when set. Response overrides
 * only checkArgs and getType on TransResponse.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class CreditMsg {

    private CreditMsg() {
    }

    /**
     * Request object of credit payment.
     */
    public static class Request extends BaseRequest {

        /** Payment amount. */
        @IntRange(from = 0, to = 9999999999L) private long amount;
        /** ISO currency code (3 digit numeric code) */
        private String currencyCode;
        /** Phone number. */
        private String phoneNumber;
        /** E-mail address. */
        private String mailAddress;

        /**
         * All four fields start at 0 or null until set.
         */
        public Request() {
            super();
        }

        /** {@inheritDoc} */
        @Override
        @NonNull
        protected Bundle toBundle(@NonNull Bundle bundle) {
            // Base fields and command_type 9 are written first, then the credit fields, into the
            // bundle the caller passed.
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putString("currency_code", currencyCode);
            bundle.putString("phone_number", phoneNumber);
            bundle.putString("mail_address", mailAddress);
            return bundle;
        }

        /** {@inheritDoc} */
        @Override
        protected void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            // Keys match toBundle; request_amount is read as a long because toBundle writes it
            // with putLong.
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
        }

        /** {@inheritDoc} */
        @Override
        public String toLog() {
            StringBuilder text = new StringBuilder();

            // The amount opens the text with no leading newline and is logged even when it is 0.
            text.append(String.format("Amount: %d", amount));

            // Strings are added only when non-null and non-empty.
            if(isAvailable(currencyCode)) {
                text.append(String.format("\nCurrency Code: %s", currencyCode));
            }

            if(isAvailable(phoneNumber)) {
                text.append(String.format("\nPhone Number: %s", phoneNumber));
            }

            if(isAvailable(mailAddress)) {
                text.append(String.format("\nMail Address: %s", mailAddress));
            }

            // Example: amount 2000, no strings, kiosk mode off and no package or app id give
            // "Amount: 2000\nCommand Type: 9\nKiosk Mode: false".
            text.append("\n" + super.toLog());

            return text.toString();
        }

        /** {@inheritDoc} */
        @Override
        public String toString() {
            // The four credit fields follow the base text, separated by spaces; null strings print
            // as "null".
            return super.toString() + " "
                    + amount + " "
                    + currencyCode + " "
                    + phoneNumber + " "
                    + mailAddress;
        }

        /**
         * Creates the request from a bundle.
         * @param bundle source bundle
         */
        Request(Bundle bundle) {
            // fromBundle runs after the base constructor and replaces every field.
            fromBundle(bundle);
        }

        /** {@inheritDoc} */
        @Override
        boolean checkArgs() {
            // Accepts any values, including none.
            return true;
        }

        /** Getter */
        public long getAmount() {
            return amount;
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
        /** {@inheritDoc} */
        @Override
        int getType() {
            return 9;
        }

        /** Setter */
        public void setAmount(@IntRange(from = 0, to = 9999999999L) long value) {
            // The IntRange is checked only by lint; the setter stores any long.
            this.amount = value;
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
    }

    /**
     * Response from the POS terminal after completing the credit payment process.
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
            // Matches Request.getType, so request and response share command type 9.
            return 9;
        }
    }
}
