// Stand-in for the PayMe PMCore SDK (ru.elsatra.PMCore): the payment engine that drives a PayMe
// Bluetooth card reader and the PayMe processing service. This stand-in plays both: it approves
// purchases taken on a bonded reader up to the card's balance and keeps their slips in memory.
package ru.elsatra.PMCore;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.elsatra.PMCore.Network.Rest.Models.Responses.LoginResponse;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.PurchaseResult;
import ru.elsatra.PMCore.Network.Rest.Models.Responses.SlipResponse;
import ru.elsatra.PMCore.Network.Rest.Models.SlipCheque;
import ru.elsatra.PMCore.Update.UpdaterEvents;

/**
 * Static front of the engine. init, then login; after loginSuccess a purchase or a reversal may
 * be started. Results come through Events on the engine's worker thread.
 */
public class PMEngine {

    public enum PMStatus {
        PaymentStarted,
        SignatureRequired,
        PaymentSuccess,
        PaymentFailed,
        ReaderConnectionFailed
    }

    public static PMEngineEvents Events;
    public static UpdaterEvents updaterEvents;

    /**
     * Test hook: purchases from this amount (roubles) up ask for the cardholder's signature.
     * Null turns signatures off.
     */
    public static BigDecimal signatureLimit = null;

    /**
     * Test hook: the balance of the card presented (roubles). A purchase above it is declined
     * with "Недостаточно средств"; null means the card covers any amount.
     */
    public static BigDecimal cardBalance = null;

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Map<String, SlipCheque> slips = new ConcurrentHashMap<>();

    private static Context context;
    private static String token;
    private static String appName;
    private static String accessToken;
    private static PendingPurchase pending;

    public static void init(Context ctx, String integrationToken, String application, String language) {
        context = ctx.getApplicationContext();
        token = integrationToken;
        appName = application;
        accessToken = null;
        pending = null;
    }

    /**
     * Signs in. A blank login, password or integration token is refused with errorOccured(401).
     */
    public static void login(String login, String password) {
        worker.execute(() -> {
            if (isBlank(login) || isBlank(password) || isBlank(token)) {
                accessToken = null;
                Events.errorOccured(401, "Неверный логин, пароль или токен интеграции");
                return;
            }
            accessToken = UUID.randomUUID().toString();
            LoginResponse response = new LoginResponse();
            response.access_token = accessToken;
            Events.loginSuccess(response);
        });
    }

    /**
     * Takes a card for the amount on the model's reader. Without a login this throws; without a
     * reader the status is ReaderConnectionFailed.
     */
    public static void purchase(Activity activity, PMStartPurchaseModel model) throws Exception {
        if (accessToken == null) {
            throw new IllegalStateException("Не выполнен вход в PayMe");
        }
        worker.execute(() -> {
            if (model.device == null) {
                Events.paymentStatusUpdated(PMStatus.ReaderConnectionFailed, failure("Считыватель не найден среди сопряжённых устройств"));
                return;
            }
            BigDecimal amount = BigDecimal.valueOf(model.amount).setScale(2, RoundingMode.HALF_UP);
            if (amount.signum() <= 0) {
                Events.paymentStatusUpdated(PMStatus.PaymentFailed, failure("Неверная сумма"));
                return;
            }
            if (cardBalance != null && amount.compareTo(cardBalance) > 0) {
                Events.paymentStatusUpdated(PMStatus.PaymentFailed, failure("Недостаточно средств"));
                return;
            }
            pending = new PendingPurchase(amount, model.device);
            Events.paymentStatusUpdated(PMStatus.PaymentStarted, null);
            if (signatureLimit != null && amount.compareTo(signatureLimit) >= 0) {
                Events.paymentStatusUpdated(PMStatus.SignatureRequired, null);
            } else {
                complete();
            }
        });
    }

    /**
     * Finishes a purchase that waits for the cardholder's signature.
     */
    public static void continuePurchase(PMSignatureView signatureView) {
        worker.execute(() -> {
            if (pending == null) {
                return;
            }
            if (signatureView == null || !signatureView.isSigned()) {
                pending = null;
                Events.paymentStatusUpdated(PMStatus.PaymentFailed, failure("Нет подписи клиента"));
                return;
            }
            complete();
        });
    }

    /**
     * Drops the purchase in progress, if any, without an event.
     */
    public static void cancelPurchase() {
        pending = null;
    }

    /**
     * Reverses an approved transaction: result 0 when it is known and not yet reversed, 1
     * otherwise.
     */
    public static void paymentReversal(String transactionId) {
        worker.execute(() -> {
            int result = transactionId != null && slips.remove(transactionId) != null ? 0 : 1;
            Events.reversalPaymentResult(transactionId, result);
        });
    }

    public static SlipResponse getSlipCheque(String transactionId) {
        SlipResponse response = new SlipResponse();
        response.cheque = transactionId != null ? slips.get(transactionId) : null;
        response.code = response.cheque != null ? 0 : 404;
        return response;
    }

    public static Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || adapter.getBondedDevices() == null) {
            return Collections.emptySet();
        }
        return new HashSet<>(adapter.getBondedDevices());
    }

    /**
     * Names of the bonded Bluetooth devices, the readers the user can choose from.
     */
    public static List<String> getDevices() {
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : getBondedDevices()) {
            if (device.getName() != null) {
                names.add(device.getName());
            }
        }
        return names;
    }

    private static void complete() {
        PendingPurchase purchase = pending;
        pending = null;
        if (purchase == null) {
            return;
        }
        String transactionId = UUID.randomUUID().toString();
        SlipCheque cheque = new SlipCheque();
        cheque.id = transactionId;
        cheque.date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date());
        cheque.terminal = purchase.device.getAddress();
        cheque.applicationName = "MIR";
        cheque.card = "**** **** **** " + String.format(Locale.US, "%04d", Math.abs(transactionId.hashCode()) % 10000);
        cheque.cardholder = "CARDHOLDER";
        cheque.amount = purchase.amount.toPlainString();
        cheque.approvalNumber = String.format(Locale.US, "%06d", Math.abs(transactionId.hashCode()) % 1000000);
        cheque.rrn = String.format(Locale.US, "%012d", System.currentTimeMillis() % 1000000000000L);
        cheque.aid = "A0000006581010";
        slips.put(transactionId, cheque);

        PurchaseResult result = new PurchaseResult();
        result.trans_id = transactionId;
        result.message = "Одобрено";
        Events.paymentStatusUpdated(PMStatus.PaymentSuccess, result);
    }

    private static PurchaseResult failure(String message) {
        PurchaseResult result = new PurchaseResult();
        result.message = message;
        return result;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static class PendingPurchase {
        final BigDecimal amount;
        final BluetoothDevice device;

        PendingPurchase(BigDecimal amount, BluetoothDevice device) {
            this.amount = amount;
            this.device = device;
        }
    }
}
