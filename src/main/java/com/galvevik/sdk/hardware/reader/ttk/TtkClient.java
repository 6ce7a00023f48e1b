/*
 * Drives a payment terminal over a TCP socket, sending length-prefixed TLV requests for sales,
 * refunds, voids, settlement and pairing, and turning the replies into reader results. Each public
 * operation builds a RequestMessage from the transaction data stored by setTransactionData.
 * submitRequest then opens a connection through ConnectThread, waits on connectLock until an
 * IoThread has started, hands the request to IoThread.exchange and disconnects again once a reply
 * or a timeout arrives. IoThread writes under ioLock, and its run loop reads bytes, rebuilds
 * frames with FrameBuffer and publishes the parsed reply through the shared pendingRequest and
 * pendingResponse fields. start must set the running flag before any operation, since each
 * operation returns null while it is false; stop and pause clear it again.
 */
package com.galvevik.sdk.hardware.reader.ttk;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.hardware.reader.ReaderListener;

import tlv.MessageField;
import tlv.RequestMessage;
import tlv.ResponseMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import devices.Authorization;
import devices.Hex;
import devices.CardReader;

public class TtkClient implements CardReader {

    /**
     * Renders the current local time as a 14-digit year-to-second stamp for field 30 of every
     * request.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final Pattern ipPattern = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

    /**
     * Owns one connected socket; exchange runs on the caller's thread and run on this thread, and
     * the two meet through the pendingRequest and pendingResponse fields under ioLock.
     */
    private class IoThread extends Thread {

        private Socket socket;
        private InputStream input;
        private OutputStream output;

        /**
         * Set by exchange and cleared only when the loop stops; while it is null the read loop
         * sleeps on ioLock instead of polling the socket.
         */
        private RequestMessage pendingRequest;
        /**
         * Filled by the read loop with the parsed reply; exchange resets it to null before each
         * send so an older reply is never returned.
         */
        private ResponseMessage pendingResponse;

        public IoThread(Socket socket) throws IOException {
            this.socket = socket;
            input = this.socket.getInputStream();
            output = this.socket.getOutputStream();
        }

        /**
         * Prefixes the encoded message with its length as a two-byte big-endian short, e.g. a
         * 300-byte body becomes 0x01 0x2C followed by the 300 bytes, which is the layout
         * FrameBuffer expects on the way back.
         */
        private byte[] encodeFrame(RequestMessage request) {
            byte[] bytes = request.toBytes();
            return ByteBuffer.allocate(bytes.length + 2).order(ByteOrder.BIG_ENDIAN)
                    .putShort((short) bytes.length).put(bytes).array();
        }

        /**
         * Blocks the caller for up to 180000 ms (three minutes); wait releases ioLock so the read
         * loop can take it, store the reply and notify. Returns null and tears the connection down
         * on timeout or on any failure while writing or waiting.
         */
        public ResponseMessage exchange(RequestMessage request) {
            synchronized (ioLock) {
                try {
                    pendingRequest = request;
                    pendingResponse = null;
                    byte[] out = encodeFrame(pendingRequest);
                    log(">> " + new String(out) + " [" + Hex.encode(out).trim() + "]");
                    output.write(out);
                    // Wakes the read loop, which waits on ioLock until a request is pending.
                    ioLock.notifyAll();

                    if (pendingResponse == null) {
                        ioLock.wait(180000);
                    }
                    // Still null after the wait means the terminal stayed silent for the whole
                    // timeout, or the read loop stopped and notified with nothing stored; either
                    // way the connection is closed.
                    if (pendingResponse == null) {
                        disconnect();
                    }

                    return pendingResponse;
                } catch (Exception e) {
                    e.printStackTrace();
                    disconnect();
                    return null;
                }
            }
        }

        /**
         * Signals connectLock so awaitConnection can return, reports readiness to the listener
         * once when start asked for it, then loops: wait for a pending request, poll until bytes
         * arrive, feed them to a FrameBuffer and publish each complete frame as the reply.
         */
        @Override
        public void run() {
            log("communication started");
            synchronized (connectLock) {
                connectLock.notifyAll();
            }
            // notifyOnConnect is cleared after the first report, so later connections made by
            // submitRequest do not fire onCardRead again.
            if (listener != null && notifyOnConnect) {
                listener.onCardRead(true, null);
                notifyOnConnect = false;
            }
            FrameBuffer frameBuffer = null;
            // Bytes that arrived after the end of the previous frame; they are fed into the next
            // FrameBuffer before the newly read data, so frame order is kept.
            byte[] remainingData = null;
            byte[] buffer = new byte[1024];
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    synchronized (ioLock) {
                        while (pendingRequest == null) {
                            ioLock.wait();
                        }
                    }

                    // Polls in 50 ms steps rather than blocking in read, so an interrupt from
                    // disconnect surfaces through sleep as an InterruptedException and ends the
                    // loop.
                    while (input.available() == 0) {
                        Thread.sleep(50);
                    }

                    int bytesRead = input.read(buffer);
                    if (bytesRead > 0) {
                        byte[] data = ArrayUtils.subarray(buffer, 0, bytesRead);
                        log("<< " + new String(data) + " [" + Hex.encode(data).trim() + "]");

                        // A null buffer means the previous frame was delivered; leftover bytes go
                        // in first, and whatever still overflows that new frame is kept for the
                        // next one.
                        if (frameBuffer == null) {
                            frameBuffer = new FrameBuffer();
                            if (remainingData != null) {
                                remainingData = frameBuffer.append(remainingData);
                            }
                        }

                        // Example: with a buffer expecting 5 payload bytes and 3 already held,
                        // reading 4 more completes the frame and returns the 2 surplus bytes as r.
                        byte[] r = frameBuffer.append(data);

                        if (r != null) {
                            // Surplus is either kept as is or appended after earlier leftovers.
                            if (remainingData == null) {
                                remainingData = r;
                            } else if (remainingData.length > 0) {
                                remainingData = ArrayUtils.addAll(remainingData, r);
                            }
                        }

                        // A complete frame is parsed, the buffer is dropped so the next bytes
                        // start a new frame, and the reply is handed to exchange under ioLock.
                        if (frameBuffer.isComplete()) {
                            byte[] frame = frameBuffer.getPayload();
                            ResponseMessage response = MessageField.parse(frame);
                            frameBuffer = null;

                            synchronized (ioLock) {
                                pendingResponse = response;
                                ioLock.notifyAll();
                            }
                        } else {
                            Thread.sleep(50);
                        }

                    }
                } catch (InterruptedException ex) {
                    // Interrupted by disconnect: clear the handoff and wake any waiting exchange,
                    // which then sees no reply and returns null.
                    synchronized (ioLock) {
                        pendingRequest = null;
                        pendingResponse = null;
                        ioLock.notifyAll();
                    }
                    return;
                } catch (Exception e) {
                    // Any read or parse failure reports the card as absent, wakes a waiting
                    // exchange with no reply and closes the connection.
                    synchronized (ioLock) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onCardPresence(false);
                        }
                        pendingRequest = null;
                        pendingResponse = null;
                        ioLock.notifyAll();
                        disconnect();
                    }
                    return;
                }
            }

        }
    }

    /**
     * Opens the socket off the caller's thread while holding connectLock, then starts an IoThread
     * on it; disconnect reaches both the socket and the reader through this object.
     */
    private class ConnectThread extends Thread {

        private Socket socket;
        /**
         * Stays null until the socket is connected; isConnected treats a null reader as not
         * connected.
         */
        private IoThread reader;
        private final String host;
        private final int port;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Marks this attempt as abandoned by interrupting it, then closes any socket it has
         * opened.
         */
        public void closeSocket() {
            try {
                interrupt();
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            synchronized (connectLock) {
                try {
                    log("open socket " + host + ":" + port);
                    socket = new Socket();
                    // Both the connect and every later read give up after 3000 ms.
                    socket.setSoTimeout(3000);
                    socket.connect(new InetSocketAddress(host, port), 3000);
                    log("socket ok");
                    // An attempt replaced by connect() closes its socket instead of starting a reader.
                    if (isInterrupted()) {
                        closeSocket();
                        return;
                    }
                    // Only an attempt launched by start has notifyOnConnect set, so only that
                    // attempt calls onCancelled here, before the reader reports onCardRead.
                    if (listener != null && notifyOnConnect) {
                        listener.onCancelled();
                    }
                    reader = new IoThread(socket);
                    // The reader's first act is to notify connectLock, and it can only take that
                    // lock once this block exits, so awaitConnection sees a non-null reader when
                    // it is woken.
                    reader.start();
                } catch (IOException e) {
                    // A refused or timed-out connection reports the card as absent and clears
                    // connectThread, so awaitConnection returns false.
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onCardPresence(false);
                    }
                    disconnect();
                }
            }
        }
    }

    public static Pair parseAddress(String address) {
        String host = null;
        int port = 0;
        if (address != null && !address.trim().isEmpty()) {
            String[] parts = address.split(":", 2);
            if (parts.length > 0) {
                if (!ipPattern.matcher(parts[0]).matches()) {
                    throw new IllegalArgumentException("invalid host address");
                }
                host = parts[0];
                if (parts.length > 1) {
                    try {
                        port = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException ex) {
                        throw new IllegalArgumentException("invalid port");
                    }
                }
                // Caps the port at 65535; zero or negative values pass this check but make the
                // method return null below.
                if (port > 0xffff) {
                    throw new IllegalArgumentException("invalid port");
                }
            } else {
                throw new IllegalArgumentException("invalid address");
            }
        }
        if (host != null && port > 0) {
            return new Pair<>(host, port);
        }
        return null;
    }

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built client.
     */
    private static volatile TtkClient instance;

    /**
     * Only the first call builds the client; later calls return it and ignore their context and
     * listener, so use setListener to change the listener.
     */
    public static TtkClient getInstance(Context context, ReaderListener listener) {
        if (instance == null) {
            synchronized (TtkClient.class) {
                if (instance == null) {
                    instance = new TtkClient(context, listener);
                }
            }
        }
        return instance;
    }

    /**
     * Interrupting the previous attempt makes it close its own socket if it connects later; the
     * field then points only at the new attempt.
     */
    private void connect(String host, int port) {
        log(String.format(Locale.ENGLISH, "connect %s:%d", host, port));
        if (connectThread != null) {
            connectThread.interrupt();
        }
        connectThread = new ConnectThread(host, port);
        connectThread.start();
    }

    /**
     * Closes the socket and interrupts the reader, then forgets the attempt; a second call finds
     * connectThread null and returns at once.
     */
    private void disconnect() {
        if (connectThread != null) {
            log("disconnect");
            connectThread.closeSocket();
            if (connectThread.reader != null) {
                connectThread.reader.interrupt();
            }
            connectThread = null;
            // Clearing the flag means no later connection repeats the onCancelled and onCardRead
            // callbacks meant for start.
            notifyOnConnect = false;
        }
    }

    /**
     * Maps a failed reply to a numeric code. Field 155 missing, empty or equal to the text 3030
     * yields 0; otherwise the method returns the number in field 24411, or 9000 when that field is
     * absent or empty. Example: 155 = 05 and 24411 = 116 gives 116. Non-numeric text in 24411
     * throws NumberFormatException, which the callers' catch blocks turn into a 9000 result.
     */
    private int parseResultCode(ResponseMessage response) {
        MessageField rc = response.getField(155);
        if (rc == null || StringUtils.isEmpty(rc.getText()) || "3030".equalsIgnoreCase(rc.getText())) {
            return 0;
        }
        MessageField sc = response.getField(24411);
        if (sc == null || StringUtils.isEmpty(sc.getText())) {
            return 9000;
        }
        return Integer.parseInt(sc.getText());
    }

    /**
     * Decodes field 160 as cp1251 text; returns null when the field is absent or empty, or when
     * decoding fails.
     */
    private String parseResultText(ResponseMessage response) {
        if (response.getField(160) != null) {
            byte[] bytes = response.getField(160).getBytes();
            if (bytes != null && bytes.length > 0) {
                try {
                    return Charset.forName("cp1251").decode(ByteBuffer.wrap(bytes)).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Receipt text from field 152, or null when the terminal sent none.
     */
    private String parseReceiptText(ResponseMessage response) {
        MessageField receipt = response.getField(152);
        if (receipt != null) {
            return receipt.getText();
        }
        return null;
    }

    /**
     * The terminal's reference (RRN) of the transaction, field 24 of the reply.
     */
    private String parseReference(ResponseMessage response) {
        // Null when field 24 is absent, which then becomes a null external id on a successful
        // result.
        MessageField reference = response.getField(24);
        if (reference != null) {
            return reference.getText();
        }
        return null;
    }

    /**
     * Reads the flag set by start and cleared by stop and pause; every operation returns null
     * while it is false.
     */
    private boolean isRunning() {
        return this.running;
    }

    /**
     * Writes to logcat only when PaymentController.debug is set; messages include whole frames and
     * transaction data.
     */
    private void log(String message) {
        if (PaymentController.debug) {
            Log.d("Ttk.Client", message);
        }
    }

    // Collects a frame prefixed with a two-byte big-endian length
    private class FrameBuffer {
        /**
         * Holds the two-byte length prefix plus the payload received so far; null until the first
         * append.
         */
        byte[] buffer;
        /**
         * -1 until at least two bytes have arrived and the prefix has been read.
         */
        int expectedLength = -1;

        /**
         * Round-trips the two prefix bytes through hex and reads them as a signed big-endian
         * short, so only prefixes up to 0x7FFF give a usable length; 0x00 0x05 gives 5.
         */
        int decodeLength(String pair) {
            return ByteBuffer.wrap(Hex.decode(pair))
                    .order(ByteOrder.BIG_ENDIAN).getShort();
        }

        /**
         * Payload without the prefix, or null while the frame is still incomplete.
         */
        byte[] getPayload() {
            return isComplete()
                    ? ArrayUtils.subarray(buffer, 2, buffer.length)
                    : null;
        }

        /**
         * Complete when exactly expectedLength bytes follow the prefix; append trims anything
         * beyond that, so once a length is known the buffer is either exact or short.
         */
        boolean isComplete() {
            return buffer != null && buffer.length - 2 == expectedLength;
        }

        // Returns the bytes beyond the end of the frame, if any
        byte[] append(byte[] data) throws CloneNotSupportedException {
            // Once the frame is complete, further data is refused and null is returned, so callers
            // start a new FrameBuffer for the next frame, as run does.
            if (isComplete()) {
                return null;
            }
            buffer = ArrayUtils.addAll(buffer, data);
            // The length is read once, as soon as two bytes are held, even if those bytes arrived
            // in separate reads.
            if (expectedLength == -1 && buffer != null && buffer.length > 1) {
                expectedLength = decodeLength(Hex.encode(ArrayUtils.subarray(buffer, 0, 2)));
            }
            // Example: prefix 0x00 0x03 with 6 buffered bytes keeps the first 5 and returns the
            // sixth as overflow.
            if (expectedLength >= 0 && buffer.length > expectedLength + 2) {
                data = ArrayUtils.subarray(buffer, expectedLength + 2, buffer.length);
                buffer = ArrayUtils.subarray(buffer, 0, expectedLength + 2);
                return data;
            }
            return null;
        }
    }

    /**
     * Connects on demand, waits up to 3000 ms for the reader, performs one exchange and then
     * disconnects in the finally block, so each request uses its own connection. Returns null when
     * no connection is ready in time or when the exchange fails.
     */
    private ResponseMessage submitRequest(RequestMessage request) {
        log("submit " + request);
        if (!isConnected()) {
            connect(settings.getHost(), settings.getPort());
        }
        if (isConnected() || awaitConnection()) {
            try {
                return connectThread.reader.exchange(request);
            } finally {
                disconnect();
            }
        }
        return null;
    }

    /**
     * Waits on connectLock, which the new reader notifies when it starts; because ConnectThread
     * holds the same lock while connecting, entering this block can itself take up to the 3000 ms
     * connect timeout before the wait begins.
     */
    private boolean awaitConnection() {
        synchronized (connectLock) {
            if (connectThread != null && !isConnected()) {
                try {
                    connectLock.wait(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return isConnected();
        }
    }

    /**
     * Receives connection callbacks; stop sets it to null so background threads skip their
     * callbacks afterwards.
     */
    private ReaderListener listener;
    /**
     * Host and port used by connect; replaced only by a successful applySettings, though
     * updateAddress edits it in place.
     */
    private TtkConnectionSettings settings;
    /**
     * Held by ConnectThread while connecting, and used to signal that a reader has started.
     */
    private final Object connectLock = new Object();
    /**
     * Guards the request and reply handoff between exchange and the IoThread loop.
     */
    private final Object ioLock = new Object();
    private volatile boolean running;
    /**
     * Current connection attempt and, through it, the socket and reader; null after disconnect.
     */
    private ConnectThread connectThread;
    /**
     * Set by start so the next connection reports onCancelled and onCardRead; cleared after the
     * first report or by disconnect.
     */
    private volatile boolean notifyOnConnect;

    /**
     * The context argument is not used.
     */
    private TtkClient(Context context, ReaderListener listener) {
        this.listener = listener;
        settings = new TtkConnectionSettings();
    }

    @Override
    public void setListener(ReaderListener listener) {
        this.listener = listener;
    }

    /**
     * Pairs with the terminal using a SERVICE request that carries the pairing code and token, and
     * adopts the new settings only when the reply echoes the SERVICE code, the serial number and
     * sequence 999 and reports status Y. Returns false for other settings types, no reply, missing
     * fields or any exception.
     */
    @Override
    public boolean applySettings(Authorization settings) {
        try {
            if (settings instanceof TtkConnectionSettings) {
                log("apply settings");
                TtkConnectionSettings ttkSettings = (TtkConnectionSettings) settings;
                // Writes the new host and port into the current settings before pairing, so they
                // remain even when pairing fails.
                updateAddress(ttkSettings.getHost(), ttkSettings.getPort());
                // Field 24320 joins the pairing code and the token with a colon, so colons inside
                // the code are swapped for # first: a code a:b with token t is sent as a#b:t.
                RequestMessage request = new RequestMessage()
                        .addField(new MessageField(1).setText(Operation.SERVICE.getCode()))
                        .addField(new MessageField(26).setLong(45L))
                        .addField(new MessageField(24320).setText(ttkSettings.getPairingCode().replace(':', '#') + ":" + ttkSettings.getAuthToken()))
                        .addField(new MessageField(2).setText(ttkSettings.getSerialNumber()))
                        .addField(new MessageField(3).setText(String.valueOf(999)))
                        .addField(new MessageField(8).setBytes(new byte[]{ (byte)0xC2, 0x00 }))
                        .addField(new MessageField(30).setDateTime(timestampFormat.format(Calendar.getInstance().getTime())));
                ResponseMessage response = submitRequest(request);
                if (response != null) {
                    MessageField returnCode = response.getField(129);
                    MessageField transactionId = response.getField(130);
                    MessageField sequenceNo = response.getField(131);
                    MessageField status = response.getField(161);
                    if (returnCode != null && transactionId != null && sequenceNo != null && status != null) {
                        boolean result = Operation.SERVICE.getCode().equalsIgnoreCase(returnCode.getText())
                                && ttkSettings.getSerialNumber().equalsIgnoreCase(transactionId.getText())
                                && String.valueOf(999).equalsIgnoreCase(sequenceNo.getText())
                                && status.getText().equalsIgnoreCase("Y");
                        if (result) {
                            this.settings = ttkSettings;
                        }
                        return result;
                    } else {
                        disconnect();
                    }
                }
            } else {
                log("invalid settings");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Authorization getSettings() {
        return settings;
    }

    /**
     * Transaction data for the next sale, refund or void, set by setTransactionData and reused
     * until it is called again.
     */
    private String transactionId;
    private int sequenceNo;
    private String invoiceNo;
    private String extraOne;
    private String extraTwo;
    private BigDecimal amount;
    private String terminalId;
    private String reference;

    @Override
    public void setTransactionData(String transactionId, int sequenceNo, String invoiceNo, String extraOne, String extraTwo, BigDecimal amount, String terminalId, String reference) {
        log("setTransactionData " + transactionId + ", " + sequenceNo + ", " + invoiceNo + ", " + extraOne + ", " + extraTwo + ", " + amount + ", " + terminalId + ", " + reference);
            this.transactionId = transactionId;
            this.sequenceNo = sequenceNo;
            this.invoiceNo = invoiceNo;
            this.extraOne = extraOne;
            this.extraTwo = extraTwo;
            this.amount = amount;
            this.terminalId = terminalId;
            this.reference = reference;
    }

    /**
     * Sends a VOI request for the stored transaction, including invoiceNo as field 24 and the two
     * extra fields when set. Returns null when not running or when no reply came back; a reply
     * that does not echo the VOI code, transactionId and sequenceNo, or any exception, gives a
     * failure with code 9000.
     */
    @Override
    public CardReader.ReaderResult voidTransaction() {
        try {
            log("void " + invoiceNo + "; " + amount);
            if (!isRunning()) {
                return null;
            }
            RequestMessage request = new RequestMessage()
                    .addField(new MessageField(1).setText(Operation.TR_VOID.getCode()))
                    .addField(new MessageField(2).setText(String.valueOf(transactionId)))
                    .addField(new MessageField(3).setText(String.valueOf(sequenceNo)))
                    .addField(new MessageField(24).setText(invoiceNo))
                    .addField(new MessageField(4).setAmount(amount))
                    .addField(new MessageField(27).setText(terminalId))
                    .addField(new MessageField(8).setBytes(new byte[]{ (byte)0xC2, 0x00 }))
                    .addField(new MessageField(13).setText(reference))
                    .addField(new MessageField(30).setDateTime(timestampFormat.format(Calendar.getInstance().getTime())));
            // Fields 24321 and 24322 are only sent when they are set.
            if (extraOne != null) {
                request.addField(new MessageField(24321).setText(extraOne));
            }
            if (extraTwo != null) {
                request.addField(new MessageField(24322).setText(extraTwo));
            }
            ResponseMessage response = submitRequest(request);
            if (response == null) {
                return null;
            }
            MessageField returnCode = response.getField(129);
            MessageField transactionId = response.getField(130);
            MessageField sequenceNo = response.getField(131);
            MessageField status = response.getField(161);
            if (returnCode != null && transactionId != null && sequenceNo != null
                    && Operation.TR_VOID.getCode().equalsIgnoreCase(returnCode.getText())
                    && this.transactionId.equalsIgnoreCase(transactionId.getText())
                    && String.valueOf(this.sequenceNo).equalsIgnoreCase(sequenceNo.getText())) {
                // A matching reply with status Y succeeds with receipt and reference; any other
                // status fails with the terminal's text and the code from parseResultCode.
                if (status != null && status.getText().equalsIgnoreCase("Y")) {
                    return new CardReader.ReaderResult()
                            .setReceipt(parseReceiptText(response))
                            .setExternalId(parseReference(response))
                            .setSuccess(true);
                } else {
                    return new CardReader.ReaderResult().setSuccess(false)
                            .setMessage(parseResultText(response))
                            .setCode(parseResultCode(response));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CardReader.ReaderResult().setSuccess(false).setCode(9000);
    }

    /**
     * Sends a SERVICE request with field 26 set to 32 and sequence 998 for the given terminal.
     * Unlike the card operations, a reply with missing fields still yields a failure built from
     * its text and code, while no reply returns null and an exception returns code 9000.
     */
    @Override
    public CardReader.ReaderAccountInfo settlement(String terminalId) {
        try {
            log("settlement");
            if (!isRunning()) {
                return null;
            }
            RequestMessage request = new RequestMessage()
                    .addField(new MessageField(1).setText(Operation.SERVICE.getCode()))
                    .addField(new MessageField(26).setLong(32L))
                    .addField(new MessageField(3).setText(String.valueOf(998)))
                    .addField(new MessageField(2).setText(terminalId))
                    .addField(new MessageField(8).setBytes(new byte[]{ (byte)0xC2, 0x00 }))
                    .addField(new MessageField(30).setDateTime(timestampFormat.format(Calendar.getInstance().getTime())));
            ResponseMessage response = submitRequest(request);
            if (response != null) {
                MessageField returnCode = response.getField(129);
                MessageField transactionId = response.getField(130);
                MessageField sequenceNo = response.getField(131);
                MessageField status = response.getField(161);
                if (returnCode != null && transactionId != null && sequenceNo != null && status != null) {
                    // Success needs the SERVICE code, the terminal id and 998 echoed back, plus
                    // status Y.
                    boolean success = Operation.SERVICE.getCode().equalsIgnoreCase(returnCode.getText())
                            && terminalId.equalsIgnoreCase(transactionId.getText())
                            && String.valueOf(998).equalsIgnoreCase(sequenceNo.getText())
                            && status.getText().equalsIgnoreCase("Y");
                    CardReader.ReaderAccountInfo info = new CardReader.ReaderAccountInfo().setSuccess(success);
                    if (success) {
                        return info.setSuccess(true);
                    } else {
                        return info.setMessage(parseResultText(response))
                                .setCode(parseResultCode(response));
                    }
                } else {
                    return new CardReader.ReaderAccountInfo().setSuccess(false)
                            .setMessage(parseResultText(response))
                            .setCode(parseResultCode(response));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new CardReader.ReaderAccountInfo().setSuccess(false).setCode(9000);
        }
        return null;
    }

    /**
     * Sends a PUR request for the stored amount; unlike refund and void it does not send
     * invoiceNo. Results follow the same rules as voidTransaction, with PUR expected in field 129.
     */
    @Override
    public CardReader.ReaderResult sale() {
        try {
            log("sale " + amount);
            if (!isRunning()) {
                return null;
            }
            RequestMessage request = new RequestMessage()
                    .addField(new MessageField(1).setText(Operation.TR_PURCHASE.getCode()))
                    .addField(new MessageField(2).setText(String.valueOf(transactionId)))
                    .addField(new MessageField(3).setText(String.valueOf(sequenceNo)))
                    .addField(new MessageField(4).setAmount(amount))
                    .addField(new MessageField(27).setText(terminalId))
                    .addField(new MessageField(8).setBytes(new byte[]{ (byte)0xC2, 0x00 }))
                    .addField(new MessageField(13).setText(reference))
                    .addField(new MessageField(30).setDateTime(timestampFormat.format(Calendar.getInstance().getTime())));
            if (extraOne != null) {
                request.addField(new MessageField(24321).setText(extraOne));
            }
            if (extraTwo != null) {
                request.addField(new MessageField(24322).setText(extraTwo));
            }
            ResponseMessage response = submitRequest(request);
            if (response == null) {
                return null;
            }
            MessageField returnCode = response.getField(129);
            MessageField transactionId = response.getField(130);
            MessageField sequenceNo = response.getField(131);
            MessageField status = response.getField(161);
            if (returnCode != null && transactionId != null && sequenceNo != null
                    && Operation.TR_PURCHASE.getCode().equalsIgnoreCase(returnCode.getText())
                    && this.transactionId.equalsIgnoreCase(transactionId.getText())
                    && String.valueOf(this.sequenceNo).equalsIgnoreCase(sequenceNo.getText())) {
                if (status != null && status.getText().equalsIgnoreCase("Y")) {
                    return new CardReader.ReaderResult()
                            .setReceipt(parseReceiptText(response))
                            .setExternalId(parseReference(response))
                            .setSuccess(true);
                } else {
                    return new CardReader.ReaderResult().setSuccess(false)
                            .setMessage(parseResultText(response))
                            .setCode(parseResultCode(response));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CardReader.ReaderResult().setSuccess(false).setCode(9000);
    }

    /**
     * Sends a REF request with invoiceNo as field 24; results follow the same rules as
     * voidTransaction, with REF expected in field 129.
     */
    @Override
    public CardReader.ReaderResult refund() {
        try {
            log("refund " + invoiceNo + "; " + amount);
            if (!isRunning()) {
                return null;
            }
            RequestMessage request = new RequestMessage()
                    .addField(new MessageField(1).setText(Operation.TR_REFUND.getCode()))
                    .addField(new MessageField(2).setText(String.valueOf(transactionId)))
                    .addField(new MessageField(3).setText(String.valueOf(sequenceNo)))
                    .addField(new MessageField(24).setText(invoiceNo))
                    .addField(new MessageField(4).setAmount(amount))
                    .addField(new MessageField(27).setText(terminalId))
                    .addField(new MessageField(8).setBytes(new byte[]{ (byte)0xC2, 0x00 }))
                    .addField(new MessageField(13).setText(reference))
                    .addField(new MessageField(30).setDateTime(timestampFormat.format(Calendar.getInstance().getTime())));
            if (extraOne != null) {
                request.addField(new MessageField(24321).setText(extraOne));
            }
            if (extraTwo != null) {
                request.addField(new MessageField(24322).setText(extraTwo));
            }
            ResponseMessage response = submitRequest(request);
            if (response == null) {
                return null;
            }
            MessageField returnCode = response.getField(129);
            MessageField transactionId = response.getField(130);
            MessageField sequenceNo = response.getField(131);
            MessageField status = response.getField(161);
            if (returnCode != null && transactionId != null && sequenceNo != null
                    && Operation.TR_REFUND.getCode().equalsIgnoreCase(returnCode.getText())
                    && this.transactionId.equalsIgnoreCase(transactionId.getText())
                    && String.valueOf(this.sequenceNo).equalsIgnoreCase(sequenceNo.getText())) {
                if (status != null && status.getText().equalsIgnoreCase("Y")) {
                    return new CardReader.ReaderResult()
                            .setReceipt(parseReceiptText(response))
                            .setExternalId(parseReference(response))
                            .setSuccess(true);
                } else {
                    return new CardReader.ReaderResult().setSuccess(false)
                            .setMessage(parseResultText(response))
                            .setCode(parseResultCode(response));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new CardReader.ReaderResult().setSuccess(false).setCode(9000);
    }

    /**
     * True only once ConnectThread has connected and started the reader; disconnect clears
     * connectThread, so this turns false right after.
     */
    @Override
    public boolean isConnected() {
        return connectThread != null && connectThread.reader != null && connectThread.socket != null && connectThread.socket.isConnected();
    }

    /**
     * Marks the client running. If not connected, it starts a connection whose threads later call
     * onCancelled and onCardRead on the listener; otherwise it reports onCardRead at once.
     */
    @Override
    public synchronized void start() {
        this.running = true;
        if (!isConnected()) {
            log("start");
            notifyOnConnect = true;
            connect(settings.getHost(), settings.getPort());
        } else {
            if (listener != null) {
                listener.onCardRead(true, null);
            }
        }
    }

    /**
     * When a connection exists, the listener is dropped before disconnecting so background threads
     * stop calling it; running is cleared either way.
     */
    @Override
    public synchronized void stop() {
        if (connectThread != null) {
            log("stop");
            listener = null;
            disconnect();
        }
        this.running = false;
    }

    /**
     * Acts only when the host or port differ; an open connection is closed so the next request
     * connects to the new address.
     */
    public void updateAddress(String host, int port) {
        if (!Objects.equals(settings.getHost(), host) || settings.getPort() != port) {
            log(String.format(Locale.ENGLISH, "set address %s:%d", host, port));
            if (isConnected()) {
                disconnect();
            }
            settings.setHost(host);
            settings.setPort(port);
        }
    }

    /**
     * Only clears the running flag; any connection stays up, and operations return null until
     * start is called again.
     */
    @Override
    public void pause() {
        this.running = false;
    }

    /**
     * Three-letter operation codes sent in field 1 and expected back in field 129; financial is
     * true for PUR, REF, VOI, JRN and RDN.
     */
    private enum Operation {
        TR_PURCHASE("PUR", true),
        TR_REFUND("REF", true),
        TR_VOID("VOI", true),
        JOURNAL("JRN", true),
        RDN("RDN", true),
        SERVICE("SRV", false),
        INFORM("INF", false),
        DIALOG("DLG", false),
        ABORT("ABR", false);

        private String code;
        private boolean financial;

        Operation(String code, boolean financial) {
            this.code = code;
            this.financial = financial;
        }

        /**
         * Linear lookup by exact, case-sensitive code; returns null for an unknown code.
         */
        public static Operation FromCode(String code) {
            for (Operation operation : values()) {
                if (operation.getCode().equals(code)) {
                    return operation;
                }
            }
            return null;
        }

        public String getCode() {
            return code;
        }

        public boolean isFinancial() {
            return financial;
        }
    }
}
