/*
 * Defines the request and response pair for operation code 99. The request carries an amount and a
 * currency code, and the response brings back raw TLV bytes. Unlike the other messages here,
 * Response overrides both fromBundle and toBundle, so its byte array travels alongside the base
 * fields under its own key. Every override calls the base first and uses the same key in both
 * directions.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class ReadCardMsg {
    private ReadCardMsg() {
    }

    public static class Request extends BaseRequest {
        @IntRange(from = 0, to = 9999999999L)
        private long amount;

        private String currencyCode;

        @Override
        int getType() {
            return 99;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        @Override
        protected void fromBundle(Bundle bundle) {
            // Base fields come first. The amount and currency keys are the same ones PreAuthMsg
            // and RefundMsg use.
            super.fromBundle(bundle);
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        public Request() {
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull Bundle bundle) {
            super.toBundle(bundle);
            bundle.putLong("request_amount", amount);
            bundle.putString("currency_code", currencyCode);
            return bundle;
        }

        @Override
        public String toString() {
            return super.toString() + " " + amount + " " + currencyCode;
        }

        @Override
        public String toLog() {
            StringBuilder builder = new StringBuilder();
            // The amount is logged even when it is zero. The currency is logged only when
            // isAvailable accepts it.
            builder.append(String.format("Amount: %d", amount));

            if (isAvailable(currencyCode)) {
                builder.append(String.format("\nCurrency Code: %s", currencyCode));
            }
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
    }

    public static class Response extends TransResponse {
        /**
         * Raw bytes, stored and returned as the same array without copying or parsing. A caller
         * that changes the array changes the response.
         */
        private byte[] tlvData;

        @Override
        int getType() {
            return 99;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        @Override
        protected void fromBundle(Bundle bundle) {
            // The base fields must be read before the byte array so that a subclass Bundle round
            // trip stays complete. Both methods use one key string for the bytes.
            super.fromBundle(bundle);
            tlvData = IntentUtil.getByteArrayExtra(bundle, "response_extra_tlv_data");
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull Bundle bundle) {
            super.toBundle(bundle);
            bundle.putByteArray("response_extra_tlv_data", tlvData);
            return bundle;
        }

        Response(Bundle bundle) {
            // Runs the overridden fromBundle, so tlvData is filled during construction.
            fromBundle(bundle);
        }

        public Response() {
        }

        public byte[] getTlvData() {
            return tlvData;
        }

        public void setTlvData(byte[] tlvData) {
            this.tlvData = tlvData;
        }
    }
}
