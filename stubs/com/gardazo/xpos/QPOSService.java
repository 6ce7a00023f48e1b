// Stand-in for the QPOS reader SDK (com.gardazo.xpos): the service that talks to a QPOS mini card
// reader over Bluetooth or USB. This stand-in plays the reader itself: it connects to any
// well-formed Bluetooth address or opened USB device, reports its id and info, and runs card
// checks and EMV transactions for cards presented through insertCard, tapCard and swipeCard.
package com.gardazo.xpos;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One reader per process, from getInstance. Commands return at once; the reader answers through
 * the listener's callbacks on the service's own thread.
 */
public class QPOSService {

    public enum CommunicationMode {
        BLUETOOTH,
        USB_OTG_CDC_ACM
    }

    public enum UsbOTGDriver {
        CDCACM
    }

    public enum CardTradeMode {
        ONLY_INSERT_CARD,
        ONLY_SWIPE_CARD,
        ONLY_TAP_CARD,
        SWIPE_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD,
        SWIPE_TAP_INSERT_CARD_NOTUP
    }

    public enum DoTradeResult {
        NONE,
        ICC,
        NOT_ICC,
        BAD_SWIPE,
        MCR,
        NFC_ONLINE,
        NFC_OFFLINE,
        NFC_DECLINED,
        TRY_ANOTHER_INTERFACE,
        PLS_SEE_PHONE,
        CARD_NOT_SUPPORT
    }

    public enum Error {
        TIMEOUT,
        CMD_TIMEOUT,
        INPUT_INVALID,
        DEVICE_BUSY,
        UNKNOWN
    }

    public enum TransactionType {
        GOODS,
        REFUND
    }

    public enum Display {
        INPUT_PIN_ING,
        PlEASE_TAP_CARD_AGAIN
    }

    public enum EmvOption {
        START
    }

    public enum TransactionResult {
        APPROVED,
        DECLINED,
        TERMINATED,
        CANCEL,
        CARD_BLOCKED_OR_NO_EMV_APPS,
        NOT_ICC,
        SELECT_APP_FAIL,
        DEVICE_ERROR,
        NFC_TERMINATED,
        CARD_NOT_SUPPORTED,
        MISSING_MANDATORY_DATA,
        CAPK_FAIL,
        INVALID_ICC_DATA,
        FALLBACK
    }

    public enum PanStatus {
        DEFAULT,
        PLAINTEXT
    }

    /**
     * Callbacks of the reader.
     */
    public interface QPOSServiceListener {
        void onDoTradeResult(DoTradeResult result, Hashtable decodeData);

        void onError(Error errorState);

        void onFinishMifareCardResult(boolean success);

        void onQposIdResult(Hashtable posIdTable);

        void onQposInfoResult(Hashtable posInfo);

        void onReadMifareCardResult(Hashtable data);

        void onRequestBatchData(String tlv);

        void onRequestDisplay(Display displayMsg);

        void onRequestFinalConfirm();

        void onRequestIsServerConnected();

        void onRequestNoQposDetected();

        void onRequestNoQposDetectedUnbond();

        void onRequestOnlineProcess(String tlv);

        void onRequestQposConnected();

        void onRequestQposDisconnected();

        void onRequestSelectEmvApp(ArrayList appNameList);

        void onRequestSetAmount();

        void onRequestSetPin();

        void onRequestTime();

        void onRequestTransactionLog(String tlv);

        void onRequestTransactionResult(TransactionResult result);

        void onRequestWaitingUser();

        void onReturnAnalyseDigEnvelop(String externalAuth);

        void onReturnCustomConfigResult(boolean success, String config);

        void onReturnGetPinResult(Hashtable result);

        void onReturnUpdateIPEKResult(boolean success);

        void onSearchMifareCardResult(Hashtable cardInfo);

        void onTradeCancelled();

        void onVerifyMifareCardResult(boolean success);

        void onWriteMifareCardResult(boolean success);
    }

    private enum CardKind {
        CHIP,
        NFC,
        SWIPE
    }

    /**
     * A card held to the reader: how it is presented and its number.
     */
    private static final class Card {
        final CardKind kind;
        final String pan;

        Card(CardKind kind, String pan) {
            this.kind = kind;
            this.pan = pan;
        }
    }

    /**
     * Seconds a card check waits for a card before it reports NONE.
     */
    public static int cardTimeoutSeconds = 30;

    private static final String POS_ID = "QPOS0000012345";
    private static final String MIR_AID = "A0000006581010";

    private static QPOSService instance;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private CommunicationMode mode;
    private Context context;
    private QPOSServiceListener listener;
    private volatile boolean connected;

    private Card presentedCard;
    private boolean checkingCard;
    private ScheduledFuture<?> cardTimeout;

    private Card emvCard;
    private String amount;
    private String currencyCode;
    private TransactionType transactionType;
    private String lastTlv;
    private CardTradeMode cardTradeMode = CardTradeMode.SWIPE_TAP_INSERT_CARD;
    private String amountIcon;
    private String formatId;
    private boolean panSalt;
    private PanStatus panStatus = PanStatus.DEFAULT;
    private String emvConfig;

    protected QPOSService(CommunicationMode mode) {
        this.mode = mode;
    }

    public static synchronized QPOSService getInstance(Context context, CommunicationMode mode) {
        if (instance == null) {
            instance = new QPOSService(mode);
        }
        instance.mode = mode;
        instance.context = context;
        return instance;
    }

    /**
     * Test hook: a chip card is inserted into the reader.
     */
    public static void insertCard(String pan) {
        present(new Card(CardKind.CHIP, pan));
    }

    /**
     * Test hook: a contactless card is tapped on the reader.
     */
    public static void tapCard(String pan) {
        present(new Card(CardKind.NFC, pan));
    }

    /**
     * Test hook: a magnetic stripe card is swiped through the reader.
     */
    public static void swipeCard(String pan) {
        present(new Card(CardKind.SWIPE, pan));
    }

    private static void present(Card card) {
        QPOSService service;
        synchronized (QPOSService.class) {
            service = instance;
        }
        if (service != null) {
            service.worker.execute(() -> service.onCardPresented(card));
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void initListener(QPOSServiceListener listener) {
        this.listener = listener;
    }

    public void setUsbSerialDriver(UsbOTGDriver driver) {
        // The driver is only logged here, unlike the SDK, where this call chooses the serial
        // driver for the USB link.
        Tip.d("usb driver " + driver);
    }

    public void connectBluetoothDevice(boolean autoConnect, int timeoutSeconds, int retries, String address) {
        worker.execute(() -> {
            Tip.d("connect " + address);
            // Only the address format is checked, and the reader is reported connected without any
            // Bluetooth link being opened, whereas a real connection needs a reader to answer at
            // that address.
            if (address != null && BluetoothAdapter.checkBluetoothAddress(address.toUpperCase(Locale.ENGLISH))) {
                connected = true;
                if (listener != null) {
                    listener.onRequestQposConnected();
                }
            } else if (listener != null) {
                listener.onRequestNoQposDetected();
            }
        });
    }

    public boolean openUsb(UsbDevice device) {
        worker.execute(() -> {
            // Any non-null device counts as an opened reader, with no USB connection made, whereas
            // a real reader must answer over the link.
            connected = device != null;
            if (listener != null) {
                if (connected) {
                    listener.onRequestQposConnected();
                } else {
                    listener.onRequestNoQposDetected();
                }
            }
        });
        return device != null;
    }

    public void disconnectBT() {
        disconnect();
    }

    public void closeUsb() {
        disconnect();
    }

    private void disconnect() {
        worker.execute(() -> {
            boolean wasConnected = connected;
            connected = false;
            clearTrade();
            if (wasConnected && listener != null) {
                listener.onRequestQposDisconnected();
            }
        });
    }

    public boolean isQposPresent() {
        return connected;
    }

    public void getQposId() {
        worker.execute(() -> {
            if (!connected || listener == null) {
                return;
            }
            Hashtable<String, String> result = new Hashtable<>();
            // The id is a fixed value here, while a real reader reports its own.
            result.put("posId", POS_ID);
            listener.onQposIdResult(result);
        });
    }

    public void getQposInfo() {
        worker.execute(() -> {
            if (!connected || listener == null) {
                return;
            }
            // Versions, battery and charging state are fixed values here, while a real reader
            // reports its own.
            Hashtable<String, String> result = new Hashtable<>();
            result.put("bootloaderVersion", "1.0.0");
            result.put("firmwareVersion", "5.0.1");
            result.put("hardwareVersion", "2.1");
            result.put("batteryPercentage", "100%");
            result.put("isCharging", "false");
            result.put("isUsbConnected", String.valueOf(mode == CommunicationMode.USB_OTG_CDC_ACM));
            listener.onQposInfoResult(result);
        });
    }

    public void setFormatId(String formatId) {
        this.formatId = formatId;
    }

    public void setCardTradeMode(CardTradeMode mode) {
        this.cardTradeMode = mode;
    }

    public void setPanSalt(boolean panSalt) {
        this.panSalt = panSalt;
    }

    public void setPanStatus(PanStatus panStatus) {
        this.panStatus = panStatus;
    }

    public void setAmountIcon(String icon) {
        this.amountIcon = icon;
        Tip.d("amount icon " + icon);
    }

    /**
     * Waits for a card allowed by the card trade mode. A card already held to the reader is read
     * at once; without one, NONE is reported after cardTimeoutSeconds.
     */
    public void doCheckCard() {
        worker.execute(() -> {
            if (!connected) {
                if (listener != null) {
                    listener.onError(Error.TIMEOUT);
                }
                return;
            }
            checkingCard = true;
            if (presentedCard != null) {
                Card card = presentedCard;
                presentedCard = null;
                readCard(card);
                return;
            }
            if (listener != null) {
                listener.onRequestWaitingUser();
            }
            cancelCardTimeout();
            cardTimeout = timer.schedule(() -> worker.execute(() -> {
                if (checkingCard) {
                    checkingCard = false;
                    if (listener != null) {
                        listener.onDoTradeResult(DoTradeResult.NONE, null);
                    }
                }
            }), cardTimeoutSeconds, TimeUnit.SECONDS);
        });
    }

    private void onCardPresented(Card card) {
        if (checkingCard) {
            readCard(card);
        } else {
            presentedCard = card;
        }
    }

    private void readCard(Card card) {
        checkingCard = false;
        cancelCardTimeout();
        if (listener == null) {
            return;
        }
        if (!allows(card.kind)) {
            listener.onDoTradeResult(card.kind == CardKind.CHIP ? DoTradeResult.NOT_ICC : DoTradeResult.TRY_ANOTHER_INTERFACE, null);
            return;
        }
        switch (card.kind) {
            case CHIP:
                emvCard = card;
                listener.onDoTradeResult(DoTradeResult.ICC, null);
                break;
            case NFC: {
                emvCard = card;
                Hashtable<String, String> data = new Hashtable<>();
                data.put("maskedPAN", mask(card.pan));
                data.put("hashPan", hash(card.pan));
                listener.onDoTradeResult(DoTradeResult.NFC_ONLINE, data);
                break;
            }
            default: {
                Hashtable<String, String> data = new Hashtable<>();
                data.put("formatID", "30");
                data.put("maskedPAN", panStatus == PanStatus.PLAINTEXT ? card.pan : mask(card.pan));
                data.put("expiryDate", "3012");
                data.put("cardholderName", "CARDHOLDER");
                data.put("serviceCode", "201");
                data.put("trackksn", "FFFF9876543210E00001");
                data.put("encTrack1", toHex("B" + card.pan + "^CARDHOLDER^3012201"));
                data.put("encTrack2", toHex(card.pan + "=3012201"));
                listener.onDoTradeResult(DoTradeResult.MCR, data);
                break;
            }
        }
    }

    private boolean allows(CardKind kind) {
        switch (cardTradeMode) {
            case ONLY_INSERT_CARD:
                return kind == CardKind.CHIP;
            case ONLY_SWIPE_CARD:
                return kind == CardKind.SWIPE;
            case ONLY_TAP_CARD:
                return kind == CardKind.NFC;
            case SWIPE_INSERT_CARD:
                return kind != CardKind.NFC;
            default:
                return true;
        }
    }

    /**
     * The contactless data of the last tapped card, as {"tlv": hex TLV}.
     */
    public Hashtable<String, String> getNFCBatchData() {
        if (emvCard == null || emvCard.kind != CardKind.NFC) {
            return null;
        }
        Hashtable<String, String> result = new Hashtable<>();
        result.put("tlv", buildTlv(emvCard));
        return result;
    }

    /**
     * Starts the EMV application on the inserted chip card; the reader first asks for the
     * amount.
     */
    public void doEmvApp(EmvOption option) {
        worker.execute(() -> {
            if (emvCard == null || emvCard.kind != CardKind.CHIP) {
                if (listener != null) {
                    listener.onRequestTransactionResult(TransactionResult.NOT_ICC);
                }
                return;
            }
            if (listener != null) {
                listener.onRequestSetAmount();
            }
        });
    }

    public void setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType type) {
        worker.execute(() -> {
            this.amount = amount;
            this.currencyCode = currencyCode;
            this.transactionType = type;
            Tip.d("amount " + amount + " " + amountIcon + ", currency " + currencyCode + ", " + type);
            if (emvCard != null && listener != null) {
                listener.onRequestIsServerConnected();
            }
        });
    }

    public void isServerConnected(boolean connected) {
        worker.execute(() -> {
            if (emvCard == null || listener == null) {
                return;
            }
            if (!connected) {
                finishTrade(TransactionResult.TERMINATED);
                return;
            }
            listener.onRequestTime();
        });
    }

    public void sendTime(String terminalTime) {
        worker.execute(() -> {
            if (emvCard == null || listener == null) {
                return;
            }
            listener.onRequestFinalConfirm();
        });
    }

    public void selectEmvApp(int index) {
        worker.execute(() -> {
            if (emvCard != null && listener != null) {
                listener.onRequestFinalConfirm();
            }
        });
    }

    public void finalConfirm(boolean confirmed) {
        worker.execute(() -> {
            if (emvCard == null || listener == null) {
                return;
            }
            if (!confirmed) {
                finishTrade(TransactionResult.CANCEL);
                return;
            }
            lastTlv = buildTlv(emvCard);
            listener.onRequestOnlineProcess(lastTlv);
        });
    }

    /**
     * The host's answer to the online request: 8A023030 (response code "00") approves.
     */
    public void sendOnlineProcessResult(String tlv) {
        worker.execute(() -> {
            if (emvCard == null || listener == null) {
                return;
            }
            if (tlv != null && tlv.toUpperCase(Locale.ENGLISH).startsWith("8A023030")) {
                listener.onRequestBatchData(lastTlv);
                finishTrade(TransactionResult.APPROVED);
            } else {
                finishTrade(TransactionResult.DECLINED);
            }
        });
    }

    public void cancelTrade() {
        worker.execute(() -> {
            boolean inTrade = emvCard != null && emvCard.kind == CardKind.CHIP;
            checkingCard = false;
            cancelCardTimeout();
            if (inTrade) {
                finishTrade(TransactionResult.CANCEL);
            }
        });
    }

    public void cancelPin() {
        Tip.d("cancel pin");
    }

    public void cancelSelectEmvApp() {
        worker.execute(() -> {
            if (emvCard != null && emvCard.kind == CardKind.CHIP) {
                finishTrade(TransactionResult.CANCEL);
            }
        });
    }

    public void cancelSetAmount() {
        worker.execute(() -> {
            if (emvCard != null && emvCard.kind == CardKind.CHIP && amount == null) {
                finishTrade(TransactionResult.CANCEL);
            }
        });
    }

    public boolean resetQPosStatus() {
        worker.execute(this::clearTrade);
        return true;
    }

    /**
     * Takes an EMV configuration (XML) and confirms it.
     */
    public void updateEmvConfig(String xmlConfig) {
        worker.execute(() -> {
            boolean valid = xmlConfig != null && xmlConfig.trim().startsWith("<");
            if (valid) {
                emvConfig = xmlConfig;
            }
            if (listener != null) {
                listener.onReturnCustomConfigResult(valid, valid ? "config updated" : "invalid config");
            }
        });
    }

    private void finishTrade(TransactionResult result) {
        clearTrade();
        if (listener != null) {
            listener.onRequestTransactionResult(result);
        }
    }

    private void clearTrade() {
        emvCard = null;
        amount = null;
        currencyCode = null;
        transactionType = null;
        checkingCard = false;
        cancelCardTimeout();
    }

    private void cancelCardTimeout() {
        if (cardTimeout != null) {
            cardTimeout.cancel(false);
            cardTimeout = null;
        }
    }

    /**
     * EMV data of the card as hex TLV: AID (4F), amount (9F02), currency (5F2A), date (9A),
     * transaction type (9C), masked PAN as BCD with F for hidden digits (C4) and PAN hash (D0).
     */
    private String buildTlv(Card card) {
        StringBuilder tlv = new StringBuilder();
        appendTlv(tlv, "4F", MIR_AID);
        appendTlv(tlv, "9F02", String.format(Locale.ENGLISH, "%012d", amount == null ? 0L : Long.parseLong(amount)));
        appendTlv(tlv, "5F2A", "0643");
        appendTlv(tlv, "9A", new SimpleDateFormat("yyMMdd", Locale.ENGLISH).format(new Date()));
        appendTlv(tlv, "9C", transactionType == TransactionType.REFUND ? "20" : "00");
        String masked = mask(card.pan).replace('*', 'F');
        appendTlv(tlv, "C4", masked.length() % 2 == 0 ? masked : masked + "F");
        appendTlv(tlv, "D0", hash(card.pan));
        Tip.data("tlv " + tlv);
        return tlv.toString();
    }

    private static void appendTlv(StringBuilder tlv, String tag, String hexValue) {
        tlv.append(tag).append(String.format(Locale.ENGLISH, "%02X", hexValue.length() / 2)).append(hexValue);
    }

    private static String mask(String pan) {
        if (pan == null || pan.length() < 10) {
            return pan;
        }
        StringBuilder masked = new StringBuilder(pan.substring(0, 6));
        for (int i = 6; i < pan.length() - 4; i++) {
            masked.append('*');
        }
        return masked.append(pan.substring(pan.length() - 4)).toString();
    }

    private static String hash(String pan) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(pan.getBytes(StandardCharsets.US_ASCII));
            return toHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(String text) {
        return toHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    private static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format(Locale.ENGLISH, "%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
