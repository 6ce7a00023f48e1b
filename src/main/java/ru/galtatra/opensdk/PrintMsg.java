/*
 * Defines the request and response pair for operation code 71. The request passes receipts to
 * print as three optional lists: text strings, path strings and Bitmap images. It writes each list
 * into the Bundle under its own key, after the base class writes its fields, and reads each list
 * back under the same key. Bitmaps can travel this way because Bitmap is Parcelable. Response
 * carries nothing beyond TransResponse.
 */
package ru.galtatra.opensdk;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class PrintMsg {
    private PrintMsg() {
    }

    public static class Request extends BaseRequest {
        /**
         * Any of the three lists may be null. toBundle puts a null list into the Bundle as it is,
         * and toLog skips null lists.
         */
        private ArrayList<String> textReceipts;
        private ArrayList<String> pathReceipts;
        private ArrayList<Bitmap> bitmapReceipts;

        @Override
        int getType() {
            return 71;
        }

        @Override
        boolean checkArgs() {
            return true;
        }

        protected void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            textReceipts = IntentUtil.getStringArrayListExtra(bundle, "request_text_receipts");
            pathReceipts = IntentUtil.getStringArrayListExtra(bundle, "request_path_receipts");
            // Bitmaps travel as a Parcelable list, so every image is flattened into the Bundle
            // itself. Large or many images make the Bundle large.
            bitmapReceipts = IntentUtil.getParcelableArrayListExtra(bundle, "request_bitmap_receipts");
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
            bundle.putStringArrayList("request_text_receipts", textReceipts);
            bundle.putStringArrayList("request_path_receipts", pathReceipts);
            bundle.putParcelableArrayList("request_bitmap_receipts", bitmapReceipts);
            return bundle;
        }

        @Override
        public String toString() {
            return super.toString() + " " + textReceipts + " " + pathReceipts + " " + bitmapReceipts;
        }

        @Override
        public String toLog() {
            // Unlike the other requests, nothing is written before the first list, so each list
            // entry starts with its own newline. With all three lists null, the text begins with a
            // newline followed by the base log.
            StringBuilder builder = new StringBuilder();

            // The null check must come first, because calling toString on a null list would throw.
            // isAvailable then sees the list's printed form, for example "[a, b]" for two texts or
            // "[]" for an empty list.
            if (textReceipts != null && isAvailable(textReceipts.toString())) {
                builder.append(String.format("\ntextReceipts: %s", textReceipts));
            }
            if (pathReceipts != null && isAvailable(pathReceipts.toString())) {
                builder.append(String.format("\npathReceipts: %s", pathReceipts));
            }
            if (bitmapReceipts != null && isAvailable(bitmapReceipts.toString())) {
                builder.append(String.format("\nbitmapReceipts: %s", bitmapReceipts));
            }
            builder.append("\n" + super.toLog());
            return builder.toString();
        }

        public ArrayList<String> getTextReceipts() {
            return textReceipts;
        }

        /**
         * Stores the caller's list object itself, so later changes to that list show up in the
         * request.
         */
        public void setTextReceipts(ArrayList<String> textReceipts) {
            this.textReceipts = textReceipts;
        }

        public ArrayList<String> getPathReceipts() {
            return pathReceipts;
        }

        public void setPathReceipts(ArrayList<String> pathReceipts) {
            this.pathReceipts = pathReceipts;
        }

        public ArrayList<Bitmap> getBitmapReceipts() {
            return bitmapReceipts;
        }

        public void setBitmapReceipts(ArrayList<Bitmap> bitmapReceipts) {
            this.bitmapReceipts = bitmapReceipts;
        }
    }

    public static class Response extends TransResponse {
        @Override
        int getType() {
            return 71;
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
