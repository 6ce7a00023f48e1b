// Stand-in for the Datecs pinpad SDK (pinpad.PinpadSession): a session with a BluePad-50 pinpad
// over an opened Bluetooth or USB link. This stand-in plays the pinpad itself: it keeps the EMV
// configuration it is given, runs an EMV transaction for a card inserted through insertCard, and
// answers key, version and encryption requests. The link streams are kept but not used.
package pinpad;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import tlv.TlvItem;

/**
 * Commands return at once; transaction progress comes through the listeners on the session's own
 * thread.
 */
public class PinpadSession {

    /**
     * Transaction events of the pinpad.
     */
    public interface PinpadListener {
        void onIdle();

        void onCardEvent(byte[] data);

        void onDataReceived(byte[] data);

        void onTransactionEnd(byte[] data);

        void onTransactionData(byte[] data);

        void onPinEvent(byte[] data);

        void onReset();
    }

    /**
     * State changes of the pinpad: 9 ready for PIN, 21 card removed, 22 processing, 24 PIN entry,
     * 28 cancelled.
     */
    public interface PinpadStatusListener {
        void onStatusChanged(int statusCode, int detail, int extra);
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_TRANSACTION = 4;

    /**
     * Key the pinpad decrypts data blocks with (the PKCS12 passwords are provisioned encrypted
     * under it): each byte is XORed with the key byte at the same position modulo 16.
     */
    public static final byte[] DATA_KEY = "BluePad-50 dkey!".getBytes(StandardCharsets.US_ASCII);

    private static boolean loggingEnabled;
    private static String pendingCard;
    private static PinpadSession current;

    private final InputStream input;
    private final OutputStream output;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private PinpadListener pinpadListener;
    private PinpadStatusListener statusListener;
    private int state = STATE_IDLE;
    private boolean emvOpen;
    private int transactionFlags;
    private byte[] transactionTags;
    private String cardPan;
    private ScheduledFuture<?> cardTimeout;
    private byte[] terminalConfig;
    private byte[] aidList;
    private byte[] capkList;
    private byte[] frList;
    private String appVersion = "2.4.42.40";
    private String firmwareVersion = "3.0.20.35";
    private byte[] uploadedFirmware;

    public PinpadSession(InputStream input, OutputStream output) throws IOException {
        if (input == null || output == null) {
            throw new IOException("Нет соединения с пинпадом");
        }
        this.input = input;
        this.output = output;
        synchronized (PinpadSession.class) {
            current = this;
        }
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Test hook: a chip card with this number is inserted. It is read by the running transaction,
     * or by the next one.
     */
    public static void insertCard(String pan) {
        PinpadSession session;
        synchronized (PinpadSession.class) {
            pendingCard = pan;
            session = current;
        }
        if (session != null) {
            session.worker.execute(session::readPendingCard);
        }
    }

    public void setPinpadListener(PinpadListener listener) {
        this.pinpadListener = listener;
    }

    public void setStatusListener(PinpadStatusListener listener) {
        this.statusListener = listener;
    }

    public synchronized PinpadStatus getStatus() throws IOException {
        return new PinpadStatus(state, "PP50-00012345", appVersion, firmwareVersion);
    }

    public void initEmv() throws IOException {
        emvOpen = true;
    }

    public void closeEmv() throws IOException {
        emvOpen = false;
    }

    public void resetDisplay() throws IOException {
        log("display reset");
    }

    public void displayText(String text) throws IOException {
        log("display: " + text);
    }

    public void setTransactionFlags(int flags) throws IOException {
        // The flags are stored, but nothing in this stub reads them, so they do not change how the
        // transaction runs.
        this.transactionFlags = flags;
    }

    public void loadTerminalConfig(byte[] data) throws IOException {
        requireEmv();
        terminalConfig = data;
    }

    public void loadAidList(byte[] data) throws IOException {
        requireEmv();
        aidList = data;
    }

    public void loadCapkList(byte[] data) throws IOException {
        requireEmv();
        capkList = data;
    }

    public void loadFrList(byte[] data) throws IOException {
        requireEmv();
        frList = data;
    }

    /**
     * Starts an EMV transaction with the amount and terminal tags given; the card is read as soon
     * as one is inserted, or the transaction ends with a timeout.
     */
    public void startEmvTransaction(int type, int options, byte[] tags, int timeoutMillis) throws IOException {
        requireEmv();
        synchronized (this) {
            state = STATE_TRANSACTION;
        }
        transactionTags = tags;
        cardPan = null;
        worker.execute(() -> {
            if (pinpadListener != null) {
                pinpadListener.onIdle();
            }
            readPendingCard();
        });
        cancelCardTimeout();
        cardTimeout = timer.schedule(() -> worker.execute(() -> {
            if (state == STATE_TRANSACTION && cardPan == null) {
                endTransaction(new TlvItem(0xc4, new byte[]{0x01, 0x00}));
            }
        }), timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void readPendingCard() {
        String pan;
        synchronized (PinpadSession.class) {
            pan = pendingCard;
            if (state == STATE_TRANSACTION && pan != null && cardPan == null) {
                pendingCard = null;
            } else {
                return;
            }
        }
        cancelCardTimeout();
        cardPan = pan;
        if (pinpadListener != null) {
            pinpadListener.onCardEvent(new TlvItem(0xc5, new byte[]{0x01}).toByteArray());
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(9, 0, 0);
            statusListener.onStatusChanged(24, 0, 0);
        }
        if (pinpadListener != null) {
            pinpadListener.onPinEvent(new TlvItem(0xc6, new byte[]{0x04}).toByteArray());
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(22, 0, 0);
        }
        List<TlvItem> data = new ArrayList<>();
        data.add(new TlvItem(0xc2, new byte[]{0x01}));
        data.add(new TlvItem(0xc3, new byte[]{0x01}));
        if (pinpadListener != null) {
            pinpadListener.onTransactionData(TlvItem.encode(data));
        }
    }

    /**
     * The host's decision: C2 01 approves the transaction, anything else declines it.
     */
    public void continueTransaction(byte[] tlv) throws IOException {
        TlvItem decision = TlvItem.find(tlv, 0xc2);
        boolean approved = decision != null && decision.getInt() == 1;
        worker.execute(() -> endTransaction(new TlvItem(0xc1, approved ? new byte[]{0x08, 0x00} : new byte[]{0x04, 0x00})));
    }

    public void abortTransaction() throws IOException {
        cancelCardTimeout();
        synchronized (this) {
            state = STATE_IDLE;
        }
        cardPan = null;
        if (statusListener != null) {
            worker.execute(() -> statusListener.onStatusChanged(28, 0, 0));
        }
    }

    private void endTransaction(TlvItem outcome) {
        synchronized (this) {
            if (state != STATE_TRANSACTION) {
                return;
            }
            state = STATE_IDLE;
        }
        cancelCardTimeout();
        cardPan = null;
        List<TlvItem> data = new ArrayList<>();
        data.add(outcome);
        if (outcome.getValue().length > 0 && TlvItem.find(outcome.toByteArray(), 0xc1) == null) {
            data.add(new TlvItem(0xc1, new byte[]{0x00, 0x00}));
        }
        if (pinpadListener != null) {
            pinpadListener.onTransactionEnd(TlvItem.encode(data));
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(21, 0, 0);
        }
    }

    /**
     * The card data tags encrypted for the host: four header bytes (key id and length) and the
     * TLV of the requested tags, XORed with the data key.
     */
    public byte[] getEncryptedTags(int[] tags, int keyType, int keyId, int mode, int salt) throws IOException {
        byte[] plain = getTags(tags);
        byte[] result = new byte[plain.length + 4];
        result[0] = (byte) keyId;
        result[1] = (byte) mode;
        result[2] = (byte) (plain.length >> 8);
        result[3] = (byte) plain.length;
        byte[] encrypted = xor(plain);
        System.arraycopy(encrypted, 0, result, 4, encrypted.length);
        return result;
    }

    /**
     * The EMV tags of the card in the reader, as TLV; tags the card does not have are left out.
     */
    public byte[] getTags(int[] tags) throws IOException {
        if (cardPan == null) {
            throw new IOException("Нет карты");
        }
        List<TlvItem> items = new ArrayList<>();
        for (int tag : tags) {
            TlvItem item = cardTag(tag);
            if (item != null) {
                items.add(item);
            }
        }
        return TlvItem.encode(items);
    }

    private TlvItem cardTag(int tag) {
        String masked = cardPan.substring(0, 6) + "******" + cardPan.substring(cardPan.length() - 4);
        switch (tag) {
            case 0xd3:
                return new TlvItem(tag, ("B" + masked + "^CARDHOLDER/TEST^3012201").getBytes(StandardCharsets.ISO_8859_1));
            case 0x9f06:
                return new TlvItem(tag, "A0000006581010");
            case 0x50:
                return new TlvItem(tag, "MIR".getBytes(StandardCharsets.ISO_8859_1));
            case 0x9b:
                return new TlvItem(tag, "E800");
            case 0x95:
                return new TlvItem(tag, "0000008000");
            case 0x9f34:
                return new TlvItem(tag, "410302");
            case 0x5a:
                return new TlvItem(tag, (cardPan.length() % 2 == 0 ? cardPan : cardPan + "F"));
            case 0x9f02: {
                TlvItem amount = TlvItem.find(transactionTags, 0x9f02);
                return amount != null ? amount : new TlvItem(tag, "000000000000");
            }
            case 0x5f2a:
            case 0x9f1a:
                return new TlvItem(tag, "0643");
            case 0x9c:
                return new TlvItem(tag, "00");
            case 0x82:
                return new TlvItem(tag, "3900");
            case 0x9f26:
                return new TlvItem(tag, sha1(cardPan).substring(0, 16));
            default:
                return null;
        }
    }

    public byte[] getEncryptedCardData(byte keyId, int format, byte[] keyData, int mode, byte[] extra) throws IOException {
        // Every argument is ignored here. The result is the PAN with the fixed suffix "=3012201"
        // XORed with DATA_KEY, not data encrypted under the key named by keyId.
        if (cardPan == null) {
            throw new IOException("Нет карты");
        }
        return xor((cardPan + "=3012201").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * readKeyInfo and getKeyCheckValue each return the SHA-1 of a text built only from keyId. Each
     * key id therefore always gives the same bytes, and no key loaded into a pinpad affects them.
     */
    public byte[] readKeyInfo(int keyId) throws IOException {
        return sha1bytes("key" + keyId + "info");
    }

    public byte[] getKeyCheckValue(int keyId) throws IOException {
        return sha1bytes("key" + keyId);
    }

    /**
     * Encrypts or decrypts a data block with the pinpad's data key (see DATA_KEY).
     */
    public byte[] encrypt(boolean decrypt, int keyId, byte[] iv, byte[] key, byte[] data) throws IOException {
        // The decrypt flag, keyId, iv and key are all ignored here: the data is only XORed with
        // DATA_KEY, so the same call both encrypts and decrypts, where a pinpad would apply the
        // cipher and key that were selected.
        if (data == null) {
            throw new IOException("Нет данных");
        }
        return xor(data);
    }

    public void uploadFirmware(byte[] firmware) throws IOException {
        if (firmware == null || firmware.length == 0) {
            throw new IOException("Пустой файл прошивки");
        }
        uploadedFirmware = firmware;
    }

    public void installFirmware() throws IOException {
        // Installing only discards the uploaded image. No update is applied, so getStatus reports
        // the same firmwareVersion afterwards.
        if (uploadedFirmware == null) {
            throw new IOException("Прошивка не загружена");
        }
        uploadedFirmware = null;
    }

    private void requireEmv() throws IOException {
        if (!emvOpen) {
            throw new IOException("EMV не инициализирован");
        }
    }

    private void cancelCardTimeout() {
        if (cardTimeout != null) {
            cardTimeout.cancel(false);
            cardTimeout = null;
        }
    }

    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ DATA_KEY[i % DATA_KEY.length]);
        }
        return out;
    }

    private static byte[] sha1bytes(String text) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha1bytes(text)) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private void log(String message) {
        if (loggingEnabled) {
            android.util.Log.d("Pinpad", message);
        }
    }
}
