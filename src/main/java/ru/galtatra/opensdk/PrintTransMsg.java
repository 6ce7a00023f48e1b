/*
 * Defines the request and response pair for operation code 60. The request names a receipt number
 * to print again, and zero selects a different mode from any other number, as the label in toLog
 * shows. The number goes into the Bundle under one key and is read back in the Bundle constructor.
 * Response adds nothing to TransResponse.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

public class PrintTransMsg {
    private PrintTransMsg() {
    }

    public static class Request extends BaseRequest {
        /**
         * Defaults to 0 with the public constructor. getReceiptCopyTypeDescription gives 0 one
         * label and any number from 1 to 999999 the other.
         */
        @IntRange(from = 0, to = 999999)
        private int receiptNo;

        @Override
        int getType() {
            return 60;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
            // This class has no fromBundle override, so the number is read only here, after
            // fromBundle has filled the base fields.
            receiptNo = IntentUtil.getIntExtra(bundle, "request_receipt_no");
        }

        public Request() {
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("request_receipt_no", receiptNo);
            return bundle;
        }

        public int getReceiptNo() {
            return receiptNo;
        }

        public void setReceiptNo(@IntRange(from = 0, to = 999999) int receiptNo) {
            this.receiptNo = receiptNo;
        }

        /**
         * Reads the field directly, so the label always matches the current receiptNo.
         */
        private String getReceiptCopyTypeDescription() {
            if (receiptNo != 0) {
                return "ПЕЧАТЬ КОПИИ ЧЕКА ПО НОМЕРУ";
            } else {
                return "ПЕЧАТЬ ПОСЛЕДНЕГО ЧЕКА";
            }
        }

        public String toLog() {
            StringBuilder builder = new StringBuilder();
            builder.append("Receipt Copy Type: " + getReceiptCopyTypeDescription());
            builder.append("\n" + super.toLog());
            return builder.toString();
        }
    }

    public static class Response extends TransResponse {
        @Override
        int getType() {
            return 60;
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
