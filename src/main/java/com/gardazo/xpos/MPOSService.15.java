/*
 * Drives a card-payment terminal from Android: it opens the link (UART, audio, Bluetooth, BLE or
 * USB), checks and stores request parameters, and queues business-mode commands through
 * sendCommand3. Most public calls first pass isReadyForCommand, then put parameters in fields, or
 * in the command data via setCommandData, for the business-mode handler to read. Results come back
 * through the notify* methods, and most of them close the link before calling the listener. Reset
 * and cancel share the static disconnectState and the instance resetState. The pos link object is
 * shared by every command and must be set up by setPosMode before any command is sent.
 */
package com.gardazo.xpos;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import com.gardazo.xpos.utils.AESUtil;
import java.io.File;
import java.io.FileReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class MPOSService extends QPOSService {
    /**
     * Static and volatile, so it is shared by every instance and seen across threads; reset and
     * cancel set it back to UNKNOW before they start.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;

    private Context appContext;
    public Vpos pos;
    protected ResetState resetState;
    protected TransactionHandler transactionHandler;
    private String amount;
    private String cashbackAmount;
    private String amountExtra;
    private int timeoutSeconds;
    private String randomString;
    private String extraAmountString;
    private String qfResponse;
    private int tradeMode;
    private String tradeTime;
    private int amountIconIndex;
    private boolean supportCashBack;
    private int keyIndex;
    private String cachedText;
    private AmountChecker amountChecker;
    private String cashbackAmountHex;
    private String cachedValue;
    private boolean directMode;
    protected boolean busy2;
    private String cvmKeyList;
    private String tradeType;
    private String cryptKeyC;
    private String commandData;
    private boolean autoReconnect2;
    /**
     * Retry or wait count for the next command; it starts at 5 and the needConnect overloads and
     * setLedColor2 overwrite it per call.
     */
    private int maxRetries = 5;
    private String authData;
    private String batteryLevel;
    private int retryCount2;
    private String aesKey;
    private String dataLength;
    private String keyIndexHex;
    private String cachedString = "";
    private int retryCount;
    private long modulus;
    private long randomExponent;
    private long blindedValue;
    private String posId;
    private String randomHex;
    private boolean safeModeResult;
    private String cardDataIn;
    private String serviceTag;
    private macType macMode;
    private String bootloaderVersion = "";
    private EmvDataManager emvDataManager;
    private String appDataTemp = "";
    protected LedHandler emvHandler;
    private boolean connectedFlag2;
    private boolean waitingForResult;
    private HeadsetPlugReceiver audioReceiver = null;
    private String cardSerial;
    private String deviceName;
    private boolean bleScanning = false;
    private String defaultCode = "00";
    private String commandType;
    private int retryCount4;
    private String pinLength;
    private boolean downloadingFlag;
    private boolean bluetoothOn = false;
    private boolean btDisconnecting;
    private int pollCount;
    private QPOSService.EMVDataOperation emvDataOperation;
    private String pinBlock = "";
    private String blockAddr = "";
    private int lastStatus = 0;
    private BleScanner bluetoothManager = null;
    private String amountValue = "";
    private String emvKeyIndex;
    private VPosBluetoothBLE bleDevice;
    private int retryCount3;
    private List<BluetoothDevice> bluetoothDevices;
    private String emvConfigData2;
    private String apduCommand;
    private boolean connectedFlag;
    private boolean cardInfoReturned = false;
    private boolean quickEmv = false;

    // Key agreement with the device: a random exponent bounded by a device-supplied value
    private boolean buildSafeMode() {
        // Reads the terminal id with 5 as its argument; a null or empty result skips the whole
        // exchange, so the method returns the false set just below.
        Hashtable<String, Object> posIdData = syncGetQposId(5);
        Tip.i("start build safe mode");
        // Cleared first so that a skipped exchange or an early return never reports an earlier
        // success.
        safeModeResult = false;
        if (posIdData != null && posIdData.size() > 0) {
            posId = (String) posIdData.get("posId");
            randomHex = AESUtil.generateRandom();
            modulus = 23232323L;
            PosCommand posCommand = new PosCommand(65, 30, 10, Util.HexStringToByteArray("03"));
            pos.sendCommand(posCommand);
            PosResponse posResponse = pos.receiveResponse(maxRetries);
            // The first response byte gives the field length, and the bytes after it are read as a
            // hex number that bounds the random exponent.
            String bound = Util.byteArray2Hex(posResponse.getBytes(1, posResponse.getByte(0)));
            // nextInt returns a value from 0 up to bound minus one, so a bound of "64" (100) gives
            // 0 to 99; a bound that parses to zero or less makes nextInt throw.
            long exponent = new SecureRandom().nextInt(Integer.parseInt(bound, 16));
            randomExponent = exponent;
            // A zero exponent is raised to 1, so the exponent is always at least 1.
            if (exponent == 0L) {
                randomExponent = exponent + 1L;
            }
            // Base 5, the random exponent and the fixed modulus go to AESUtil.largeMOD;
            // exchangeSafeModeKeys runs after this and reads these fields.
            blindedValue = (long) AESUtil.largeMOD(5L, randomExponent, modulus);
            if (!isReadyForCommand()) {
                return false;
            }
            // The exchange runs on its own thread, but join blocks the caller until it ends, so
            // the result field is set before it is returned.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    safeModeResult = exchangeSafeModeKeys();
                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports failure, whether or not
                // the exchange had finished.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return safeModeResult;
    }

    protected void notifySleepModeTime(boolean value) {
        disconnect("onSetSleepModeTime");
        if (listener != null) {
            listener.onSetSleepModeTime(value);
        } else {
            Tip.e("onSetSleepModeTime; listener is null");
        }
    }

    protected void notifyQposInfoResult(Hashtable<String, String> posInfoData) {
        disconnect("onQposInfoResult");
        if (listener != null) {
            listener.onQposInfoResult(posInfoData);
        } else {
            Tip.e("onQposInfoResult; listener is null");
        }
    }

    @Override
    public boolean resetPosStatus() {
        Tip.d("QPOSService resetPosStatus");
        // Stays false when shouldSkipReset holds, so a skipped reset on an open terminal returns
        // false.
        boolean reset = false;
        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;
        // Nothing is open, so there is nothing to reset and the call counts as a success.
        if (posOpened) {
            try {
                if (!shouldSkipReset()) {
                    resetState = ResetState.RESETING;
                    reset = performReset();
                    resetState = ResetState.RESETED;
                }
            } catch (Exception e) {
                // An exception in the reset returns false without disconnecting, but still clears
                // the trade flag.
                setTradeFlag(false);
                Tip.d("reseting over fag");
                return false;
            }
            // Disconnect errors are ignored so that the trade flag is still cleared and the reset
            // result is still returned.
            try {
                disconnect("resetPosStatus");
            } catch (Exception e) {
            }

            setTradeFlag(false);
            Tip.d("reseting over fag");
            return reset;
        } else {
            return true;
        }
    }

    protected void notifyPinKeyTdesResult(String ksnAndPinKey) {
        disconnect("onPinKey_TDES_Result");
        if (listener != null) {
            listener.onPinKey_TDES_Result(ksnAndPinKey);
        } else {
            Tip.e("onPinKey_TDES_Result; listener is null");
        }
    }

    @Override
    public void setAmount(String amount, String amountDescribe, String currencyCode, TransactionType transactionType, boolean statusEditable) {
        Tip.d("setAmount");
        this.amount = amount;
        // A null description is stored as an empty string.
        cashbackAmount = (amountDescribe == null) ? "" : amountDescribe;
        amountExtra = currencyCode;
        Tip.d("transactionType :" + transactionTypeCode(transactionType));
        // The transaction type code becomes a single byte shown as two hex digits, for example
        // 0x05 as "05"; checkAmount compares against these strings.
        tradeType = Util.byteArray2Hex(new byte[]{transactionTypeCode(transactionType)});
        Tip.d("setAmount tradeType: " + tradeType);
        setPosDisplayAmountFlag(statusEditable);
        // Tells the amount checker an amount is now in place.
        amountChecker.notifyAmountSet();
    }

    @Override
    public void setMasterKey(String tdk, String tpk, int posKeyIndex) {
        // Uses 5 as the retry count.
        setMasterKey(tdk, tpk, posKeyIndex, 5);
    }

    protected void notifyPowerOffNfcResult(boolean value) {
        disconnect("onReturnPowerOffNFCResult");
        if (listener != null) {
            listener.onReturnPowerOffNFCResult(value);
        } else {
            Tip.e("onReturnPowerOffNFCResult; listener is null");
        }
    }

    private void sendTradeCommand(int emvConfigData) {
        // One connect attempt; if it fails, the command is dropped with no callback here.
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataManager.sendTradeCommand(pos, getCommandData(), emvConfigData);
    }

    private String readPosSystemParam(String desKey) {
        if (!connectWithRetry(1)) {
            return null;
        }
        // The hex key string is sent as the payload, and the reply is waited on with a count of
        // 20.
        PosCommand posCommand = new PosCommand(51, 33, 20, Util.HexStringToByteArray(desKey));
        pos.sendCommand(posCommand);
        PosResponse posResponse = pos.receiveResponse(20);
        if (!checkCommandResult(posResponse)) {
            return null;
        }
        int length = posResponse.getLength();
        // The whole response payload is returned as hex, and the link is closed only after a good
        // result.
        String result = Util.byteArray2Hex(posResponse.getBytes(0, length));
        Tip.i("result =" + result);
        disconnect("readPosSystemParam");
        return result;
    }

    private boolean setPosId(String posid) {
        // Both the ready check and a connect must pass before the id is written by the EMV
        // handler.
        if (!isReadyForCommand()) {
            return false;
        }
        if (!connectWithRetry(1)) {
            return false;
        }
        boolean result = emvHandler.writePosId(pos, posid);
        disconnect("setPosId");
        return result;
    }

    /**
     * Needs tradeType set beforehand (as setAmount does) on the empty and zero paths. An empty
     * amount is allowed only for types "05", "18" and "F0"; any other type gets INPUT_INVALID.
     */
    private boolean checkAmount(String amount) {
        if (amount == null || "".equals(amount)) {
            if (tradeType.equals("05") || tradeType.equals("18") || tradeType.equals("F0")) {

            } else {
                onError(QPOSService.Error.INPUT_INVALID);
                return false;
            }
        } else {
            // The all-F amount is accepted as is and sets downloadingFlag.
            if ("FFFFFFFF".equals(amount)) {
                downloadingFlag = true;
                Tip.i("===========tradeAmount:" + amount);
                return true;
            }

            // An all-zero amount clears the stored amount and is accepted for any trade type.
            if ("00000000".equals(amount)) {
                this.amount = "";
                return true;
            }

            Tip.d("amount format" + tradeType);
            try {
                long result = Long.parseLong(amount);
                Tip.i("amount===" + result);
                // A value that parses to zero, such as "000", follows the same type rule as an
                // empty amount.
                if (result == 0) {
                    if (tradeType.equals("05") || tradeType.equals("18") || tradeType.equals("F0")) {

                    } else {
                        onError(QPOSService.Error.INPUT_INVALID);
                        return false;
                    }
                } else {
                    // A non-zero amount over 12 characters or with a leading zero is rejected:
                    // "0100" parses to 100 but fails, while "12345" passes.
                    if ((amount.length() > 12) || (amount.startsWith("0"))) {
                        onError(QPOSService.Error.INPUT_INVALID);
                        return false;
                    }
                }

            } catch (NumberFormatException e) {
                Tip.d("amount format error");
                onError(QPOSService.Error.INPUT_INVALID_FORMAT);
                return false;
            }
        }
        return true;
    }
    private void setLedColor2(int needConnect) {
        // Sets the retry count used by the LED colour command before it is queued.
        this.maxRetries = needConnect;
        sendCommand3(BusinessMode.BusinessMode_DO_GET_LED_COLOR);
    }

    protected boolean saveQposId(String qposId) {
        Context context = appContext;
        if (context != null) {
            try {
                // Opens preferences in mode 0 (private) and writes with commit, which is
                // synchronous; any exception gives false, and so does a missing context.
                SharedPreferences.Editor editor = context.getSharedPreferences("dsp_data_x", 0).edit();
                editor.putString("dsp_qposId_x", qposId);
                editor.commit();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Works like resetPosStatus, with two differences: the link's cancel flag is set first, and
     * fullReset chooses between a full reset and a plain cancel of the trade.
     */
    public boolean cancelTrade(boolean fullReset) {
        Tip.d("QPOSService resetQposStatus");
        boolean result = false;
        disconnectState = DisconnectState.UNKNOW;
        resetState = ResetState.INIT;
        // Set before the open check, so the flag is raised even when nothing is open.
        pos.setCancelFlag(true);
        if (posOpened) {
            try {
                if (!shouldSkipReset()) {
                    resetState = ResetState.RESETING;
                    result = fullReset ? performReset() : performCancel();
                    resetState = ResetState.RESETED;
                }
            } catch (Exception e) {
                setTradeFlag(false);
                return false;
            }
            try {
                // Disconnect errors are ignored so the trade flag is still cleared.
                disconnect("cancelTrade");
            } catch (Exception e) {
            }

            setTradeFlag(false);
            return result;
        } else {
            return true;
        }
    }

    @Override
    public void doTrade_QF(int tradeMode, String randomString, String extraString, int timeout) {
        if (!isReadyForCommand()) {
            return;
        }
        // Clears any earlier QF response before the new trade parameters are stored for the
        // handler.
        qfResponse = "";
        Tip.d("randomString: " + randomString);
        this.timeoutSeconds = timeout;
        this.randomString = randomString;
        this.extraAmountString = extraString;
        this.tradeMode = tradeMode;
        sendCommand3(BusinessMode.BusinessMode_DO_TRADE_QF);
    }

    protected void notifySessionKeysResult(Hashtable<String, String> result) {
        disconnect("onQposGenerateSessionKeysResult");
        if (listener != null) {
            listener.onQposGenerateSessionKeysResult(result);
        } else {
            Tip.e("onQposGenerateSessionKeysResult; listener is null");
        }
    }

    protected void notifyInitModeResult(boolean value) {
        disconnect("onQposInitModeResult");
        if (listener != null) {
            listener.onQposInitModeResult(value);
        } else {
            Tip.e("onQposInitModeResult; listener is null");
        }
    }

    protected void notifyKsnResult(Hashtable<String, String> value) {
        disconnect("onQposKsnResult");
        if (listener != null) {
            listener.onQposKsnResult(value);
        } else {
            Tip.e("onQposKsnResult; listener is null");
        }
    }

    @Override
    public void openUsb(UsbDevice usbDevice) {
        // Set at the start of every USB open attempt, whatever its outcome.
        btDisconnecting = true;
        if (pos != null) {

            // With no device given, one is looked up; if none is found, the missing-device path
            // runs and the failure path below is skipped.
            if (usbDevice == null) {
                usbDevice = getUsbDevice();
                if (usbDevice == null) {
                    setPosExistFlag(false);
                    handleUsbDeviceMissing();
                    return;
                }
            }

            ((UsbOtgService) pos).setUsbDevice(usbDevice);
            boolean result = pos.openDevice();
            Tip.w("UsbSerialPort open f: " + result);
            setPosExistFlag(result);
            if (result) {
                handleUsbOpened();
                return;
            }
        }

        // Reached when pos is null or the open fails; both give the same failure callback.
        setPosExistFlag(false);
        handleUsbOpenFailed();
    }

    /**
     * Queues a master key load. Index values of 10 and above are rejected, and a 6-character tpk
     * is padded with ten zeros to 16, so "A1B2C3" becomes "A1B2C30000000000". With index 3 the
     * command data is tdk + tpk + "03".
     */
    public void setMasterKey(String tdk, String tpk, int posKeyIndex, int needConnect) {

        // Stored before validation, so it changes even when the call is rejected.
        this.maxRetries = needConnect;
        if (!isReadyForCommand()) {
            return;
        }
        if (posKeyIndex >= 10) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        if (tpk.length() == 6) {
            tpk += "0000000000";
        }

        setCommandData(tdk + tpk + "0" + posKeyIndex);

        sendCommand3(BusinessMode.BusinessMode_SET_MASTER_KEY);
    }

    /**
     * Pads a 6-character trk to 16 characters, as setMasterKey does for tpk, and passes empty
     * strings for the other key arguments.
     */
    @Override
    public void updateWorkKey(String pik, String trk, int offset, int pikPanLength) {

        if (trk.length() == 6) {
            trk += "0000000000";
        }

        updateWorkKey(pik, trk, "", "", "", "", offset, pikPanLength);
    }

    protected void notifyTransactionLog(String tlv) {
        disconnect("onRequestTransactionLog");
        if (listener != null) {
            listener.onRequestTransactionLog(tlv);
        } else {
            Tip.e("onRequestTransactionLog; listener is null");
        }
    }

    private void sendDeviceKey() {
        // One connect attempt, then the device key is sent with the current command data and retry
        // count.
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataManager.sendDeviceKey(pos, getCommandData(), maxRetries);
    }

    // Splits a response made of length-prefixed fields
    private List<String> parseResponseFields(PosResponse response, int type) {
        List<String> dats = new ArrayList<>();

        byte[] allbytes = response.getBytes(0, response.getLength());
        byte length = allbytes[0];
        Tip.d("allbytes:" + Util.byteArray2Hex(allbytes));
        switch (type) {
            case 0:
                break;
            case 255:
            case 2:
            case 4:
                dats.add(Util.byteArray2Hex(response.getBytes(1, length)));
                break;
            case 1:
            case 3:
                dats.add(Util.byteArray2Hex(response.getBytes(1, length)));
                // The second length byte sits just after the first field, at index length + 1.
                byte panLength = allbytes[length + 1];
                dats.add(Util.byteArray2Hex(response.getBytes(1 + length + 1, panLength)));
                // s is the start of the third field: one leading length byte, the first field, the
                // second length byte, the second field, and the third length byte. Here 1+2+1+3+1
                // = 8, and that length byte is at s - 1 = 7.
                int s = 1 + length + 1 + panLength + 1;
                byte serviceCodeLen = allbytes[s - 1];
                dats.add(Util.byteArray2Hex(response.getBytes(s, serviceCodeLen)));
                break;
        }
        Tip.i("dats: " + dats);
        return dats;
    }

    /**
     * The mode is stored and the EMV flag cleared before the switch, so they change even when the
     * mode is refused and false is returned.
     */
    private boolean setPosMode(CommunicationMode mode) {
        Tip.d("[QPOSService]->setPosMode");
        setCommunicationMode(mode);
        setEmvFlag(false);

        Tip.d("setPosMode; mode" + mode);
        switch (mode) {
            case UART_K7:
                initUartK7();
                break;

            case UART_GOOD:
                initUartGood();
                break;

            case UART:
            // The plain UART and UART service modes share the same setup.
            case UART_SERVICE:
                initUart();
                break;

            case UART_DIRECT:
                initUartDirect();
                break;

            case AUDIO:
                initAudio();
                break;

            case BLUETOOTH:
                initBluetooth();
                break;

            case BLUETOOTH_2Mode:
                initBluetooth2Mode();
                break;

            case BLUETOOTH_4Mode:
                initBluetooth4Mode();
                break;

            case BLUETOOTH_BLE:
                initBluetoothBle();
                break;

            case USB:
                initUsb();
                break;

            case USB_OTG:
            // Both OTG modes share the same setup, which creates the link openUsb casts to
            // UsbOtgService.
            case USB_OTG_CDC_ACM:
                initUsbOtg();
                break;

            // This mode is refused with false and sets up no link.
            case BLUETOOTH_VER2:
                Tip.e("error: This version has been abandoned");
                return false;

            default:
                Tip.e("error: Unprocessed POS mode=" + mode);
                return false;
        }
        return true;
    }

    private enum DisconnectState {UNKNOW, DISCONNECTING, DISCONNECTED}

    /**
     * Returns the first character of the file. The result is "0" when the file is missing, empty
     * or unreadable, since the string starts as "0" and exceptions are ignored. At most five
     * characters are read.
     */
    private static String readFirstCharOfFile(String filePath) {
        String ch = "0";
        try {
            File file = new File(filePath);
            if (file.exists()) {
                FileReader fileReader = new FileReader(file);
                char[] buf = new char[5];
                int index = 0;
                if ((index = fileReader.read(buf)) != -1) {
                    ch = new String(buf, 0, index);
                }
                fileReader.close();
            }
        } catch (Exception e) {
        }
        Tip.d("ch111 = " + ch);
        return ch.substring(0, 1);
    }

    protected void notifyTr31Token(String token) {
        disconnect("onRetuenGetTR31Token");
        if (listener != null) {
            listener.onRetuenGetTR31Token(token);
        } else {
            Tip.e("onRetuenGetTR31Token; listener is null");
        }
    }

    protected void notifyDeviceCsr(String token) {
        disconnect("onReturnRequestCSRResult");
        if (listener != null) {
            listener.onReturnDeviceCSRResult(token);
        } else {
            Tip.e("onReturnDeviceCSRResult; listener is null");
        }
    }

    protected void notifyBuzzerStatus(boolean result) {
        disconnect("onSetBuzzerStatusResult");
        if (listener != null) {
            listener.onSetBuzzerStatusResult(result);
        } else {
            Tip.e("onSetBuzzerStatusResult; listener is null");
        }
    }

    protected void notifyEmvList(String data) {
        disconnect("onReturnGetEMVListResult");

        if (listener != null) {
            listener.onReturnGetEMVListResult(data);
        } else {
            Tip.e("onReturnGetEMVListResult; listener is null");
        }
    }

    protected void notifyKeyboardInput(String input) {
        // Unlike most notify methods, this one leaves the link open, since the keyboard input is
        // handed over without a disconnect.
        if (listener != null) {
            listener.onReturnGetKeyBoardInputResult(input);
        } else {
            Tip.e("onReturnGetKeyBoardInputResult; listener is null");
        }
    }

    protected void notifyReversalData(String tlv) {
        disconnect("onReturnReversalData");

        if (listener != null) {
            listener.onReturnReversalData(tlv);
        } else {
            Tip.e("onReturnReversalData; listener is null");
        }
    }

    @Override
    public void calcMacDouble(String macStr, int posKeyIndex) {
        calcMacDouble(macStr, posKeyIndex, 5);
    }

    /**
     * Queues a double MAC. The input must be exactly 32 characters and the key index no more than
     * 5; the command data is the input plus "0" and the index, for example index 4 appends "04".
     */
    public void calcMacDouble(String macStr, int posKeyIndex, int needConnect) {

        this.maxRetries = needConnect;
        if (!isReadyForCommand()) {
            return;
        }
        if (macStr == null || macStr.equals("") || macStr.length() != 32) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        if (posKeyIndex > 5) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        // macMode tells the shared CALCULATE_MAC command which layout the command data uses.
        this.macMode = macType.MAC_UNIONPAY_DOUBLE;
        setCommandData(macStr + "0" + posKeyIndex);
        sendCommand3(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    public void disconnectBT(String address) {
        Tip.d("disconnect buletooth from address");
        // Closes an active session first. A null address then stops here, so the device is not
        // dropped and the exists flag stays as it was.
        if (isPosConnected()) {
            Tip.w("QPOSService disconnectBT(...) disConnect()");
            disconnect("disconnectBT(...)");
            setTradeFlag(false);
        }

        if (address == null) {
            return;
        }

        pos.disconnectDevice(address);
        setPosExistFlag(false);
    }

    @Override
    public void getPin(String terminalId, int pinKeyIndex) {
        if (!isReadyForCommand()) {
            return;
        }
        // The terminal id is stored before the length check, so a rejected id still replaces the
        // earlier one.
        this.cardSerial = terminalId;
        this.maxRetries = maxRetries;
        // The PIN key index is kept in retryCount for the GET_PIN handler.
        this.retryCount = pinKeyIndex;
        // A null or empty terminal id is allowed; otherwise it may have at most 24 characters.
        if (terminalId != null && !"".equals(terminalId)) {
            if (cardSerial.length() > 24) {
                onError(QPOSService.Error.INPUT_OUT_OF_RANGE);
                return;
            }
        }
        sendCommand3(BusinessMode.BusinessMode_GET_PIN);
    }
    public void macKeyEncrypt(int posKeyIndex, String macStr) {
        if (!isReadyForCommand()) {
            return;
        }
        // The input must be 16 or 24 characters long and the key index below 10.
        if (macStr == null || macStr.equals("") || !(macStr.length() == 16 || macStr.length() == 24)) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        if (posKeyIndex >= 10) {
            onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        // The retry count is set to 5 only after validation passes.
        this.maxRetries = 5;

        this.macMode = macType.MAC_KEY_ENCRYPT;
        // Command data is five zeros, the key index, then the input, so index 2 gives "000002"
        // followed by the input.
        setCommandData("00000" + posKeyIndex + macStr);
        sendCommand3(BusinessMode.BusinessMode_CALCULATE_MAC);
    }

    protected void notifyUpdateDataWithKey(boolean value) {
        disconnect("onQposUpdateDataWithKeyResult");
        if (listener != null) {
            listener.onQposUpdateDataWithKeyResult(value);
        } else {
            Tip.e("onQposUpdateDataWithKeyResult; listener is null");
        }
    }

    protected void notifyPinResult(Hashtable<String, String> result) {
        disconnect("onReturnGetPinResult");
        if (listener != null) {
            listener.onReturnGetPinResult(result);
        } else {
            Tip.e("onReturnGetPinResult; listener is null");
        }
    }

    protected void notifyMifareCard(Hashtable<String, String> result) {
        disconnect("onSearchMifareCardResult");
        if (listener != null) {
            listener.onSearchMifareCardResult(result);
        } else {
            Tip.e("onSearchMifareCardResult; listener is null");
        }
    }

    protected void notifyTradeLogNum(String logNum) {
        disconnect("onQposDoGetTradeLogNum");
        if (listener != null) {
            listener.onQposDoGetTradeLogNum(logNum);
        } else {
            Tip.e("onQposDoGetTradeLogNum; listener is null");
        }
    }

    protected void notifyEccPublicKey(String data) {
        // Sends no log message when the listener is null, unlike the other notify methods.
        disconnect("onQposGetDeviceECCPublicKeyResult");
        if (listener != null) {
            listener.onQposGetDeviceECCPublicKeyResult(data);
        }
    }

    protected void notifyOnlineProcess(String tlv) {
        // Leaves the link open, since the transaction goes on after the online request.
        if (listener != null) {
            listener.onRequestOnlineProcess(tlv);
        } else {
            Tip.e("onRequestOnlineProcess; listener is null");
        }
    }

    protected void notifyUpdateEmvRidResult(boolean value) {
        disconnect("onReturnUpdateEMVRIDResult");
        if (listener != null) {
            listener.onReturnUpdateEMVRIDResult(value);
        } else {
            Tip.e("onReturnUpdateEMVRIDResult; listener is null");
        }
    }

    private void sendEmvCommand(int emvConfig) {
        // One connect attempt, then the stored EMV key index fields go to the EMV data manager.
        if (!connectWithRetry(1)) {
            return;
        }
        emvDataManager.sendEmvCommand(pos, emvKeyIndex, keyIndexHex, emvConfig);
    }

    protected void notifyUpdateIpekResult(boolean value) {
        disconnect("onReturnUpdateIPEKResult");
        if (listener != null) {
            listener.onReturnUpdateIPEKResult(value);
        } else {
            Tip.e("onReturnUpdateIPEKResult; listener is null");
        }
    }

    protected void notifySpLogResult(String splog) {
        disconnect("onReturnSpLogResult");
        if (listener != null) {
            listener.onReturnSpLogResult(splog);
        } else {
            Tip.e("onReturnSpLogResult; listener is null");
        }
    }

    protected void notifyIsCardExist(boolean value) {
        disconnect("onQposIsCardExist");
        if (listener != null) {
            listener.onQposIsCardExist(value);
        } else {
            Tip.e("onQposIsCardExist; listener is null");
        }
    }

    protected void notifyIccCashBack(Hashtable<String, String> cashBackInfo) {
        disconnect("onReturniccCashBack");
        if (listener != null) {
            listener.onReturniccCashBack(cashBackInfo);
        } else {
            Tip.e("onReturniccCashBack; listener is null");
        }
    }

    /**
     * Chooses the command-data layout used by the CALCULATE_MAC business mode.
     */
    private enum macType {MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE}

    /**
     * Reset and cancel move through these in order: INIT at the start, RESETING while the device
     * works, and RESETED when it has finished.
     */
    protected enum ResetState {INIT, RESETING, RESETED}
}
