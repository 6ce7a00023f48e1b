package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Holder for the balance-inquiry request and response. The private constructor keeps it from being
 * instantiated.
 */
public class BalinqMsg {

    private BalinqMsg() {
    }
    
    /**
     * Request object of balance inquiry.
     */
    public static class Request extends BaseRequest {

        /** ISO currency code (3 digit numeric code) */
        private  String currencyCode;
        
        public Request()
        {
            super();
        }

        /** {@inheritDoc} */
        @Override
        boolean checkArgs() {
            return true;
        }

        /** {@inheritDoc} */
        @Override
        int getType() {
            // BaseRequest.toBundle writes this as "command_type". It must equal Response.getType
            // so both sides carry code 8.
            return 8;
        }

        /** {@inheritDoc} */
        @Override
        @NonNull
        protected Bundle toBundle(@NonNull Bundle bundle) {
            super.toBundle(bundle);
            // The key must match the one read in fromBundle, or the currency code is lost on a
            // round trip.
            bundle.putString("currency_code", currencyCode);
            return bundle;
        }

        /** {@inheritDoc} */
        @Override
        protected void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            currencyCode = IntentUtil.getStringExtra(bundle, "currency_code");
        }

        /**
         * Creates the request from a bundle.
         * @param bundle source bundle
         */
        Request(Bundle bundle) {
            // Fills the base fields as well as the currency code. The currency field has no
            // initializer, so nothing overwrites what is read here.
            fromBundle(bundle);
        }
        
        public String getCurrencyCode()
        {
            return currencyCode;
        }

        public void setCurrencyCode(String value)
        {
            currencyCode = value;
        }
    }
    
    /**
     * Response from the POS terminal to a balance inquiry.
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
            return 8;
        }
    }
}
