/*
 * Drives a card payment terminal through the transport object held in pos, on behalf of a
 * QPOSService caller. Most public requests first pass ensurePosReady or connectWithRetry(1), then
 * store their arguments in fields and call sendCommand3 with a BusinessMode. Those fields are the
 * state shared with the later step that reads them, as powerOnIcc fills mCryptKeyC and mCryptKeyD
 * for doPowerOnIcc. Other private steps open the link and call a helper directly: cardHandler,
 * emvDataManager, iccHandler or keyManager. Most notify methods close the link with disconnect
 * before handing a result to the listener, and log an error when no listener is set.
 */
package com.gardazo.xpos;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class MPOSService extends QPOSService {

    /**
     * Static and volatile, so one cancel flag is seen by every instance and every thread;
     * resetState clears it.
     */
    private static volatile boolean cancelTradeFlag = false;
    private static QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
    /**
     * Written only through setSet1620Executed.
     */
    private boolean cancelPending;
    protected DeviceCommandHandler cardHandler;
    private EmvDataManager emvDataManager;
    private boolean btDisconnecting;
    private String deviceName;
    private IccHandler iccHandler;
    private List<BluetoothDevice> bluetoothDevices;
    private String cryptoKeyData;
    private String commandData;
    private Context appContext;
    private SaveCustomParam saveCustomParam;
    private String secondaryData;
    private GetMifareCard getMifareCard;
    private PosSession posSession;
    private String responseText;
    private String rootCert;
    private String serverCert;
    private String serverKeyCert;
    private String requestText;
    private String pendingDisplayData;
    private String statusText;
    private int sleepTime;
    private SecureChannelMode secureChannelMode;
    protected boolean businessReady;
    private String customDisplayString;
    private int connectionState;
    private String keyEntryData;
    private String tlvData;
    protected boolean connectFlag;
    private QPOSService.MacKeyType macKeyType;
    private QPOSService.DataKeyType dataKeyType;
    private QPOSService.MacDataInputType macDataInputType;
    private QPOSService.DataInputType dataInputType;
    private String displayMessage;
    private PosControl mPosControl;
    private BleScanner bluetoothManager;
    private QPOSService.CHECKVALUE_KEYTYPE checkValueKeyType;
    protected KeyManager keyManager;
    /**
     * Shared timeout for queued commands, starting at 5. displayQRCode, getKeyCheckValue and
     * setD20SleepTime overwrite it, and doEmvDisplay reads it, so a value set by one request stays
     * for the next.
     */
    private int commandTimeout = 5;
    private String cachedValue = "";
    /**
     * Emptied on each buildTlvString call.
     */
    private String tlvCache = "";
    private String appDataTemp = "";
    private DeviceStateReceiver stateReceiver = null;
    private boolean bleScanning = false;
    private String defaultCode = "00";
    private boolean busy = false;
    private boolean quickEmv = false;
    private String pinBlock = "";
    private String blockAddr = "";
    private int lastStatus = 0;
    private SessionHandler sessionHandler = null;
    private int timeoutMs = 200;
    private int asciiLength = 0;
    private String amountValue = "";
    private int bitCount = 0;
    private int checkValueMode;
    /**
     * Transport to the terminal. The connectBluetoothDevice overloads return false at once while
     * it is null.
     */
    public Vpos pos;
    private String randomString;
    private String extraAmountString;
    private String tradeTime;
    /**
     * Holds the keyID passed to doTrade_QF.
     */
    private int amountIconIndex;
    private String cardSerial;
    private String cachedTradeInfo;
    private int timeOut;
    private boolean forceUpdate;
    private int keyIndex;
    private String deviceAddress;
    private boolean readingCard;
    private String qrCodeData;
    private String qrCodeTitle;
    private int retryCount;
    /**
     * mCryptKeyC and mCryptKeyD carry the card slot and APDU hex from powerOnIcc to doPowerOnIcc.
     */
    private String mCryptKeyC;
    private String mCryptKeyD;
    /**
     * The five cardOp fields are the whole payload that doSendCardData hands to cardHandler, so
     * they must be filled before that step runs.
     */
    private String cardOpSector;
    private String cardOpBlock;
    private String cardOpKeyType;
    private String cardOpKey;
    private String cardOpData;
    private boolean forceReconnect;
    private QPOSService.KeyCryptMode keyCryptMode;
    private QPOSService.KeyUsage keyUsage;
    private boolean encryptFlag;
    private boolean macFlag;

    private void queryCardStatus() {
        // A single connection attempt; on failure the method returns with no callback.
        if (!connectWithRetry(1)) {
            return;
        }
        cardHandler.queryStatus(pos);
    }

    private void doEmvRequest(int timeout) {
        if (!connectWithRetry(1)) {
            return;
        }
        // The request payload is rebuilt by buildRequestData on each call rather than cached.
        emvDataManager.requestData(pos, buildRequestData(), timeout);
    }

    /**
     * Unlike most notify methods here, this one leaves the link open before calling the listener.
     */
    protected void notifyWriteBusinessCardResult(boolean success) {
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onWriteBusinessCardResult(success);
        } else {
            Tip.e("onWriteBusinessCardResult; listener is null");
        }
    }

    void setSet1620Executed(boolean executing) {
        Tip.d("set1620ExcuStu   " + executing);
        // The flag is logged and stored in cancelPending.
        cancelPending = executing;
    }

    protected void setBusinessReady(boolean businessReady) {
        this.businessReady = businessReady;
    }

    protected void notifyWriteMifareULData(String data) {
        // Disconnecting first means the link is already closed when the listener runs.
        disconnect("writeMifareULData");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.writeMifareULData(data);
        } else {
            Tip.e("writeMifareULData; listener is null");
        }
    }

    @Override
    public boolean connectBluetoothDevice(boolean useAudioAdapter, int timeoutMs, String address) {
        // With no transport object, the method returns false without attempting a connection.
        if (pos == null) {
            return false;
        }
        // The state is reset before the connection attempt, so nothing from an earlier session
        // carries into it.
        resetPosState();
        return connectBluetooth(useAudioAdapter, timeoutMs, address);
    }

    @Override
    public void displayQRCode(String qrCodeData, String qrCodeTitle, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        this.qrCodeData = qrCodeData;
        this.qrCodeTitle = qrCodeTitle;
        // The timeout goes into the shared commandTimeout, so it also applies to later commands
        // that read that field.
        this.commandTimeout = timeout;
        sendCommand3(BusinessMode.BusinessMode_DISPLAY_QR_CODE);
    }

    public void doTradeLogOperation(QPOSService.DoTransactionType type, String data) {
        if (!connectWithRetry(1)) {
            return;
        }
        cardHandler.tradeLogOperation(pos, type, data);
    }

    @Override
    public void doTrade_QF(int keyID, String time, String amount, QPOSService.TransactionType transactionType, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        // The arguments land in fields with other names: time goes to randomString, amount to
        // tradeTime and keyID to amountIconIndex.
        Tip.d("randomString: " + time);
        timeOut = timeout;
        randomString = time;
        tradeTime = amount;
        amountIconIndex = keyID;
        // The transaction type becomes one code byte, then two hex characters; a code byte of 1
        // becomes "01".
        extraAmountString = Util.byteArray2Hex(new byte[]{transactionTypeCode(transactionType)});
        sendCommand3(BusinessMode.BusinessMode_DO_TRADE_QF);
    }

    public void getPin(String value) {
        if (!ensurePosReady()) {
            return;
        }
        // The value is stored before it is checked, so after a rejection cardSerial still holds
        // the rejected string.
        cardSerial = value;
        // Null or empty passes and the command is sent. A length of 24 is accepted, and 25 raises
        // INPUT_OUT_OF_RANGE without sending.
        if (value != null && !"".equals(value) && cardSerial.length() > 24) {
            onError(QPOSService.Error.INPUT_OUT_OF_RANGE);
            return;
        }
        sendCommand3(BusinessMode.BusinessMode_GET_PIN);
    }

    @Override
    public boolean isCardExist(int timeout, String message) {
        // A failed connection also returns false, the same result as a card that is absent.
        if (!connectWithRetry(1)) {
            return false;
        }
        return cardHandler.isCardExist(pos, timeout, message);
    }

    /**
     * All four fields are static, so the reset reaches every instance and the shared Vpos and
     * CardDevice state, not only this object.
     */
    protected void resetState() {
        cancelTradeFlag = false;
        Vpos.interrupted = false;
        CardDevice.idle = true;
        CardDevice.activeDevice = null;
    }

    @Override
    public void powerOnIcc(String cardSlot, String apduHex) {
        if (!ensurePosReady()) {
            return;
        }
        mCryptKeyC = cardSlot;
        mCryptKeyD = apduHex;
        sendCommand3(BusinessMode.BusinessMode_POWER_ON_ICC);
    }

    @Override
    public void updateDataWithKey(int keyID, String keyData, String sign, String cmd, QPOSService.MacKeyType macKeyType,
            QPOSService.DataKeyType dataKeyType, QPOSService.MacDataInputType dataInputType, QPOSService.DataInputType inputType) {
        // Fills the longer overload with useKSN true, AES, AES_CMAC and bonusFlag true. keyData
        // moves into the expDate slot, sign into randomPadding and cmd into cryptPacket, so cmd is
        // bound by that overload's 16-character limit.
        updateDataWithKey(true, QPOSService.KeyCryptMode.AES, QPOSService.KeyUsage.AES_CMAC, true, keyData, keyID, sign, cmd,
                macKeyType, dataKeyType, dataInputType, inputType);
    }

    @Override
    public int updatePosFirmware(byte[] firmware, String address) {
        // Returns -1 when the terminal is not ready or the connection fails; every path that
        // reaches an upgrade returns 0.
        if (!ensurePosReady()) {
            return -1;
        }
        if (!connectWithRetry(1)) {
            return -1;
        }
        // The firmware is handed to the transport before any device check, so it is already loaded
        // on every later path.
        this.pos.setUpgradeData(firmware);
        if (address != null && !"".equals(address)) {
            this.deviceAddress = address;
        }
        // While the link is disconnecting, the device query is skipped and the upgrade starts
        // directly.
        if (!btDisconnecting) {
            PosCommand command = new PosCommand(17, 48, 2);
            this.pos.sendCommand(command);
            // Waits for the reply to the device information query that was just sent.
            PosResponse response = this.pos.receiveResponse(2);
            if (response != null) {
                // If the reply fails the result check, the upgrade starts only on UartService or
                // VPosServiceUart transports, and 0 is returned either way.
                if (!checkCommandResult(response)) {
                    Vpos pos = this.pos;
                    if (pos instanceof UartService || pos instanceof VPosServiceUart) {
                        Tip.d("BusinessMode_UPGRADE_CPU  VPosUart");
                        sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU);
                    }
                    return 0;
                }
                // The response is a sequence of length-prefixed fields; skip the first four,
                // then read the charging flag and the work status.
                byte firstLength = response.getByte(0);
                // With field lengths 3, 2, 4 and 5, byte 0 holds 3, the second length sits at 4,
                // the third at 3+2+2=7, the fourth at 7+1+4=12 and the charging length at
                // 12+1+5=18, with its data from 19.
                int thirdFieldPos = firstLength + 2 + response.getByte(firstLength + 1);
                int fourthFieldPos = thirdFieldPos + 1 + response.getByte(thirdFieldPos);
                int chargeFieldPos = fourthFieldPos + 1 + response.getByte(fourthFieldPos);
                int chargeDataPos = chargeFieldPos + 1;
                byte chargeLength = response.getByte(chargeFieldPos);
                // Only a charging field whose hex is exactly "00" counts as not charging; any
                // other content sets isCharging to "true".
                boolean equals = "00".equals(Util.byteArray2Hex(response.getBytes(chargeDataPos, chargeLength)));
                String defaultFlag = "false";
                String isCharging;
                if (equals) {
                    isCharging = "false";
                } else {
                    isCharging = "true";
                }
                // The status field follows straight after the charging data and is tested the same
                // way: anything but "00" means transacting.
                int statusFieldPos = chargeDataPos + chargeLength;
                String isTransacting = !"00".equals(Util.byteArray2Hex(response.getBytes(statusFieldPos + 1,
                        response.getByte(statusFieldPos)))) ? "true" : defaultFlag;
                // The query link is closed before the upgrade command is queued.
                disconnect("get qpos info==");
                // When the device is idle, only the two UART transports start the upgrade and any
                // other transport returns -1. When it is charging or transacting, the upgrade
                // starts on any transport.
                if (!isCharging.equals("true") && !isTransacting.equals("true")) {
                    Vpos pos = this.pos;
                    if (pos instanceof UartService) {
                        Tip.d("BusinessMode_UPGRADE_CPU  VPosUart");
                        sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU);
                    } else {
                        if (!(pos instanceof VPosServiceUart)) {
                            return -1;
                        }
                        Tip.d("BusinessMode_UPGRADE_CPU  VPosServiceUart");
                        sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU);
                    }
                } else {
                    Tip.d("<<<<<<<<<<<< start: is charging " + isCharging);
                    sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU);
                    Tip.i("begin updating===");
                }
            } else {
                // With no reply at all, the upgrade starts without checking charging or status.
                Tip.i("uc==0 begin updating===");
                sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU);
            }
        } else {
            Tip.d("upgrade sp BusinessMode_UPGRADE_CPU");
            sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU);
        }
        return 0;
    }

    private void doPowerOnIcc() {
        if (!connectWithRetry(1)) {
            return;
        }
        // Uses the slot and APDU that powerOnIcc stored, so calling it without that step sends
        // whatever values the fields hold.
        iccHandler.powerOn(pos, mCryptKeyC, mCryptKeyD);
    }

    private void doEmvDisplay() {
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataManager.requestDisplay(pos, buildRequestData(), commandTimeout);
    }

    private void doSendCardData(String data) {
        if (!connectWithRetry(1)) {
            return;
        }
        // The payload comes from the cardOp fields, not from the argument.
        cardHandler.sendCardData(pos, cardOpSector, cardOpBlock, cardOpKeyType, cardOpKey, cardOpData);
    }

    private void doEmvSendText(int timeout) {
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataManager.sendText(pos, pendingDisplayData, timeout);
    }

    private void runOperationAsync(int operation) {
        // prepareOperation runs on the calling thread before the task is queued, and runOperation
        // then runs on the shared TaskExecutor, so work set up in the first step is done before
        // the second begins.
        prepareOperation(operation);
        com.gardazo.xpos.utils.TaskExecutor.getInstance().execute(new Thread() {
            @Override
            public void run() {
                MPOSService.this.runOperation(operation);
            }
        });
    }

    protected void notifyWriteGasCardResult(boolean success) {
        disconnect("onWriteGasCardResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onWriteGasCardResult(success);
        } else {
            Tip.e("onWriteGasCardResult; listener is null");
        }
    }

    protected void showDialog(String data) {
        // Builds a fixed "Title" dialog from appContext; Android requires a context that can show
        // windows and a call on the main thread.
        new AlertDialog.Builder(appContext).setTitle("Title").setMessage(data).setPositiveButton("OK", null).show();
    }

    protected void notifyTransferMifareData(String data) {
        disconnect("transferMifareData");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.transferMifareData(data);
        } else {
            Tip.e("transferMifareData; listener is null");
        }
    }

    @Override
    protected void releaseResources() {
        // Passes release on to the BLE scanner, so bluetoothManager must be set before this is
        // called.
        bluetoothManager.release();
    }

    protected void notifyDeviceTestResult(boolean isSupported) {
        disconnect("onGetDeviceTestResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onGetDeviceTestResult(isSupported);
        } else {
            Tip.e("onGetDeviceTestResult; listener is null");
        }
    }

    @Override
    public void getKeyCheckValue(int keyIndex, QPOSService.CHECKVALUE_KEYTYPE keyType, int timeout, int mode) {
        if (!ensurePosReady()) {
            return;
        }
        // Stores all four parameters for the queued check-value command; the timeout also replaces
        // the shared commandTimeout.
        this.commandTimeout = timeout;
        this.keyIndex = keyIndex;
        this.checkValueKeyType = keyType;
        this.checkValueMode = mode;
        sendCommand3(BusinessMode.BusinessMode_GET_CHECKVALUE_KEYTYPE);
    }

    protected void notifyQposIdResult(Hashtable<String, String> posIdTable) {
        disconnect("onQposIdResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onQposIdResult(posIdTable);
        } else {
            Tip.e("onQposIdResult; listener is null");
        }
    }

    public void loadCertificates(String rootCert, String serverCert, String serverKeyCert) {
        if (!ensurePosReady()) {
            return;
        }
        // All three certificates must be non-empty, or INPUT_INVALID_FORMAT is raised and nothing
        // is stored. A null argument throws when its length is read.
        if (rootCert.length() != 0 && serverCert.length() != 0 && serverKeyCert.length() != 0) {
            this.rootCert = rootCert;
            this.serverCert = serverCert;
            this.serverKeyCert = serverKeyCert;
            sendCommand3(BusinessMode.BusinessMode_STORE_SERVER_CERTIFICATES);
            return;
        }
        onError(QPOSService.Error.INPUT_INVALID_FORMAT);
    }

    @Override
    public void updateDataWithKey(boolean useKSN, QPOSService.KeyCryptMode keyCryptMode, QPOSService.KeyUsage keyUsage,
            boolean bonusFlag, String expDate, int keyID, String randomPadding, String cryptPacket,
            QPOSService.MacKeyType macKeyType, QPOSService.DataKeyType dataKeyType,
            QPOSService.MacDataInputType macDataInputType, QPOSService.DataInputType dataInputType) {
        // Connects before the readiness check, the reverse of most methods here. Either failure
        // returns without a callback.
        if (connectWithRetry(1) && ensurePosReady()) {
            // keyID must be 0 to 9 inclusive; cryptPacket may hold up to 16 characters, so 17
            // raises INPUT_INVALID_FORMAT.
            if (keyID >= 0 && keyID <= 9) {
                Log.w("sign.length()", "mac.len=" + cryptPacket.length());
                if (cryptPacket.length() > 16) {
                    onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                    return;
                }
                // The names change on storage: useKSN goes to encryptFlag, bonusFlag to macFlag,
                // expDate to cryptoKeyData, cryptPacket to commandData and randomPadding to
                // secondaryData.
                this.keyCryptMode = keyCryptMode;
                this.encryptFlag = useKSN;
                this.keyUsage = keyUsage;
                this.macFlag = bonusFlag;
                this.cryptoKeyData = expDate;
                this.commandData = cryptPacket;
                this.secondaryData = randomPadding;
                this.keyIndex = keyID;
                this.macKeyType = macKeyType;
                this.dataKeyType = dataKeyType;
                this.macDataInputType = macDataInputType;
                this.dataInputType = dataInputType;
                sendCommand3(BusinessMode.BusinessMode_UPDATE_DATA_WITH_KEY);
                return;
            }
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        }
    }

    public void updateEmvConfig(InputStream stream) {
        if (!connectWithRetry(1)) {
            return;
        }
        ArrayList list;
        try {
            // A read failure is reported as "File parsing error" and stops the update before the
            // device is queried.
            list = com.gardazo.xpos.bean.emvCofig.EmvConfigParser.parse(stream);
            Tip.d("peizhi=====" + list);
        } catch (IOException e) {
            notifyEmvConfigUpdated(false, "File parsing error");
            return;
        }
        // A null or empty parse result falls through to the "Empty file" report.
        if (list != null && list.size() >= 1) {
            try {
                int platform = cardHandler.getPlatform(pos);
                Tip.d("judgePlatform1: " + String.valueOf(platform));
                Tip.d("judgePlatform2: " + String.valueOf(com.gardazo.xpos.bean.emvCofig.EmvConfigParser.platform));
                // The device's platform must equal the static EmvConfigParser.platform. A
                // mismatch, or any exception from the query or the save, is reported with its
                // message and the AID/RID write is skipped.
                if (platform != com.gardazo.xpos.bean.emvCofig.EmvConfigParser.platform) {
                    throw new Exception("XML does not match device version");
                }
                // Custom parameters are saved on the current thread before the AID/RID writer
                // starts.
                saveCustomParam.save(pos, list, platform);
            } catch (Exception e) {
                notifyEmvConfigUpdated(false, e.getMessage());
                Tip.d(e.toString());
                return;
            }
            EmvAidRidWriter writer = new EmvAidRidWriter(list);
            // The writer runs on its own new thread and this method returns at once, so no success
            // report is sent from here.
            new Thread(writer).start();
            return;
        }
        notifyEmvConfigUpdated(false, "Empty file");
    }

    @Override
    public void updateWorkKey(String workKey, String checkValue) {
        String paddedCheckValue;
        // a 6-digit check value is padded to 16 digits
        String macCheckValue = paddedCheckValue = checkValue.length() == 6 ? checkValue + "0000000000" : checkValue;
        // The work key and the padded check value fill both key slots, and the last two arguments
        // are empty.
        updateWorkKey(workKey, paddedCheckValue, workKey, macCheckValue, "", "");
    }

    private void setD20SleepTime(int sleepTime) {
        if (!ensurePosReady()) {
            return;
        }
        // The sleep value travels in commandTimeout, while applySleepTime uses the sleepTime
        // field.
        this.commandTimeout = sleepTime;
        sendCommand3(BusinessMode.BusinessMode_SET_D20_SLEEPTIME);
    }

    private boolean writePcbId(String pcbId) {
        boolean ready = ensurePosReady();
        int index = 0;
        if (!ready) {
            return false;
        }
        if (!connectWithRetry(1)) {
            return false;
        }
        // An id longer than 48 characters returns false without writing or disconnecting.
        if (pcbId.length() > 48) {
            return false;
        }
        // left-pad the id with zeros to 48 characters
        if (pcbId.length() < 48) {
            String zeros = "";
            // "ABC" gets 45 zeros, giving 48 characters.
            for (; index < 48 - pcbId.length(); index++) {
                zeros = zeros + "0";
            }
            pcbId = zeros + pcbId;
        }
        boolean result = keyManager.setPcbId(pos, pcbId);
        // Disconnects after the write whatever its result; keyManager's result is returned.
        disconnect("setPCBId");
        return result;
    }

    private void applySleepTime(int sleepTime) {
        if (!ensurePosReady()) {
            return;
        }
        // Stored in sleepTime for the queued SET_SLEEP_TIME command.
        this.sleepTime = sleepTime;
        sendCommand3(BusinessMode.BusinessMode_SET_SLEEP_TIME);
    }

    /**
     * Removes duplicate entries and joins the remaining tag/value strings into one TLV string.
     * Each entry starts with a 4-character tag, followed by the hex value.
     */
    private String buildTlvString(ArrayList<String> list) {
        if (list == null) {
            // A null list is treated as empty, so the result is "".
            list = new ArrayList<>();
        }
        // Removes later copies of each entry, keeping the first and the order. The inner loop runs
        // from the end so a removal never shifts an index still to be checked. The caller's list
        // is changed in place.
        for (int i = 0; i < list.size(); i++) {
            for (int j = list.size() - 1; j > i; j--) {
                if (list.get(i).equals(list.get(j))) {
                    list.remove(j);
                }
            }
        }
        String result = "";
        this.tlvCache = "";
        if (list.size() > 0) {
            int size = list.size();
            Tip.d("a=======" + size);
            String[] lengths = new String[size];
            for (int i = 0; i < size; i++) {
                // An entry shorter than 4 characters throws here.
                String tag = list.get(i).substring(0, 4);
                String value = list.get(i).substring(4, list.get(i).length());
                // An odd-length value gets a leading zero: "ABC" becomes "0ABC", two bytes.
                if (value.length() % 2 == 1) {
                    value = "0" + value;
                }
                // The length is the value's byte count in lowercase hex, with no padding yet.
                lengths[i] = Integer.toHexString(value.length() / 2);
                // Only DF02 of 128 bytes or more gets a prefixed length: 200 bytes gives "c8" then
                // "81c8", 300 gives "12c" then "82012c", and 4096 gives "821000". Other tags keep
                // plain hex, so 300 bytes there gives "012c".
                if (tag.equals("DF02") && Integer.parseInt(lengths[i], 16) >= 128) {
                    if (lengths[i].length() == 2) {
                        lengths[i] = "81" + lengths[i];
                    } else if (lengths[i].length() == 3) {
                        lengths[i] = "820" + lengths[i];
                    } else if (lengths[i].length() == 4) {
                        lengths[i] = "82" + lengths[i];
                    }
                }
                // Pads to whole bytes: 10 bytes gives "a", then "0a".
                if (lengths[i].length() % 2 == 1) {
                    lengths[i] = "0" + lengths[i];
                }
                result = result + tag + lengths[i] + value;
            }
        }
        return result;
    }

    private boolean isSupportedMacAddress(String address) {
        // A case-sensitive prefix match, so the same address written in lower case is rejected.
        return address.startsWith("00:15:83:") || address.startsWith("00:13:8A:");
    }

    private void doEmvResult(int timeout) {
        if (!connectWithRetry(1)) {
            return;
        }
        // Same pattern as doEmvRequest, but it asks the EMV manager for the result.
        emvDataManager.requestResult(pos, buildRequestData(), timeout);
    }

    protected void notifyUpdateEmvResult(boolean success) {
        // Like most notify methods, it closes the link before the listener runs.
        disconnect("onReturnUpdateEMVResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnUpdateEMVResult(success);
        } else {
            Tip.e("onReturnUpdateEMVResult; listener is null");
        }
    }

    protected void notifyBuzzerResult(boolean success) {
        disconnect("onSetBuzzerResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onSetBuzzerResult(success);
        } else {
            Tip.e("onSetBuzzerResult; listener is null");
        }
    }

    protected void notifyConnectedShutDownTime(String time) {
        disconnect("onReturnGetConnectedShutDownTimeResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnGetConnectedShutDownTimeResult(time);
        } else {
            Tip.e("onReturnGetConnectedShutDownTimeResult; listener is null");
        }
    }

    protected void notifyBuzzerTimeResult(boolean success) {
        disconnect("onSetBuzzerTimeResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onSetBuzzerTimeResult(success);
        } else {
            Tip.e("onSetBuzzerTimeResult; listener is null");
        }
    }

    protected void notifyCustomLogoResult(boolean success) {
        disconnect("onSetCustomLogoDisplay");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onSetCustomLogoDisplay(success);
        } else {
            Tip.e("onSetCustomLogoDisplay; listener is null");
        }
    }

    protected void notifyManagementKeyResult(boolean success) {
        disconnect("onSetManagementKey");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onSetManagementKey(success);
        } else {
            Tip.e("onSetManagementKey; listener is null");
        }
    }

    protected void checkResultCode(int code) {
        // Only code zero triggers handleSuccess; any other code is ignored here.
        if (code == 0) {
            handleSuccess();
        }
    }

    protected void notifyPinInputResult(int result) {
        // Leaves the link open, since PIN entry results may come before the session ends.
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnGetPinInputResult(result);
        } else {
            Tip.e("onReturnGetPinInputResult; listener is null");
        }
    }

    protected void notifyWriteMifareCardResult(boolean success) {
        disconnect("onWriteMifareCardResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onWriteMifareCardResult(success);
        } else {
            Tip.e("onWriteMifareCardResult; listener is null");
        }
    }

    @Override
    public boolean connectBluetoothDevice(boolean useAudioAdapter, int timeoutMs, int characterType, String address) {
        if (pos == null) {
            return false;
        }
        resetPosState();
        // Unlike the three-argument overload, it also sets forceReconnect and the transport's
        // character type before connecting.
        forceReconnect = true;
        pos.setCharacterType(characterType);
        return connectBluetooth(useAudioAdapter, timeoutMs, address);
    }

    @Override
    public void doCheckCard() {
        // The no-argument form uses a timeout of 60.
        doCheckCard(60);
    }

    protected void notifyCbcMacResult(String mac) {
        // Leaves the link open before calling the listener.
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onCbcMacResult(mac);
        } else {
            Tip.e("onCbcMacResult; listener is null");
        }
    }

    protected void notifyEmvIccExceptionData(String data) {
        disconnect("onEmvICCExceptionData");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onEmvICCExceptionData(data);
        } else {
            Tip.e("onEmvICCExceptionData; listener is null");
        }
    }

    protected void notifyBuzzerStatus(String status) {
        disconnect("onGetBuzzerStatusResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onGetBuzzerStatusResult(status);
        } else {
            Tip.e("onGetBuzzerStatusResult; listener is null");
        }
    }

    public void pinKey_TDES_ALL(int keyID, String pin, String cardNo, int timeout) {
        // Turns the PIN into a PIN block, renders it as hex and combines it with the card number
        // through Util.pinXorPan, then passes the hex block to the three-argument overload.
        pinKey_TDES_ALL(keyID, Util.pinXorPan(Util.byteArray2Hex(Util.pin2PinBlock(pin)), cardNo), timeout);
    }

    protected void notifyShutDownTime(String time) {
        disconnect("onGetShutDownTime");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onGetShutDownTime(time);
        } else {
            Tip.e("onGetShutDownTime; listener is null");
        }
    }

    public String sendApdu(String apdu, int isContact) {
        // A null or empty APDU raises INPUT_INVALID_FORMAT and returns null, so callers must tell
        // that null apart from a device reply.
        if (apdu != null && !"".equals(apdu)) {
            Tip.i("sendApdu  -----1");
            return sendApdu2(apdu, isContact);
        }
        onError(QPOSService.Error.INPUT_INVALID_FORMAT);
        return null;
    }

    protected void notifyLedOperationResult(boolean success) {
        disconnect("onReturnOperateLEDByTypeResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnOperateLEDByTypeResult(success);
        } else {
            Tip.e("onReturnOperateLEDByTypeResult; listener is null");
        }
    }

    protected void notifyBuzzerPlayResult(boolean success) {
        disconnect("onReturnPlayBuzzerByTypeResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnPlayBuzzerByTypeResult(success);
        } else {
            Tip.e("onReturnPlayBuzzerByTypeResult; listener is null");
        }
    }

    protected void notifySleepTimeResult(boolean success) {
        disconnect("onReturnSetSleepTimeResult");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onReturnSetSleepTimeResult(success);
        } else {
            Tip.e("onReturnSetSleepTimeResult; listener is null");
        }
    }

    protected void notifyRequestUpdateKey(String data) {
        disconnect("onRequestUpdateKey");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onRequestUpdateKey(data);
        } else {
            Tip.e("onRequestUpdateKey; listener is null");
        }
    }

    private boolean writePosRsaPriKey(String data) {
        // Unlike writePcbId, this runs no ensurePosReady check; it only connects.
        boolean connected = connectWithRetry(1);
        int index = 0;
        if (!connected) {
            return false;
        }
        // right-pad the key data with zeros to 528 characters
        if (data.length() < 528) {
            int length = data.length();
            for (; index < 528 - length; index++) {
                data = data + "0";
            }
        }
        boolean result = keyManager.setRsaPrivateKey(pos, data);
        // Disconnects after the write and returns keyManager's result.
        disconnect("setPosRSAPriKey");
        return result;
    }
}
