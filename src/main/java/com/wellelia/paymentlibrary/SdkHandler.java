/*
 * Connects to a card pinpad over USB or Bluetooth, loads its EMV configuration, runs card payments
 * and turns the pinpad's callbacks into TransactionListener calls. connect has to succeed first,
 * because it creates the session that every other method uses. startPayment stores the amount and
 * runs runTransaction, which builds a TLV request, starts a 25-second status poll and starts the
 * EMV transaction. The pinpad then answers through onStatusChanged, onCardEvent, onPinEvent,
 * onTransactionData and onTransactionEnd; these stop the poll and report to the listeners, and
 * onTransactionEnd may rerun the transaction up to three times. XML tag lists become TLV bytes
 * through parseTagList and the recursive encodeTlv.
 */
package com.wellelia.paymentlibrary;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import pinpad.PinpadSession;
import pinpad.PinpadStatus;
import tlv.TlvItem;
import tlv.TlvTagId;

/**
 * Bridges one pinpad session to the registered TransactionListener listeners. The poll timer runs
 * from the start of a transaction until the first card, PIN, data, end or status-9 event.
 */
final class SdkHandler implements PinpadSession.PinpadListener, PinpadSession.PinpadStatusListener {
    /**
     * Used to build each connection and, for USB, to reach the USB service and the package name
     * used in the permission broadcast.
     */
    private Context context;
    /**
     * Copy-on-write, so a callback may remove itself (as the payment tasks do) while the listeners
     * are being notified.
     */
    private List listeners = new CopyOnWriteArrayList<>();
    /**
     * When false, runTransaction adds the 9F33 and DF8126 tags itself; when true, both are left
     * out of the request.
     */
    private boolean withTerminalTags;
    /**
     * Retries used by the current payment: zeroed by startPayment and raised by onTransactionEnd,
     * up to 3.
     */
    private int retryCount;
    /**
     * Amount text from startPayment, kept so that a retry rebuilds the same request; it must parse
     * as a double.
     */
    private String amount;
    /**
     * USB makes connect use connectUsb; any other value, null included, makes it use Bluetooth.
     */
    PLPinpadConnectionType connectionType;
    /**
     * Last status read, set by connect and by readStatus.
     */
    private PinpadStatus status;
    /**
     * Created by connect on the first device that opens and answers, and null until then, so
     * connect must succeed before any other call.
     */
    private PinpadSession session;
    /**
     * Channel under the session; disconnect closes it and sets it to null.
     */
    private CardChannel connection;
    /**
     * Each runTransaction creates a new Timer here; the pinpad event handlers and
     * cancelTransaction cancel it.
     */
    private Timer timeoutTimer;
    /**
     * Passed unchanged as the key data to getEncryptedCardData in onTransactionData.
     */
    byte[] keyData = null;

    /**
     * Does not connect; connect has to be called next.
     */
    SdkHandler(Context context, PLPinpadConnectionType connectionType) {
        this.context = context;
        this.connectionType = connectionType;
    }

    /**
     * Stores the inputs so that a retry from onTransactionEnd reuses them, and resets retryCount
     * before the first run. An amount that does not parse, or a failing session call, throws to
     * the caller.
     */
    void startPayment(String amount, boolean withTerminalTags) throws IOException {
        this.amount = amount;
        this.withTerminalTags = withTerminalTags;
        this.retryCount = 0;
        runTransaction();
    }
    /**
     * Builds the TLV request for the stored amount, starts the poll and starts the EMV
     * transaction; onTransactionEnd also calls it again for a retry.
     */
    private void runTransaction() throws IOException {
        
        // Amount in minor units: "12.5" formats to "12.50" under Locale.US, and removing the
        // separators leaves "1250".
        String formattedAmount = String.format(Locale.US, "%.2f", Double.valueOf(amount)).replace(",", "").replace(".", "");
        // Pads on the left with zeros to 12 digits: for "1250" the width is 12 - 4 = 8, so the
        // format is "%08d%s" and the result is "000000001250".
        String forwardedAmount = String.format("%0" + (12 - formattedAmount.length()) + "d%s", new Object[]{0, formattedAmount});

        session.initEmv();
        List<TlvItem> tags = new ArrayList<>();

        // Amounts of 100000 or more get an extra constructed E6 tag that holds a C1 and a C0
        // value.
        if (Double.valueOf(amount) >= 100000) {
            List<TlvItem> tagList = new ArrayList<>();
            tagList.add(new TlvItem(0x00c1, "01"));
            tagList.add(new TlvItem(0x00c0, "800300456E7465722050494E3A0A0A416D6F756E743A0A4000"));
            tags.add(new TlvItem(0x00e6, TlvItem.encode(tagList)));
        }

        // Tags 9C, 9F02 (the padded amount), 5F2A and 9F1A are sent with every request.
        tags.add(new TlvItem(0x009c, "00"));
        tags.add(new TlvItem(0x9f02, forwardedAmount));
        tags.add(new TlvItem(0x5f2a, "0643"));
        tags.add(new TlvItem(0x9f1a, "0643"));
        if (!withTerminalTags) {
            tags.add(new TlvItem(0x9f33, "E008C8"));
            tags.add(new TlvItem(0xDF8126, "999999999999"));
        }
        byte[] tagList = TlvItem.encode(tags);

        // The first poll runs 25 s after scheduling and then every 25 s until it is cancelled.
        timeoutTimer = new Timer();
        // polls the device; a failed poll means the connection is gone
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    session.getStatus();
                } catch(Exception e) {
                    // Cancels only this TimerTask, so polling stops after the first failure; the
                    // Timer field is not cancelled here.
                    cancel();
                    disconnect();
                    // Every listener gets a failure result with a lost-connection message.
                    for (TransactionListener p : (List<TransactionListener>) listeners
                    ) {
                        p.onResult(false, "Потеряно соединение с устройством");
                    }

                }
            }
        }, 25000, 25000);
        // The poll is scheduled before the transaction starts: the pinpad's first event cancels
        // it, and that event may come at once (a card already in the reader).
        session.setTransactionFlags(0x180);
        session.startEmvTransaction(3, 0, tagList, 60000);
    }

    /**
     * Each element child of the root is encoded by encodeTlv in document order and the results are
     * concatenated; text and comment nodes at that level are skipped. The stream is closed in
     * every case, parse failures included.
     */
    private static byte[] parseTagList(InputStream is) throws IOException, ParserConfigurationException, SAXException {
        try {
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            org.w3c.dom.Element taglist = doc.getDocumentElement();
            org.w3c.dom.NodeList nodes = taglist.getChildNodes();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < nodes.getLength(); ++i) {
                if (nodes.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    buffer.write(encodeTlv((org.w3c.dom.Element) nodes.item(i)));
                }
            }
            return buffer.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Same as parseTagList, except for each top-level element with id E1 (any case) whose 9F06
     * child text starts with "A000000658": the text of its DF810C child is set to "0F" in the DOM
     * before encoding, so the encoded bytes carry the new value.
     */
    private static byte[] parseTagListAdjusted(InputStream is) throws IOException, ParserConfigurationException, SAXException {
        try {
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
            org.w3c.dom.Element taglist = doc.getDocumentElement();
            org.w3c.dom.NodeList nodes = taglist.getChildNodes();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < nodes.getLength(); ++i) {
                if (nodes.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    org.w3c.dom.Element el = (org.w3c.dom.Element) nodes.item(i);
                    org.w3c.dom.Node el9f06 = null;
                    org.w3c.dom.Node eldf810c = null;
                    // Only the direct children of E1 are searched; if an id appears twice, the
                    // later one is used.
                    if (el.hasAttribute("id") && el.getAttribute("id").toUpperCase().equals("E1")) {
                        org.w3c.dom.NodeList nestedNodes = el.getChildNodes();
                        for (int j = 0; j < nestedNodes.getLength(); ++j) {
                            if (nestedNodes.item(j).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                org.w3c.dom.Element nestedEl = (org.w3c.dom.Element) nestedNodes.item(j);
                                if (nestedEl.hasAttribute("id") && nestedEl.getAttribute("id").toUpperCase().equals("9F06"))
                                    el9f06 = nestedEl;
                                if (nestedEl.hasAttribute("id") && nestedEl.getAttribute("id").toUpperCase().equals("DF810C"))
                                    eldf810c = nestedEl;
                            }

                        }
                    }

                    // Both tags must exist and have a first child; an E1 without DF810C is encoded
                    // unchanged.
                    if ((el9f06 != null) && (el9f06.getFirstChild() != null) && (el9f06.getFirstChild().getNodeValue().startsWith("A000000658")) && (eldf810c != null) && (eldf810c.getFirstChild() != null)) {
                        eldf810c.getFirstChild().setNodeValue("0F");
                    }

                    buffer.write(encodeTlv((org.w3c.dom.Element) nodes.item(i)));
                }
            }
            return buffer.toByteArray();
        } finally {
            is.close();
        }
    }

    /**
     * Tries each bonded device whose whole name is "pp" plus digits in any case ("PP123" matches,
     * "pp" and "pp12x" do not) and stops at the first one that opens and answers getStatus. If
     * none does, it returns without a session.
     */
    private void connectBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        if (devices == null) {
            return;
        }
        Pattern pattern = Pattern.compile("pp\\d+", Pattern.CASE_INSENSITIVE);
        for (BluetoothDevice d : devices) {
            String name = d.getName();
            if (name != null && pattern.matcher(name).matches()) {
                // Up to two attempts per device, 500 ms apart.
                for (int i = 0; i < 2; ++i) {
                    // 2 is BluetoothDevice.DEVICE_TYPE_LE; classic, dual-mode and unknown types
                    // use the classic connection.
                    if (d.getType() == 2) {
                        connection = new BluetoothLeConnection(context, adapter, d);
                    } else {
                        connection = new BluetoothClassicConnection(context, adapter, d);
                    }
                    try {
                        connection.open();
                        PinpadSession.setLoggingEnabled(false);
                        session = new PinpadSession(connection.openInput(), connection.openOutput());
                        // The status read acts as a probe: if the device does not answer, the
                        // catch closes the channel and the next attempt starts.
                        status = session.getStatus();
                        // Listeners are attached only after the probe succeeds.
                        session.setPinpadListener(this);
                        session.setStatusListener(this);
                        return;
                    } catch (Exception ex) {
                        disconnect();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and ends the whole search.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the first USB device whose manufacturer name equals a fixed name, ignoring case, and
     * builds a session on it; a device that throws while opening is skipped and the next one is
     * tried.
     */
    private void connectUsb() {
        PinpadSession.setLoggingEnabled(false);
        UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (android.hardware.usb.UsbDevice d : usb.getDeviceList().values()) {
            String vname = d.getManufacturerName();
            if (vname != null && vname.toUpperCase().equals("DATECS")) {
                String ACTION_USB_PERMISSION = context.getPackageName() + ".USB_PERMISSION";
                // Permission is requested through a broadcast PendingIntent, and the open is tried
                // at once without waiting for the answer; if the open throws, this device is
                // skipped.
                usb.requestPermission(d, (PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0)));
                connection = new UsbConnection(context, usb, d);
                try {
                    connection.open();
                    InputStream in = connection.openInput();
                    OutputStream out = connection.openOutput();
                    session = new PinpadSession(in, out);
                    status = session.getStatus();
                    session.setPinpadListener(this);
                    session.setStatusListener(this);
                    return;
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Listeners are called in the order they were added; a listener added twice is called twice.
     */
    public void addListener(TransactionListener callback) {
        listeners.add(callback);
    }


    /**
     * Removes one occurrence; a listener that is not in the list is ignored.
     */
    public void removeListener(TransactionListener callback) {
        listeners.remove(callback);
    }

    /**
     * Answers the pinpad with tag C2 set to 01 for online or 00 otherwise, waits 1.5 s, then
     * closes EMV and resets the display. A failure in any step is ignored so that the later steps
     * still run.
     */
    void setOnlineFlag(boolean online) {
        List<TlvItem> list = new ArrayList<>();
        if (online) {
            list.add(new TlvItem(0xc2, "01"));
        } else {
            list.add(new TlvItem(0xc2, "00"));
        }
        try {
            session.continueTransaction(TlvItem.encode(list));
        } catch (Exception e) {
        }
        try {
            Thread.sleep(1500);
        } catch (Exception e) {
        }
        try {
            session.closeEmv();
        } catch (Exception e) {
        }
        try {
            session.resetDisplay();
        } catch (Exception e) {
        }
    }

    /**
     * Also has a side effect: a failed status read in readStatus closes the connection.
     */
    boolean isConnected() {
        return readStatus() != null;
    }

    /**
     * False only when the pinpad reports state 4; true for any other state, and also when the
     * status read throws.
     */
    boolean isReady() {
        try {
            if (session.getStatus().getState() == 4) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            return true;
        }
    }

    void connect() {
        if (connectionType == PLPinpadConnectionType.USB) {
            connectUsb();
        } else {
            connectBluetooth();
        }
    }

    /**
     * Null when the status read fails.
     */
    String getAppVersion() {
        try {
            return session.getStatus().getAppVersion();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Loads the terminal, AID, CAPK and FR lists, in that order, between initEmv and closeEmv. The
     * app version is read before initEmv because it selects the CAPK parser. Any failure
     * propagates, and closeEmv is then skipped.
     */
    void loadEmvConfig(byte[] taglist, byte[] taglistaid, byte[] taglistcapk, byte[] taglistfr) throws IOException, ParserConfigurationException, SAXException {
        byte[] taglistupdated;
        byte[] taglistupdatedfiltered;
        String ver = getAppVersion();
        session.initEmv();
        // The terminal list gets an E1/9F06 entry when it has none; the AID list below is parsed
        // without one.
        taglistupdated = ensureTerminalTag(taglist);
        taglistupdatedfiltered = parseTagList(new ByteArrayInputStream(taglistupdated));
        session.loadTerminalConfig(taglistupdatedfiltered);
        taglistupdatedfiltered = parseTagList(new ByteArrayInputStream(taglistaid));
        session.loadAidList(taglistupdatedfiltered);
        taglistupdated = ensureTerminalTag(taglistcapk);
        if (ver!=null && ReceiptFormatter.compareVersions(ver, "2.4.42.40")>=0)
            taglistupdated = parseTagListAdjusted(new ByteArrayInputStream(taglistupdated));
        else
            taglistupdated = parseTagList(new ByteArrayInputStream(taglistupdated));
        session.loadCapkList(taglistupdated);
            taglistfr = parseTagList(new ByteArrayInputStream(taglistfr));
            session.loadFrList(taglistfr);
        session.closeEmv();
    }

    /**
     * Returns "APP <app version> FW <firmware version>", or null when the status read fails.
     */
    String getVersionInfo() {
        try {
            PinpadStatus st = session.getStatus();
            return "APP " + st.getAppVersion() + " FW " + st.getFirmwareVersion();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Device id from the status, or null on failure.
     */
    String getSerialNumber() {
        try {
            return session.getStatus().getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stops the poll, then aborts, closes EMV and resets the display, trying each step even if the
     * one before it failed. Finally every listener gets a cancelled result.
     */
    void cancelTransaction() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        try {
            session.abortTransaction();
        } catch (Exception e) {
        }
        try {
            session.closeEmv();
        } catch (Exception e) {
        }
        try {
            session.resetDisplay();
        } catch (Exception e) {
        }
        {
            for (TransactionListener p : (List<TransactionListener>) listeners
            ) {
                p.onResult(false, "Выполнение операции отменено");
            }
        }
    }

    /**
     * Returns null when the session call fails.
     */
    byte[] decryptData(byte[] data) {
        try {
            return session.encrypt(true, 4, new byte[]{0, 0, 0, 0, 0, 0, 0, 0},
                    new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike the other status getters, this one lets the IOException reach the caller.
     */
    int getStatusCode() throws IOException {
        return session.getStatus().getState();
    }

    /**
     * Upper-case hex of the key check value, cut to six digits (three bytes): bytes 0A 1B 2C 3D
     * give "0A1B2C". Returns null on failure.
     */
    String getKeyChecksum(int id) {
        try {
            String val = toHex(session.getKeyCheckValue(id)).toUpperCase();
            if (val.length() > 6)
                val = val.substring(0, 6);
            return val;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Showing the loading text is best effort. Upload and install failures propagate, and install
     * runs only after upload returns.
     */
    void sendUpdate(byte[] fw) throws IOException {
        try {
            session.displayText(" Loading.        \n" +
                    "  Please wait...  \n" +
                    "                  ");
        } catch (Exception e) {
        }
        session.uploadFirmware(fw);

        session.installFirmware();
    }

    /**
     * Stops the poll, reads the encrypted set tags1 and the plain set tags0, and then reports one
     * onTransactionComplete. If reading either set fails, listeners get that failure and the
     * transaction is cancelled.
     */
    @Override
    public void onTransactionData(byte[] data) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
        byte[] raw;
        byte[] resp;
        // Read with getEncryptedTags; the first 4 bytes of that reply are removed before it is
        // reported.
        final int[] tags1 = new int[]{
                0x5f2a,
                0x5f34,
                0x82, 0x84, 0x95, 0x9a, 0x9c, 0x9f02,
                0x9f09, 0x9f10, 0x9f1a, 0x9f1e,
                0x9f26, 0x9f27, 0x9f33, 0x9f34, 0x9f35,
                0x9f36, 0x9f37, 0x9f41, 0x5A, 0x57
        };
        // Read in plain form; 95 and 9F34 appear in both sets.
        final int[] tags0 = new int[]{
                0xd3, 0xd4,
                0x8f, 0x95, 0x8e, 0x9f22,
                0x9f17, 0x9f08, 0x50, 0x9f06,
                0x9b, 0x9f34,
        };
        try {
            raw = session.getEncryptedTags(tags1,
                    1,
                    6,
                    3,
                    0x12345678);
            resp = session.getTags(tags0);
        } catch (Exception e) {
            // The failure is reported first: the listeners remove themselves on a result, so the
            // cancellation's own result reaches none of them.
            for (TransactionListener p : (List<TransactionListener>) listeners
            ) {
                p.onResult(false, "Не удалось получить список EMV тегов. Убедитесь, что все ключи терминала корректно загружены");
            }
            cancelTransaction();
            return;
        }


        byte[] card = null;

        String[] account = new String[0];
        // Card holder fields come from D3 through parseAccountInfo; when D3 is missing, pan, name
        // and expiry are empty.
        if (TlvItem.find(resp, 0xd3) != null)
            account = parseAccountInfo(TlvItem.find(resp, 0xd3).getString());

        String pan = account.length > 0 ? account[0] : "";
        String name = account.length > 1 ? account[1] : "";
        String expire = account.length > 2 ? account[2] : "";

        String aid = TlvItem.find(resp, 0x9f06) != null ? TlvItem.find(resp, 0x9f06).getHex() : "";
        String appName = TlvItem.find(resp, 0x50) != null ? TlvItem.find(resp, 0x50).getString() : "";
        // C2 and C3 are read from the event data, not from the tags fetched above.
        TlvItem resultTag = TlvItem.find(data, 0xc2);
        TlvItem resultCvm = TlvItem.find(data, 0xc3);

        // C2 has to be present; its first byte is reported as serviceResult.
        byte serviceResult = resultTag.getValue()[0];
        int serviceType = 0;

        // The first byte of C3 maps 1 to 2, 2 to 3 and 4 to 1; any other byte, or a missing C3,
        // leaves 0.
        if (resultCvm != null) {
            switch (resultCvm.getValue()[0]) {
                case 1:
                    serviceType = 2;
                    break;
                case 2:
                    serviceType = 3;
                    break;
                case 4:
                    serviceType = 1;
                    break;
            }
        }

        TlvItem txtag = TlvItem.find(resp, 0x9b);
        TlvItem atag = TlvItem.find(resp, 0x95);
        TlvItem cvmTag = TlvItem.find(resp, 0x9f34);

        String txc = txtag == null ? "" : txtag.getHex();
        String atc = atag == null ? "" : atag.getHex();
        String cvmResults = cvmTag == null ? "" : cvmTag.getHex();
        // Removes the first 4 bytes of the encrypted reply, so the reply must be at least 4 bytes
        // long.
        raw = Arrays.copyOfRange(raw, 4, raw.length);

        byte kr = 3;
        byte[] kr2 = null;
        try {
            // Stays null when the call fails, and the listeners then receive a null ac.
            kr2 = session.getEncryptedCardData(kr, 4, keyData, 2, null);
        } catch(Exception e) {
        }

        String cardData = "";
        try
        {
            // Hex SHA-256 of the pan without asterisks, then the expiry, then the name: pan
            // "1234****5678", expiry "2512" and an empty name hash "123456782512".
            cardData = sha256Hex(pan.replace("*", "")+expire+name);
        } catch(Exception e)
        {
        }

        String maskedCard = null;
        try {
            // Hex of readKeyInfo(3), or null on failure.
            maskedCard = toHex(session.readKeyInfo(3));
        } catch (Exception e) {
        }

        {
            // Every listener gets the same values.
            for (TransactionListener p : (List<TransactionListener>) listeners
            ) {
                p.onTransactionComplete(raw,card,kr2,appName,aid,name,pan,
                        serviceType,serviceResult,txc,atc,
                        cvmResults,cardData,maskedCard);
            }
        }

    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 64 lowercase hex
     * digits.
     */
    static String sha256Hex(String input) throws NoSuchAlgorithmException {
        MessageDigest digest;

        digest = MessageDigest.getInstance("SHA-256");
        digest.update(input.getBytes());

        return toHex(digest.digest());
    }

    /**
     * Returns exactly three strings (pan, name, expiry), each empty when not found; a null input
     * gives three empty strings.
     */
    static String[] parseAccountInfo(String info) {
        String pan="";
        String name="";
        String exp="";
        if (info != null) {
            // Looks for digits, asterisks and digits, then ^name^ and digits. (.+) is greedy, so
            // the name runs to the last ^ that is followed by digits.
            Pattern pattern = Pattern.compile(".*?(\\d+\\*+\\d+)\\^(.+)\\^(\\d+).*", Pattern.CASE_INSENSITIVE);

            Matcher matcher = pattern.matcher(info);
            if (matcher.find()) {
                pan = matcher.group(1);
                // Example: "B1234****5678^CARD/HOLDER ^2512101" gives pan "1234****5678", name
                // "CARD HOLDER" (spaces removed, then / turned into a space) and exp "2512101".
                name = matcher.group(2).replace(" ", "").replace("/", " ");
                exp = matcher.group(3);
            }

            // A name such as "/" becomes " " and is then stored as "".
            if (name.trim().isEmpty()) name = "";
        }
        return new String[]{
                pan,
                name,
                exp
        };
    }

    /**
     * Inserts an E1 block with a 9F06 value before the first </taglist>. It changes nothing when
     * the text already has a 9F06 value starting with A, or has no </taglist>. The test is on raw
     * text, so only the exact form id="9F06">A counts. Bytes are converted with the platform
     * default charset both ways.
     */
    private static byte[] ensureTerminalTag(byte[] taglist) {
        String taglistStr = new String(taglist);
        if (taglistStr.contains("id=\"9F06\">A")) return taglist;
        if (!taglistStr.contains("</taglist>")) return taglist;
        String addTag = "\n" +
                "<tag id=\"E1\">\n" +
                "<tag id=\"9F06\">A9999999999999</tag>\n" +
                "</tag>\n" +
                "</taglist>";
        return taglistStr.replaceFirst("</taglist>", addTag).getBytes();
    }
    /**
     * Builds one TLV from the element's id attribute. With more than one child node, the value is
     * the concatenated encodings of its element children, so whitespace between nested tags is
     * what makes a tag constructed. With exactly one child, that child's text is read as hex; with
     * no children, the value is empty.
     */
    private static byte[] encodeTlv(org.w3c.dom.Element el) throws IOException {

        TlvTagId tagId = new TlvTagId(el.getAttribute("id"));
        org.w3c.dom.NodeList children = el.getChildNodes();
        if (children.getLength() > 1) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            for (int i = 0; i < children.getLength(); ++i) {
                if (children.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    buffer.write(encodeTlv((org.w3c.dom.Element) children.item(i)));
                }
            }
            return new TlvItem(tagId, buffer.toByteArray()).toByteArray();
        } else if (children.getLength() == 1) {
            return new TlvItem(tagId, hexToBytes(children.item(0).getTextContent())).toByteArray();
        } else {
            return new TlvItem(tagId, new byte[0]).toByteArray();
        }
    }

    /**
     * Two characters per byte after removing spaces and upper-casing; an odd last character is
     * dropped. For "9F 02", '9' gives 9 and 'F' gives 'F' - ('A' - 10) = 15, so the first byte is
     * (9 << 4) | 15 = 0x9F and the second is 0x02. Characters that are not hex digits are not
     * rejected.
     */
    private static byte[] hexToBytes(String s) {
        s = s.replaceAll(" ", "").toUpperCase();
        byte[] ba = new byte[s.length() / 2];
        for (int i = 0, si = 0; i < ba.length; ++i, si += 2) {
            int n1 = s.charAt(si);
            if (n1 < 'A') {
                n1 -= '0';
            } else {
                n1 -= ('A' - 10);
            }
            int n2 = s.charAt(si + 1);
            if (n2 < 'A') {
                n2 -= '0';
            } else {
                n2 -= ('A' - 10);
            }
            ba[i] = (byte) ((n1 << 4) | n2);
        }
        return ba;
    }

    /**
     * Two lowercase digits per byte: adding 0x100 keeps the leading zero, so 0x0A becomes 266,
     * that is "10a", and then "0a" once the first digit is dropped.
     */
    private static String toHex(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            hexString.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
        }

        return hexString.toString();
    }

    /**
     * A second call finds connection null; the resulting exception is caught like a close failure.
     * The session field is left as it is.
     */
    void disconnect() {
        try {
            connection.close();
        } catch (Exception e) {
        }
        connection = null;
    }

    @Override
    public void onIdle() {

    }

    /**
     * Only stops the poll; listeners are not told.
     */
    @Override
    public void onCardEvent(byte[] data) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
    }

    @Override
    public void onDataReceived(byte[] data) {

    }

    /**
     * Stops the poll and closes EMV, then reports by C1: 0x0800 is success and 0x0400 a decline;
     * any other value falls through to C4.
     */
    @Override
    public void onTransactionEnd(byte[] data) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }

        try {
            session.closeEmv();
        } catch (Exception e) {
        }
        // C1 has to be present in data.
        TlvItem rx = TlvItem.find(data, 0xc1);
        if (rx.getInt() == 0x0800) {
            for (TransactionListener p : (List<TransactionListener>) listeners
            ) {
                p.onResult(true, null);
            }
        } else if (rx.getInt() == 0x0400) {
            for (TransactionListener p : (List<TransactionListener>) listeners
            ) {
                p.onResult(false, "Операция отклонена");
            }
        } else {
            rx = TlvItem.find(data, 0xc4);
            if (rx != null) {
                // The high byte of C4 picks the case: for C4 = 0x0105 it is 1, a timeout, and 2
                // means the user cancelled.
                switch (rx.getInt() >> 8) {
                    case 1:
                        for (TransactionListener p : (List<TransactionListener>) listeners
                        ) {
                            p.onResult(false, "Таймаут выполнения операции");
                        }
                        break;
                    case 2:
                        for (TransactionListener p : (List<TransactionListener>) listeners
                        ) {
                            p.onResult(false, "Выполнение операции отменено пользователем");
                        }
                        break;
                    default:
                        // Reruns runTransaction with the same amount and flags. Retries 1 and 2
                        // send onRetry and retry 3 sends onPinEntry; a failure after the third
                        // retry gives an error result.
                        if (retryCount < 3) {
                            retryCount++;
                            try {
                                for (TransactionListener p : (List<TransactionListener>) listeners
                                ) {
                                    if (retryCount == 3) p.onPinEntry();
                                    else p.onRetry();
                                }
                                try {
                                    // Waits 2 s before the new run; an interrupt reports an error,
                                    // keeps the interrupt flag and gives up.
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    for (TransactionListener p : (List<TransactionListener>) listeners
                                    ) {
                                        p.onResult(false, "Ошибка при выолнении операции");
                                    }
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                                runTransaction();
                            } catch (Exception e) {
                                for (TransactionListener p : (List<TransactionListener>) listeners
                                ) {
                                    p.onResult(false, "Ошибка при выолнении операции");
                                }
                            }
                        } else {
                            for (TransactionListener p : (List<TransactionListener>) listeners
                            ) {
                                p.onResult(false, "Ошибка при выолнении операции");
                            }
                        }
                        break;
                }
            } else {
                for (TransactionListener p : (List<TransactionListener>) listeners
                ) {
                    p.onResult(false, "Ошибка при выолнении операции");
                }
            }
        }


    }

    @Override
    public void onPinEvent(byte[] data) {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
    }

    @Override
    public void onReset() {
    }

    /**
     * Maps pinpad status codes to listener calls: 21 card removed, 9 ready (which also stops the
     * poll), 24 PIN entry, 22 processing and 28 cancelled; any other code is ignored.
     */
    @Override
    public void onStatusChanged(int statusCode, int detail, int extra) {
        switch (statusCode) {
            case 21:
                for (TransactionListener p : (List<TransactionListener>) listeners
                ) {
                    p.onCardRemoved();
                }
                break;
            case 9:
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                }
                for (TransactionListener p : (List<TransactionListener>) listeners
                ) {
                    p.onReady();
                }
                break;
            case 24:
                for (TransactionListener p : (List<TransactionListener>) listeners
                ) {
                    p.onPinEntry();
                }
                break;
            case 22:
                for (TransactionListener p : (List<TransactionListener>) listeners
                ) {
                    p.onProcessing();
                }
                break;
            case 28:
                for (TransactionListener p : (List<TransactionListener>) listeners
                ) {
                    p.onCancelled();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes status and returns the device id. On failure it disconnects and returns null, so a
     * failed check also drops the channel.
     */
    String readStatus() {
        try {
            status = session.getStatus();
            return status.getDeviceId();
        } catch (Exception e) {
            disconnect();
            return null;
        }
    }
}
