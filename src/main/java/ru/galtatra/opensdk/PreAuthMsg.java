/*
 * Defines the request and response pair for operation code 1, passed between apps as Android
 * Bundles. Request carries an amount plus optional currency, phone and mail strings. toBundle
 * writes each field under a fixed key after the base class writes its own fields, and fromBundle
 * reads them back under the same keys, so both sides must agree on those key strings. Response
 * adds no fields and relies on TransResponse for its content. The outer class only groups the two
 * and cannot be instantiated.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class PreAuthMsg {
    private PreAuthMsg() {
    }

    public static class Request extends BaseRequest {
        /**
         * Amount as a whole number with no decimal point. The IntRange bound is only a lint hint:
         * setAmount and fromBundle store whatever value they are given.
         */
        @IntRange(from = 0, to = 9999999999L)
        private long amount;

        private String currencyCode;
        private String phoneNumber;
        private String mailAddress;

        @Override
        int getType() {
            // Matches Response.getType, which is what pairs a request with its response.
            return 1;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        /**
         * Calls the base first so shared fields are filled before this class's own. Each key here
         * is the one toBundle writes, so a round trip restores every field.
         */
        protected void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
            phoneNumber = IntentUtil.getStringExtra(bundle, "phone_number");
            mailAddress = IntentUtil.getStringExtra(bundle, "mail_address");
        }

        /**
         * Package-private, so only code in this package rebuilds a request from a received Bundle.
         * It runs the overridden fromBundle during construction.
         */
        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        public Request() {
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull Bundle bundle) {
            // Fills the caller's Bundle in place, with the base fields first, and returns that
            // same Bundle so calls can be chained.
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putString("currency_code", currencyCode);
            bundle.putString("phone_number", phoneNumber);
            bundle.putString("mail_address", mailAddress);
            return bundle;
        }

        @Override
        public String toString() {
            return super.toString() + " " + amount + " " + currencyCode + " " + phoneNumber + " " + mailAddress;
        }

        @Override
        public String toLog() {
            StringBuilder builder = new StringBuilder();
            // The amount is always logged, even when it is zero. Each of the three strings is
            // added only when isAvailable accepts it.
            builder.append(String.format("Amount: %d", amount));

            if (isAvailable(currencyCode)) {
                builder.append(String.format("\nCurrency Code: %s", currencyCode));
            }
            if (isAvailable(phoneNumber)) {
                builder.append(String.format("\nPhone Number: %s", phoneNumber));
            }
            if (isAvailable(mailAddress)) {
                builder.append(String.format("\nMail Address: %s", mailAddress));
            }
            // The base class's log text follows on its own line after this class's lines.
            builder.append("\n" + super.toLog());
            return builder.toString();
        }

        public long getAmount() {
            return amount;
        }

        public void setAmount(@IntRange(from = 0, to = 9999999999L) long amount) {
            this.amount = amount;
        }

        public String getCurrencyCode() {
            return currencyCode;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public String getMailAddress() {
            return mailAddress;
        }

        public void setMailAddress(String mailAddress) {
            this.mailAddress = mailAddress;
        }
    }

    public static class Response extends TransResponse {
        @Override
        int getType() {
            return 1;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        public Response() {
        }
    }
}
