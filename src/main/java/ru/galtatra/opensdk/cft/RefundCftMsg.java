/*
 * Adds a transaction id to the generic refund request and carries it through an Android Bundle
 * under the key "transaction_id_cft", next to the base class's fields. It also adds the id to the
 * log text.
 */
package ru.galtatra.opensdk.cft;

import android.os.Bundle;

import androidx.annotation.NonNull;

import ru.galtatra.opensdk.IntentUtil;
import ru.galtatra.opensdk.RefundMsg;

public class RefundCftMsg
{
    public static class Request extends RefundMsg.Request
    {
        private String transactionId;      // transaction id

        public Request()
        {
            super();
        }

        public Request(Bundle bundle)
        {
            // Fills the request from a received Bundle. The base no-arg constructor runs
            // implicitly before this call.
            fromBundle(bundle);
        }

        @Override
        protected void fromBundle(Bundle bundle)
        {
            super.fromBundle(bundle);

            transactionId = IntentUtil.getStringExtra(bundle, "transaction_id_cft");
        }

        @Override
        protected @NonNull Bundle toBundle(@NonNull Bundle bundle)
        {
            // Keeps the Bundle the base returns, so the id goes into the same Bundle that already
            // holds the base fields.
            bundle = super.toBundle(bundle);

            bundle.putString("transaction_id_cft", transactionId);

            return bundle;
        }

        @Override
        public String getTransactionId()
        {
            return transactionId;
        }

        @Override
        public void setTransactionId(String val)
        {
            transactionId = val;
        }

        @Override
        public String toLog()
        {
            String s = super.toLog();
            // Appends the id as one more line after the base log text.
            s += "\nTransaction Id = " + transactionId;
            return s;
        }

    }
}
