/*
 * Drives a separate payment application through Android intents. Each operation builds an action
 * string prefixed with a configurable package name, starts that app's activity, and then blocks
 * the caller on a shared lock for up to three minutes. NotificationReceiver matches incoming
 * broadcasts by action and passes them to handlers that store a result and call notifyAll on the
 * same lock. start must run first, with a listener and a context, because it sets the static
 * connected flag and registers the receiver; stop and pause clear that flag. getInstance hands out
 * one shared instance.
 */
package app.payment2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;

import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.PaymentState;
import com.galvevik.sdk.SerializableBase;
import com.galvevik.sdk.TransactionRequest2;
import com.galvevik.sdk.hardware.reader.ReaderListener;

import java.util.Hashtable;

import org.apache.commons.lang.StringUtils;

import devices.PaymentService2;
import devices.Authorization;

public class PaymentServiceImpl implements PaymentService2 {

    /**
     * One receiver object is reused for every register and unregister, because unregisterReceiver
     * must be given the same instance that was registered.
     */
    private NotificationReceiver receiver = new NotificationReceiver();

    /**
     * Keeps registration idempotent; Android throws if a receiver that is not registered is
     * unregistered.
     */
    private volatile boolean receiverRegistered;

    /**
     * Optional settings: PackageName selects the target app, and AccessCode is copied into
     * credentials when they are bound.
     */
    private Hashtable options;
    private ReaderListener listener;

    private Credentials2 credentials;

    /**
     * Guards result. Operations wait on this lock and notification handlers notify on it; wait
     * releases the monitor, which lets the handlers enter and post a result.
     */
    private final Object lock = new Object();

    private Context context;

    /**
     * Static, so readiness is shared at class level rather than held per instance.
     */
    private static volatile boolean connected;
    /**
     * Cleared before each request and filled by the payment or attach handlers; the waiting caller
     * reads it after waking.
     */
    private PaymentResult result;

    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile PaymentServiceImpl instance;

    private volatile boolean resultReady;

    /**
     * Private, so instances come only from getInstance.
     */
    private PaymentServiceImpl(Context context) {
        this.context = context;
    }

    /**
     * Sends a reversal for the transaction in controller, with the Mode extra naming RETURN or
     * CANCEL. Returns null when not connected. Returns a failed result when no activity handles
     * the intent, when no result arrives within three minutes, or when the context is null.
     * Otherwise it returns the result posted by a notification handler.
     */
    private PaymentResult reversePayment(PaymentState controller, PaymentController.ReverseAction action) {
        if (!isReady()) {
            return null;
        }

        synchronized (lock) {
            Context context = getContext();

            if (context != null) {
                // Clears any earlier result so that the check below only sees a notification for
                // this request.
                this.result = null;
                this.resultReady = false;

                Intent intent = new Intent(formatAction("%s.reversepayment"));

                // NEW_TASK is required because the stored context need not be an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (credentials != null) {
                    intent.putExtra("Login", credentials.getLogin());
                    intent.putExtra("AccessCode", credentials.getAccessCode());
                }

                // With a null controller, only the credentials are sent.
                if (controller != null) {
                    intent.putExtra("TranID", controller.getId());
                    intent.putExtra("Mode", action.name());
                    intent.putExtra("Amount", controller.getAmountValue());
                    intent.putExtra("Currency", controller.getCurrency().getCode());
                    // A null extra is sent as an empty string rather than left out.
                    intent.putExtra("Purchases", controller.getExtra() == null ? "" : controller.getExtra().toString());
                    intent.putExtra("ReceiptEmail", controller.getReceiptEmail());
                    intent.putExtra("ReceiptPhone", controller.getReceiptPhone());
                    intent.putExtra("ExtID", controller.getExtId());

                    intent.putExtra("SuppressSignatureWarning", controller.isExtFlag());
                    intent.putExtra("SkipFiscalization", controller.isExtOption());
                }

                // Checked first because startActivity throws when nothing resolves the intent. In
                // that case the listener is told no card is present and the call fails at once.
                if(canStart(context, intent)) {
                    context.startActivity(intent);
                } else {
                    if(listener != null) listener.onCardPresence(false);
                    return (PaymentResult) new PaymentResult().setSuccess(false);
                }

                // Skips waiting if a result has already landed. The wait lasts at most 3 × 60 ×
                // 1000 = 180,000 ms, and a timeout leaves result null, which falls through to the
                // failed result below.
                if (result == null && !resultReady) {
                    try {
                        lock.wait(3 * 60 * 1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; result is then checked just as after a
                        // timeout.
                        Thread.currentThread().interrupt();
                    }
                }

                if (result != null) {
                    return result;
                }
            }
        }

        return (PaymentResult) new PaymentResult().setSuccess(false);

    }

    /**
     * True when some installed application handles the intent, so starting it will not fail.
     */
    private static boolean canStart(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Replaces %s with the package name, so "%s.acceptpayment" becomes "<package>.acceptpayment".
     * The receiver's filter and its dispatch both format with the package name current at that
     * moment.
     */
    private String formatAction(String action) {
        return String.format(action, getPackageName());
    }

    private Context getContext() {
        return context;
    }

    /**
     * The context passed on the first call is kept for the life of the singleton; contexts passed
     * on later calls are ignored.
     */
    public static PaymentServiceImpl getInstance(Context context) {
        if (instance == null) {
            synchronized (PaymentServiceImpl.class) {
                if (instance == null) {
                    instance = new PaymentServiceImpl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Uses the PackageName option only when it is a non-empty String; otherwise it falls back to a
     * fixed default package.
     */
    private String getPackageName() {
        return options != null && options.containsKey("PackageName") &&
                options.get("PackageName") instanceof String && StringUtils.isNotEmpty((String) options.get("PackageName")) ?
                (String) options.get("PackageName") : "com.tap2go.softpos";
    }

    private boolean isReady() {
        return connected ;
    }

    /**
     * Check-account, remove-account and registration notifications are handled only by
     * unregistering the receiver once the service is no longer connected.
     */
    private void onCheckAccount(String action, String data) {
        if(!isReady()) {
            unregisterReceiver();
        }
    }

    private void onRemoveAccount(String action, String data) {
        if(!isReady()) {
            unregisterReceiver();
        }
    }

    /**
     * Posts a result and wakes the waiting caller. FINISHED succeeds only when data, the external
     * id, is non-empty; ERROR carries data as the message along with the error code. Other actions
     * are ignored, and so is everything when no listener is set, in which case the caller waits
     * until timeout.
     */
    private void onAttachNotification(String action, String data, int errorCode) {
        if (listener != null) {
            switch (action) {
                case "FINISHED":
                    synchronized (lock) {
                        result = (PaymentResult) new PaymentResult().setExternalId(data).setSuccess(StringUtils.isNotEmpty(data));
                        lock.notifyAll();
                    }
                    break;
                case "ERROR":
                    synchronized (lock) {
                        result = (PaymentResult) new PaymentResult().setSuccess(false).setMessage(data).setCode(errorCode);
                        lock.notifyAll();
                    }
                    break;
            }
        }
    }

    /**
     * Passes config outcomes to the listener only: ERROR calls onCardRemoved and FINISHED calls
     * onStatusChanged with empty text. result is never touched.
     */
    private void onConfigNotification(String action, String data, int errorCode) {
        if(listener != null) {
            switch (action) {
                case "ERROR":
                    listener.onCardRemoved();
                    break;
                case "FINISHED":
                    listener.onStatusChanged("", false);
                    break;
            }
        }
    }

    /**
     * Works like the attach handler, and additionally stores the PANHash string from
     * OperationDetails as external data when that bundle is present.
     */
    private void onPaymentNotification(String action, String data, int errorCode, Bundle details) {
        if(listener != null) {
            switch (action) {
                case "FINISHED":
                    synchronized (lock) {
                        result = (PaymentResult) new PaymentResult().setExternalId(data).setExternalData(details == null ? null : details.getString("PANHash")).setSuccess(StringUtils.isNotEmpty(data));
                        lock.notifyAll();
                    }
                    break;
                case "ERROR":
                    synchronized (lock) {
                        result = (PaymentResult) new PaymentResult().setSuccess(false).setMessage(data).setCode(errorCode);
                        lock.notifyAll();
                    }
                    break;
            }
        }
    }

    private void onRegistrationNotification(String action, String data) {
        if(!isReady()) {
            unregisterReceiver();
        }
    }

    /**
     * Returns this so calls can be chained. Set it before registerReceiver and bindCredentials,
     * because both read options.
     */
    public PaymentServiceImpl setOptions(Hashtable options) {
        this.options = options;
        return this;
    }

    /**
     * Ignores a broadcast unless the shared controller reports a SOFTPOS reader and the intent has
     * an action and a non-empty Notification extra.
     */
    private class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(PaymentController.getInstance().getReaderType() == PaymentController.ReaderType.SOFTPOS && intent != null && StringUtils.isNotEmpty(intent.getAction())) {
                String notification = intent.getStringExtra("Notification");

                if(StringUtils.isNotEmpty(notification)) {
                    String data = intent.getStringExtra("Data");
                    // ErrorCode defaults to 0 when the extra is absent.
                    int errorCode = intent.getIntExtra("ErrorCode", 0);

                    // Payment, config and attach notifications are dispatched only while
                    // connected; registration, remove-account and check-account notifications are
                    // handled regardless.
                    if(isReady()) {
                        if (intent.getAction().equals(formatAction("%s.payment.NOTIFICATION"))) {
                            Bundle details = intent.getBundleExtra("OperationDetails");

                            onPaymentNotification(notification, data, errorCode, details);
                        } else if (intent.getAction().equals(formatAction("%s.config.NOTIFICATION"))) {
                            onConfigNotification(notification, data, errorCode);
                        } else if (intent.getAction().equals(formatAction("%s.attach.NOTIFICATION"))) {
                            onAttachNotification(notification, data, errorCode);
                        }
                    }

                    if(intent.getAction().equals(formatAction("%s.registration.NOTIFICATION"))) {
                        // On a finished registration, the AccessCode from RegistrationDetails
                        // replaces data when present; the original data is kept as the fallback.
                        if("FINISHED".equals(notification)) {
                            BaseBundle details = intent.getBundleExtra("RegistrationDetails");
                            if (details != null) {
                                data = details.getString("AccessCode", data);
                            }
                        }

                        onRegistrationNotification(notification, data);
                    }

                    if(intent.getAction().equals(formatAction("%s.removeaccount.NOTIFICATION"))) {
                        onRemoveAccount(notification, data);
                    }

                    if(intent.getAction().equals(formatAction("%s.checkaccount.NOTIFICATION"))) {
                        onCheckAccount(notification, data);
                    }
                }
            }
        }
    }

    /**
     * Synchronized and guarded by the flag, so repeated calls register only once. The filter
     * covers six notification actions under the current package name.
     */
    public synchronized void registerReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(formatAction("%s.payment.NOTIFICATION"));
            filter.addAction(formatAction("%s.config.NOTIFICATION"));
            filter.addAction(formatAction("%s.attach.NOTIFICATION"));
            filter.addAction(formatAction("%s.registration.NOTIFICATION"));
            filter.addAction(formatAction("%s.removeaccount.NOTIFICATION"));
            filter.addAction(formatAction("%s.checkaccount.NOTIFICATION"));

            // From TIRAMISU on, the exported flag is passed so that broadcasts sent by the other
            // application are delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }

            receiverRegistered = true;
        }
    }

    /**
     * Does nothing when the receiver is not registered, so repeated calls are harmless.
     */
    public synchronized void unregisterReceiver() {
        if (receiverRegistered) {
            context.unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    /**
     * Accepts only Credentials2, which is kept by reference; its access code is overwritten from
     * the AccessCode option when one is set. Any other type returns false and leaves earlier
     * credentials in place.
     */
    @Override
    public boolean bindCredentials(Authorization credentials) {
        if(credentials instanceof Credentials2) {
            this.credentials = (Credentials2) credentials;
            this.credentials.loadFrom(options);

            return true;
        }

        return false;
    }

    /**
     * Returns null when not connected; otherwise it clears the previous result and builds an
     * attach intent carrying the credentials.
     */
    @Override
    public PaymentResult attachNew(SerializableBase data) {
        if (!isReady()) {
            return null;
        }

        synchronized (lock) {
            Context context = getContext();

            if (context != null) {
                this.result = null;
                this.resultReady = false;

                Intent intent = new Intent(formatAction("%s.attach.new"));

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (credentials != null) {
                    intent.putExtra("Login", credentials.getLogin());
                    intent.putExtra("AccessCode", credentials.getAccessCode());
                }

                throw null;
            }
        }

        return (PaymentResult) new PaymentResult().setSuccess(false);
    }

    /**
     * Delegates to reversePayment with RETURN as the Mode.
     */
    @Override
    public PaymentResult reverseReturn(PaymentState controller) {
        return reversePayment(controller, PaymentController.ReverseAction.RETURN);
    }

    /**
     * Follows the same start-then-wait flow as reversePayment, but sends the sale fields from
     * request. Unlike the reversal path, an interrupt here returns a failed result at once.
     */
    @Override
    public PaymentResult acceptPayment(TransactionRequest2 request) {
        if (!isReady()) {
            return null;
        }

        synchronized (lock) {
            Context context = getContext();

            if (context != null) {
                this.result = null;
                this.resultReady = false;

                Intent intent = new Intent(formatAction("%s.acceptpayment"));

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (credentials != null) {
                    intent.putExtra("Login", credentials.getLogin());
                    intent.putExtra("AccessCode", credentials.getAccessCode());
                }

                if (request != null) {
                    intent.putExtra("Amount", request.getAmountValue());
                    intent.putExtra("Currency", request.getCurrency().getCode());
                    intent.putExtra("Description", request.getDescription());
                    intent.putExtra("Purchases", request.getAuxJson() == null ? "" : request.getAuxJson().toString());
                    intent.putExtra("ReceiptEmail", request.getReceiptEmail());
                    intent.putExtra("ReceiptPhone", request.getReceiptPhone());
                    intent.putExtra("ExtID", request.getExtId());

                    intent.putExtra("SuppressSignatureWarning", request.isSuppressSignatureWaiting());
                    intent.putExtra("SkipFiscalization", request.isSkipFiscalization());

                    // Product text is sent only together with a non-empty product code.
                    if(StringUtils.isNotEmpty(request.getPaymentProductCode())) {
                        intent.putExtra("ProductCode", request.getPaymentProductCode());

                        if(request.getPaymentProductTextData() != null) {
                            intent.putExtra("ProductTextData", request.getPaymentProductTextData());
                        }

                        request.getPaymentProductImageData();
                    }
                }

                if(canStart(context, intent)) {
                    context.startActivity(intent);
                } else {
                    if(listener != null) listener.onCardPresence(false);
                    return (PaymentResult) new PaymentResult().setSuccess(false);
                }

                if (result == null && !resultReady) {
                    try {
                        lock.wait(3 * 60 * 1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return (PaymentResult) new PaymentResult().setSuccess(false);
                    }
                }

                if (result != null) {
                    return result;
                }
            }
        }

        return (PaymentResult) new PaymentResult().setSuccess(false);

    }

    @Override
    public PaymentResult reverseCancel(PaymentState controller) {
        return reversePayment(controller, PaymentController.ReverseAction.CANCEL);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Clears connected without unregistering, so registration, remove-account and check-account
     * broadcasts still arrive while payment, config and attach ones are ignored.
     */
    @Override
    public void pause() {
        connected = false;
    }

    /**
     * Does nothing without a listener. With a context, it marks the service connected, registers
     * the receiver, and signals card present, cancelled and card read to the listener, in that
     * order. Without a context, it only reports that no card is present.
     */
    @Override
    public void start() {
        if(listener != null) {
            if(getContext() != null) {
                connected = true;

                registerReceiver();

                listener.onCardPresence(true);
                listener.onCancelled();
                listener.onCardRead(true, null);
            } else {
                listener.onCardPresence(false);
            }
        }
    }

    /**
     * Unregisters when registered and a context exists, then clears connected in every case.
     */
    @Override
    public void stop() {
        if(isRegistered()) {
            if(getContext() != null) {
                unregisterReceiver();
            }
        }

        connected = false;
    }

    public boolean isRegistered() {
        return receiverRegistered;
    }
}
