// Stand-in for ru.galtatra.opensdk.SettleMsg of the Galtatra open SDK: the settlement message pair.
package ru.galtatra.opensdk;

import android.os.Bundle;

/**
 * Settlement (reconciliation of totals) message pair, type 5 on both sides. The request carries
 * only the base fields.
 */
public class SettleMsg {
    private SettleMsg() {
    }

    public static class Request extends BaseRequest {
        public Request() {
        }

        Request(Bundle bundle) {
            fromBundle(bundle);
        }

        @Override
        int getType() {
            return 5;
        }

        @Override
        boolean checkArgs() {
            return true;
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
            return 5;
        }

        @Override
        boolean checkArgs() {
            return true;
        }
    }
}
