/*
 * Defines the request and response pair for operation code 61. The request carries one int that
 * chooses a report kind, SUMMARY or FULL. That int is sent under a single Bundle key and is read
 * back in the Bundle constructor, after fromBundle has filled the base fields. toLog turns the int
 * into a fixed label, so the log shows which kind was requested.
 */
package ru.galtatra.opensdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PrintTotalMsg {
    private PrintTotalMsg() {
    }

    public static class Request extends BaseRequest {

        /**
         * These values are written to the Bundle as they are. getReportTypeDescription compares
         * against the literals 1 and 2, so both constants must keep their current values.
         */
        public static final int SUMMARY = 1;
        public static final int FULL = 2;

        /**
         * Source-only marker on setReprintType's parameter. Nothing checks it at runtime.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface Type {
        }

        /**
         * Defaults to SUMMARY, so a request built with the public constructor asks for SUMMARY
         * unless setReprintType changes it.
         */
        private int reprintType = SUMMARY;

        @Override
        int getType() {
            return 61;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
            // This class has no fromBundle override, so the key is read only here, after
            // fromBundle has filled the base fields.
            reprintType = IntentUtil.getIntExtra(bundle, "request_print_type");
        }

        public Request() {
        }

        @NonNull
        @Override
        protected Bundle toBundle(@NonNull Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("request_print_type", reprintType);
            return bundle;
        }

        @Override
        public String toString() {
            return super.toString() + " " + reprintType;
        }

        public int getReprintType() {
            return reprintType;
        }

        public void setReprintType(@Type int reprintType) {
            this.reprintType = reprintType;
        }

        /**
         * Maps 1 and 2 to their own labels. Any other value, such as 0 or 3, gets a third label
         * instead of causing an error.
         */
        private String getReportTypeDescription(int type) {
            if (type == 1) {
                return "\u041a\u0420\u0410\u0422\u041a\u0418\u0419 \u041e\u0422\u0427\u0415\u0422";
            }
            if (type != 2) {
                return "\u041d\u0415\u0418\u0417\u0412\u0415\u0421\u0422\u041d\u042b\u0419 \u041e\u0422\u0427\u0415\u0422";
            } else {
                return "\u041f\u041e\u041b\u041d\u042b\u0419 \u041e\u0422\u0427\u0415\u0422";
            }
        }

        public String toLog() {
            StringBuilder builder = new StringBuilder();
            builder.append("Report Type: " + getReportTypeDescription(reprintType));
            builder.append("\n" + super.toLog());
            return builder.toString();
        }
    }

    public static class Response extends TransResponse {
        @Override
        int getType() {
            return 61;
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
