// Stand-in for ru.galtatra.opensdk.SaleMsg of the Galtatra open SDK: the purchase message pair.
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

/**
 * Purchase message pair, type 2 on both sides. The amount is in minor units (kopecks).
 */
public class SaleMsg {
    private SaleMsg() {
    }

    public static class Request extends BaseRequest {
        @IntRange(from = 0, to = 9999999999L)
        private long amount;
        private String currencyCode;

        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        int getType() {
            return 2;
        }

        /**
         * A purchase needs a positive amount.
         */
        @Override
        boolean checkArgs() {
            return amount > 0;
        }

        @Override
        protected void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            amount = IntentUtil.getLongExtra(bundle, "request_amount");
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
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
        public String toLog() {
            StringBuilder builder = new StringBuilder();
            builder.append(String.format("Amount: %d", amount));
            if (isAvailable(currencyCode)) {
                builder.append(String.format("\nCurrency Code: %s", currencyCode));
            }
            builder.append("\n").append(super.toLog());
            return builder.toString();
        }

        public void setAmount(@IntRange(from = 0, to = 9999999999L) long amount) {
            this.amount = amount;
        }

        public void setCurrencyCode(String currencyCode) {
            this.currencyCode = currencyCode;
        }
    }

    public static class Response extends TransResponse {
        public Response() {
        }

        Response(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        int getType() {
            return 2;
        }

        @Override
        boolean checkArgs() {
            return true;
        }
    }
}
