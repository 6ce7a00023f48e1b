// Stand-in for ru.galtatra.opensdk.TransAPIFactory of the Galtatra open SDK. Transactions go to
// the first installed payment application from Protocol that supports the command type, as an
// activity started for result with request code 100.
package ru.galtatra.opensdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Creates the transaction API bound to one activity, which receives the answers.
 */
public class TransAPIFactory {

    static final int REQUEST_CODE = 100;

    private TransAPIFactory() {
    }

    public static ITransAPI createTransAPI(Activity activity) {
        return new ActivityTransAPI(activity);
    }

    private static class ActivityTransAPI implements ITransAPI {

        private final Activity activity;
        /**
         * Type of the last request sent, used when the answer carries no command type.
         */
        private int lastType;

        ActivityTransAPI(Activity activity) {
            this.activity = activity;
        }

        @Override
        public boolean doTrans(BaseRequest request) {
            if (request == null || !request.checkArgs()) {
                return false;
            }
            Protocol protocol = findProtocol(request.getType());
            if (protocol == null) {
                return false;
            }
            if (request.getPackageName() == null) {
                request.setPackageName(activity.getPackageName());
            }
            Intent intent = new Intent(protocol.getAction(), protocol.getURI());
            intent.setPackage(protocol.getPackageName());
            intent.putExtras(request.toBundle(new Bundle()));
            try {
                activity.startActivityForResult(intent, REQUEST_CODE);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            lastType = request.getType();
            return true;
        }

        private Protocol findProtocol(int type) {
            for (Protocol protocol : Protocol.getAvailableProtocols0(activity)) {
                if (protocol.getSupportedOperations().contains(type)) {
                    return protocol;
                }
            }
            return null;
        }

        /**
         * Decodes the answer into the response of its command type. Without an answer (the user
         * left the payment application) the response carries code -1.
         */
        @Override
        public TransResponse onResult(int requestCode, int resultCode, Intent data) {
            Bundle extras = data != null ? data.getExtras() : null;
            int type = extras != null && extras.containsKey("command_type")
                    ? extras.getInt("command_type") : lastType;
            TransResponse response = createResponse(type, extras != null ? extras : new Bundle());
            if (extras == null) {
                response.setResult(-1, "Нет ответа от платежного приложения");
            }
            return response;
        }

        private static TransResponse createResponse(int type, Bundle bundle) {
            switch (type) {
                case 1:
                    return new PreAuthMsg.Response(bundle);
                case 3:
                    return new CancelMsg.Response(bundle);
                case 4:
                    return new RefundMsg.Response(bundle);
                case 5:
                    return new SettleMsg.Response(bundle);
                case 8:
                    return new BalinqMsg.Response(bundle);
                case 9:
                    return new CreditMsg.Response(bundle);
                case 11:
                    return new SBPSaleMsg.Response(bundle);
                case 12:
                    return new SBPRefundMsg.Response(bundle);
                case 13:
                    return new SBPRequestQRCodeMsg.Response(bundle);
                case 14:
                    return new SBPShowQRCodeMsg.Response(bundle);
                case 15:
                    return new IncAuthMsg.Response(bundle);
                case 16:
                    return new CompletionMsg.Response(bundle);
                case 60:
                    return new PrintTransMsg.Response(bundle);
                case 61:
                    return new PrintTotalMsg.Response(bundle);
                case 71:
                    return new PrintMsg.Response(bundle);
                case 72:
                    return new RequestTransactionStatusMsg.Response(bundle);
                case 73:
                    return new SaleCashBackMsg.Response(bundle);
                case 99:
                    return new ReadCardMsg.Response(bundle);
                default:
                    return new SaleMsg.Response(bundle);
            }
        }
    }
}
