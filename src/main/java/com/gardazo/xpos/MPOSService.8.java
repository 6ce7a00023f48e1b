/*
 * Drives a card payment terminal through the `pos` link object, which is inherited from
 * QPOSService. Setter-style calls check readiness, store their input in fields such as
 * commandData, tlvData or maxRetries, and hand a BusinessMode to sendCommand3. The sync* calls
 * instead open the link, send a PosCommand, parse the PosResponse and then usually disconnect
 * before returning. Several fields, above all maxRetries, the static emvTradeFlag and macMode, are
 * shared between calls, so each call overwrites the value the next one sees. EMV, trade and MAC
 * work is delegated to emvApp, tradeProcessor and emvDataManager.
 */
package com.gardazo.xpos;
import android.content.Context;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Mobile payment (mPOS) service implementation.
 */
public final class MPOSService extends QPOSService {
    /**
     * Static, so one value is shared by every instance; while it is true, syncDoEmvApp and
     * syncDoTrade take the emvApp and readTradeResult branches instead of tradeProcessor.
     */
    private static boolean emvTradeFlag = true;
    /**
     * Raised only while syncCancelTrade runs resetQPosStatus, then lowered again.
     */
    private boolean cancelTradeFlag;
    protected DoEmvApp emvApp;
    protected CardDevice tradeHelper;
    /**
     * Chosen by the MAC calls just before they hand work to emvDataManager.
     */
    private macType macMode;
    private CardHandler tradeProcessor;
    protected DeviceCommandHandler cardHandler;
    private MacHandler emvDataManager;
    private boolean btDisconnecting;
    private CommandHelper cardHelper;
    private Context appContext;
    private String tradeType;
    private PendingTrade pendingTrade;
    private String cardPublicKey;
    private String emvKeyIndex;
    private String cardData;
    private String keyIndexHex;
    private String pendingData;
    private String tlvData;
    private int macKeyIndex;
    private int macCryptModeValue;
    private SecureChannelMode secureChannelMode;
    private int macEncryptFlag;
    protected boolean businessReady;
    private String aesKey;
    private int cardSlot;
    private String commandData;
    private boolean autoReconnect;
    /**
     * Retry or timeout count for the next command; most public calls overwrite it with their own
     * argument before sending.
     */
    private int maxRetries = 5;
    /**
     * syncDoEmvApp sets this to true just before it waits on it.
     */
    private boolean emvStarted = false;
    private QPOSService.UsbOTGDriver usbDriver;
    public Vpos pos;
    private String amount;
    private String cashbackAmount;
    private String terminalTime;
    private String amountExtra;
    private String randomString;
    private String tradeTime;
    private String amountIcon;
    private String extraData;
    private int timeoutSeconds;
    private int pollCount;
    private int keyIndex;
    private int retryCount;
    private int connectCount;
    private QPOSService.CardTradeMode cardTradeMode;
    private boolean bypassPin;
    /**
     * Set by syncDisconnectBT before it calls connectBT(null).
     */
    private boolean disconnectRequested;

    @Override
    public void setSleepModeTime(int time) {
        // Connects before sending, unlike the setters below, which call ensurePosReady and then
        // queue a BusinessMode.
        if (!connectWithRetry(1)) {
            return;
        }
        this.cardHandler.setSleepModeTime(this.pos, time);
    }

    public void setSystemDateTime(String timeStr, int retryCount) {
        if (!ensurePosReady()) {
            return;
        }

        // Stored in the shared field because sendCommand3 takes no retry argument and reads it
        // from there.
        this.maxRetries = retryCount;
        // The time text is sent as the hex form of its bytes in the platform default charset, so
        // "1200" becomes "31323030".
        this.setCommandData(Util.byteArray2Hex(timeStr.getBytes()));
        this.sendCommand3(BusinessMode.BusinessMode_SET_SystemDateTime);
    }

    public void setTerminalID(String id, int retryCount) {
        if (!ensurePosReady()) {
            return;
        }

        this.maxRetries = retryCount;
        // Unlike the time setter, the ID is passed as given, so the caller must supply it in the
        // form the device expects.
        this.setCommandData(id);
        this.sendCommand3(BusinessMode.BusinessMode_SET_TerminalID);
    }

    public void setTerminalMerchantID(String string1, String string2, int retry) {
        if (!ensurePosReady()) {
            return;
        }

        this.maxRetries = retry;

        // Both values go into fields rather than through setCommandData; the step that handles
        // BusinessMode_SET_TerminalMerchantID reads them from there.
        this.emvKeyIndex = string1;
        this.keyIndexHex = string2;
        this.sendCommand3(BusinessMode.BusinessMode_SET_TerminalMerchantID);
    }

    /**
     * Requires pos to be a UsbOtgService; with any other link type the cast throws
     * ClassCastException.
     */
    public void setUpdateTime(int second) {
        ((UsbOtgService) this.pos).setUpdateTime(second);
    }

    @Override
    public void setUsbSerialDriver(QPOSService.UsbOTGDriver usbOTGDriver) {
        // A null argument keeps the driver already stored, and that stored driver is still pushed
        // to the link below.
        if (usbOTGDriver != null) {
            this.usbDriver = usbOTGDriver;
        }

        // Only USB OTG links take a driver; for other link types the driver is only remembered.
        if (this.pos instanceof UsbOtgService) {
            ((UsbOtgService) this.pos).setUsbDriver(this.usbDriver);
        }
    }

    public void setVendorID(String id, int retryCount) {
        if (!ensurePosReady()) {
            return;
        }
        this.maxRetries = retryCount;
        // The vendor ID travels in tlvData instead of commandData.
        this.tlvData = id;
        this.sendCommand3(BusinessMode.BusinessMode_SET_VENDORID);
    }

    public void setVolume(Context context) {
        // A null context is rejected at once with IllegalArgumentException, after a warning is
        // logged.
        if (context == null) {
            Tip.w("setVolume; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }

        // A ContextMarker context is kept as given; any other context is replaced by its
        // application context, which is not tied to one activity's lifetime.
        if (context instanceof ContextMarker) {
            this.appContext = context;
        } else {
            this.appContext = context.getApplicationContext();
        }

        // The context is stored even when volume adjustment is switched off.
        if (!this.isSetVolumeFlag()) return;
        AudioController.adjustVolume();
    }


    public void signature() {
        if (!ensurePosReady()) {
            return;
        }
        this.sendCommand3(BusinessMode.BusinessMode_SIGNATURE);
    }

    @Override
    public void startScanQposBLE(int scanTime) {
        // Any running BLE scan is stopped first, so only one scan is active at a time.
        this.stopScanQposBLE();
        this.scanBle(true, scanTime);
    }

    @Override
    public void stopScanQPos2Mode() {
        this.stopScanning();
    }

    @Override
    public void stopScanQposBLE() {
        this.scanBle(false, 5);
    }

    /**
     * Returns 1 on success and -1 when the link is not ready, the card check fails or the
     * connection fails; after an update attempt, LOWPOWER gives -2, PACKED_ERROR gives -3,
     * USBRECONNECT gives -4, and FAIL or any other state gives -1.
     */
    public int synUpdatePosFirmware(byte[] upDateBytes, String info) {
        if (!this.ensurePosReady()) {
            return -1;
        } else {
            // The image is handed to the link before any connection is made, so it is already in
            // place when updateFirmware runs.
            this.pos.setUpdateData(upDateBytes);
            if (!this.isCardReady()) {
                return -1;
            } else if (!this.connectWithRetry(1)) {
                return -1;
            } else {
                this.pos.setDeviceAddress(info);
                // Auto-reconnect is switched off for the update and back on afterwards, so the
                // link does not try to reconnect while the update is running.
                if (this.pos instanceof BluetoothLink) {
                    ((BluetoothLink) this.pos).setAutoReconnect(false);
                }

                Vpos.UPDATE_STATE updateState =
                        this.pos.updateFirmware(info, this.btDisconnecting);
                if (this.pos instanceof BluetoothLink) {
                    ((BluetoothLink) this.pos).setAutoReconnect(true);
                }

                Tip.w("QPOSService doUpgradeCpu disConnect()");
                // The link is dropped after every update attempt, whatever its result.
                this.disconnect("doUpgradeCpu");
                Tip.d("doUpgradeCpu retuslt : " + updateState);
                if (updateState == Vpos.UPDATE_STATE.SUCCESS) {
                    return 1;
                } else if (updateState == Vpos.UPDATE_STATE.FAIL) {
                    return -1;
                } else if (updateState == Vpos.UPDATE_STATE.LOWPOWER) {
                    return -2;
                } else if (updateState == Vpos.UPDATE_STATE.PACKED_ERROR) {
                    return -3;
                } else {
                    return updateState == Vpos.UPDATE_STATE.USBRECONNECT ? -4 : -1;
                }
            }
        }
    }

    public boolean syncBuyGasDate(String date, String time, String price, int retry) {
        if (!this.ensurePosReady()) {
            return false;
        } else {
            // Four hex zeros are placed before date, time and price; the three inputs must already
            // be hex strings, because the whole payload is converted from hex to bytes.
            String data = "0000" + date + time + price;
            if (!this.connectWithRetry(1)) {
                return false;
            } else {
                byte[] dataBytes = Util.HexStringToByteArray(data);
                // Command code 23 with sub-code 98; retry is used both as the command's value and
                // as the receive wait.
                PosCommand command = new PosCommand(23, 98, retry, dataBytes);
                this.pos.sendCommand(command);
                PosResponse cmdAPDUResponse = this.pos.receiveResponse(retry);
                boolean checkResult = this.checkCommandResult(cmdAPDUResponse);
                // The link is dropped before the response is judged, so every exit from this point
                // leaves it disconnected.
                this.disconnect("syncBuyGasDate");
                if (!checkResult) {
                    return false;
                } else if (cmdAPDUResponse.getResultCode() != 0) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    public String syncBuyGasInitializeGasV(int cashAmount, String cardNo, int retry) {
        if (!this.ensurePosReady()) {
            return "";
        } else {
            // The amount is turned into bytes by Util.IntToHex4 and then into hex; cardNo follows
            // unchanged and must already be hex.
            String data = "0000" +
                    Util.byteArray2Hex(Util.IntToHex4(cashAmount)) + cardNo;
            if (!this.connectWithRetry(1)) {
                return "";
            } else {
                byte[] dataBytes = Util.HexStringToByteArray(data);
                PosCommand command = new PosCommand(23, 97, retry, dataBytes);
                this.pos.sendCommand(command);
                PosResponse cmdAPDUResponse = this.pos.receiveResponse(retry);
                boolean checkResult = this.checkCommandResult(cmdAPDUResponse);
                this.disconnect("syncBuyGasInitializeGasV");
                if (!checkResult) {
                    return "";
                } else {
                    String hex = "";
                    if (cmdAPDUResponse.getResultCode() == 0) {
                        // On result code 0 the whole response body is read as hex; for any other
                        // code an empty string is returned.
                        hex = Util.byteArray2Hex(cmdAPDUResponse.getData(0, cmdAPDUResponse.getLength()));

                        try {
                            // Drops the first byte (two hex characters); an empty body makes
                            // substring throw, and the catch leaves hex as "".
                            hex = hex.substring(2, hex.length());
                        } catch (Exception e) {
                        }
                    }

                    return hex;
                }
            }
        }
    }


    /**
     * Clears the gas data, moves the EMV flow to the SET state and then blocks in waitForResult
     * until emvApp returns its table.
     */
    public Hashtable<String, Object> syncBypassPin() {
        this.setGasData("");
        this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> map = new Hashtable<>();
        return this.emvApp.waitForResult(this.pos, map);
    }

    /**
     * When disconnect is true, the idle check and the final disconnect are both skipped, so the
     * caller keeps the link; when it is false, a busy device gets DEVICE_BUSY.
     */
    public Hashtable<String, Object> syncCalcMacDouble(String macData, int macBlock, boolean disconnect, int maxRetries) {
        Hashtable<String, Object> result = new Hashtable<>();
        // Starts as a failure with UNKNOWN; each early return changes errorInfo only, and code
        // stays false.
        result.put("code", false);
        result.put("errorInfo", QPOSService.Error.UNKNOWN);
        this.maxRetries = maxRetries;
        if (!disconnect && !this.isDeviceIdle()) {
            result.put("errorInfo", QPOSService.Error.DEVICE_BUSY);
            return result;
        } else if (macData != null && !macData.equals("") && (macData.length() == 32 || macData.length() == 16)) {
            if (macBlock > 5) {
                result.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
                return result;
            } else if (!this.connectWithRetry(1)) {
                return result;
            } else {
                this.macMode = macType.MAC_UNIONPAY_DOUBLE;
                // The block number is added as two characters, so macBlock 3 sends macData
                // followed by "03".
                this.setCommandData(macData + "0" + macBlock);
                // The transaction key is decoded from hex and passed with the stored command data;
                // the returned table replaces the default failure result.
                result = this.emvDataManager.calcMacDouble(this.pos, Util.HexStringToByteArray(this.getTransactionKey()), maxRetries, result);
                if (!disconnect) {
                    Tip.w("QPOSService syncCalcMacDouble() disConnect()");
                    this.disconnect("syncCalcMacDouble");
                }

                return result;
            }
        } else {
            result.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
            return result;
        }
    }

    /**
     * The boolean controls the idle check and the final disconnect in the same way as in
     * syncCalcMacDouble; the last argument is the one stored in maxRetries and passed to
     * calcMacSingle.
     */
    public Hashtable<String, Object> syncCalcMacSingle(String macKey, int maxRetries, boolean singleMode, int maxRetries2) {
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("code", false);
        result.put("errorInfo", QPOSService.Error.UNKNOWN);
        this.maxRetries = maxRetries2;
        if (!singleMode && !this.isDeviceIdle()) {
            result.put("errorInfo", QPOSService.Error.DEVICE_BUSY);
            return result;
        } else if (macKey != null && !macKey.equals("") && macKey.length() == 32) {
            // Replaces the maxRetries value just stored from the argument, so the shared field
            // holds 5 from here on.
            this.maxRetries = 5;
            this.macMode = macType.MAC_UNIONPAY_DOUBLE;
            this.setCommandData(macKey);
            result = this.emvDataManager.calcMacSingle(this.pos, Util.HexStringToByteArray(this.getTransactionKey()), maxRetries2, result);
            if (!singleMode) {
                Tip.w("QPOSService syncCalcMacSingle() disConnect()");
                this.disconnect("syncCalcMacSingle");
            }

            return result;
        } else {
            result.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
            return result;
        }
    }

    public String syncCalculateMAC(int keyIndex, MACCryptMode cryptMode, EncryptType encryptType, String inputData, int maxRetries) {
        this.maxRetries = maxRetries;
        this.macKeyIndex = keyIndex;
        // DES_CBC maps to 0 and DES_ECB to 1.
        this.macCryptModeValue = cryptMode == MACCryptMode.DES_CBC ? 0 : 1;
        // PLAINTEXT maps to 0 and any other EncryptType maps to 1.
        this.macEncryptFlag = encryptType == EncryptType.PLAINTEXT ? 0 : 1;
        // Treats the input as hex, two characters per byte, and pads it with "00" bytes up to a
        // multiple of 8 bytes; 20 characters are 10 bytes, 10 % 8 is 2, so six "00" pairs are
        // added to give 16 bytes.
        int paddingNeeded = (8 - inputData.getBytes().length / 2 % 8);
        // A result of 8 means the data already fills whole 8-byte blocks, so nothing is added.
        if (paddingNeeded != 8) {
            for (int i = 0; i < paddingNeeded; ++i) {
                inputData = inputData + "00";
            }
        }

        Tip.d("str===================================" + inputData);
        this.setCommandData(inputData);
        return this.computeMacResult();
    }

    /**
     * Same flow as syncBypassPin, but the EMV flow is moved to the CANCEL state.
     */
    public Hashtable<String, Object> syncCancelPin() {
        this.setGasData("");
        this.emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        Hashtable<String, Object> map = new Hashtable<>();
        return this.emvApp.waitForResult(this.pos, map);
    }

    @Override
    public boolean syncCancelTrade() {
        Tip.d("<<<<<<<<<<<<cancelTradeFlag set: ");
        // Both cancel flags are raised only while the reset runs and are lowered afterwards, so
        // later commands are not treated as cancelled.
        this.cancelTradeFlag = true;
        this.pos.setCancelFlag(true);
        boolean flag = this.resetQPosStatus();
        this.cancelTradeFlag = false;
        this.pos.setCancelFlag(false);
        // The pending trade is cleared whether or not the reset succeeded.
        this.getPendingTrade().setPending(false);
        return flag;
    }

    public boolean syncConnectBluetooth(boolean initSdkFlag, int connectionCount, String blueToothAddress) {
        Tip.d("connectBT blueToothAddress: " + blueToothAddress);
        boolean isConnected = true;
        if (this.pos == null) {
            return isConnected;
        } else if (this.isForceCvmFlag()) {
            this.onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        } else {
            // Connect mode 3 is set before the link type is checked, so it stays set even when the
            // link is rejected as not Bluetooth.
            this.pos.setConnectMode(3);
            this.pos.setInitSdkFlag(initSdkFlag);
            this.pos.setConnectionCount(connectionCount);
            // Only the three Bluetooth link types can connect here; any other type reports UNKNOWN
            // and returns false.
            if (!(this.pos instanceof Bluetooth2Link) &&
                    !(this.pos instanceof VPosBluetooth_4mode) &&
                    !(this.pos instanceof BluetoothLink)) {
                Tip.i("connectBT: is not VPosBluetooth");
                this.onError(QPOSService.Error.UNKNOWN);
                this.setTradeFlag(false);
                return false;
            } else if (blueToothAddress != null && !"".equals(blueToothAddress)) {
                // A new, non-empty address replaces the stored one only when it differs; an empty
                // stored address is always replaced.
                if (this.pos.getDeviceAddress() != null && !this.pos.getDeviceAddress().equals("")) {
                    if (!blueToothAddress.equals(this.pos.getDeviceAddress())) {
                        Tip.w(">>>>>>>>>>>>>two buletooth");
                        this.pos.setDeviceAddress(blueToothAddress);
                    }
                } else {
                    Tip.w("++++++++++++++++++++++++++");
                    this.pos.setDeviceAddress(blueToothAddress);
                }

                // The trade flag is raised for the length of the connection attempt and lowered as
                // soon as it ends.
                this.setTradeFlag(true);

                try {
                    Tip.d("connect bluetooth start");
                    isConnected = this.connectWithRetry(1);
                    Tip.d("connect bluetooth end");
                    this.setTradeFlag(false);
                    if (isConnected) {
                        this.setPosExistFlag(true);
                        // On success the device is marked as present and a short pause follows
                        // before the link is dropped.
                        this.waitShortDelay();
                    }
                } catch (Exception e) {
                    this.onError(QPOSService.Error.UNKNOWN);
                }

                // The link is dropped even after a successful connect, so this call reports
                // whether the device can be reached rather than leaving it open.
                this.disconnect("syncConnectBluetooth");
                return isConnected;
            } else {
                // A null or empty address is still stored, but the call reports failure without
                // trying to connect.
                this.pos.setDeviceAddress(blueToothAddress);
                return false;
            }
        }
    }

    public boolean syncDisconnectBT() {
        Tip.d("syncDisconnectBT buletooth");
        // Under forced CVM the current link is dropped and the trade flag is lowered before the
        // Bluetooth link is cleared.
        if (this.isForceCvmFlag()) {
            this.disconnect("syncDisconnectBT");
            this.setTradeFlag(false);
        }

        this.disconnectRequested = true;
        // disconnectRequested is set before connectBT is called with a null address.
        this.connectBT(null);
        this.setPosExistFlag(false);
        return true;
    }

    public Hashtable<String, Object> syncDoEmvApp(QPOSService.EmvOption emvOption) {
        this.setEmvOption(emvOption);
        // Returns null when the connection fails.
        if (!this.connectWithRetry(1)) {
            return null;
        } else {
            if (emvTradeFlag) {
                this.emvStarted = true;
                while (!this.emvStarted) {
                    try {
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                    }
                }

                // Hands the stored amount, trade type, terminal time, extra amount and cashback to
                // emvApp, which returns the EMV result table; the link is not dropped on this
                // path.
                return this.emvApp.doEmvApp(
                        this.amount,
                        this.tradeType,
                        this.terminalTime,
                        this.amountExtra,
                        this.pos,
                        this.cashbackAmount);
            } else {
                // Without the EMV flag the trade is run by processTrade and the link is dropped;
                // this path always returns null.
                this.processTrade();
                this.disconnect("syncDoEmvApp");
                return null;
            }
        }
    }

    public Hashtable<String, Object> syncDoTrade(int timeout) {
        // Returns null when the device is busy or the connection fails.
        if (!this.isDeviceIdle()) {
            return null;
        } else {
            // The trade mode is set to COMMON before connecting, so the trade below runs in that
            // mode.
            this.setDoTradeMode(QPOSService.DoTradeMode.COMMON);
            if (!this.connectWithRetry(1)) {
                return null;
            } else {
                if (emvTradeFlag) {
                    return this.readTradeResult();
                }

                // The amount icon is cleared before each trade that goes through tradeProcessor.
                this.amountIcon = "";
                Hashtable<String, Object> tradeResult =  this.tradeProcessor.doTrade(
                        this.pos,
                        this.amount,
                        this.timeoutSeconds,
                        "",
                        this.terminalTime,
                        this.randomString,
                        this.tradeTime,
                        this.keyIndex,
                        this.cardTradeMode);
                // A failed trade is returned at once and keeps the link open; only a successful
                // one is followed by a disconnect.
                if (!(Boolean) tradeResult.get("result")) {
                    return tradeResult;
                }
                this.disconnect("syncDoTrade");
                return tradeResult;
            }
        }
    }

    public boolean syncGenerateQRCode(String input1, String input2, int timeout) {
        boolean flag = false;
        // Uses openDevice instead of connectWithRetry, and returns false when the device cannot be
        // opened.
        if (!this.openDevice(1)) {
            return false;
        } else {
            // A busy device skips the command and returns false.
            if (this.isDeviceIdle()) {
                int len1 = 0;
                int len2 = 0;
                String lenHex1 = "0000";
                String lenHex2 = "";
                if (input1 == null || "".equals(input1)) {
                    input1 = "";
                } else {
                    // The first text is measured in UTF-8 bytes, which can exceed its character
                    // count.
                    len1 = input1.getBytes(StandardCharsets.UTF_8).length;
                }

                try {
                    // First field: "0000", then the UTF-8 byte length in the form Util.IntToHex2
                    // gives, then the UTF-8 bytes as hex; "AB" gives "0000", the length field for
                    // 2 and "4142".
                    lenHex1 = "0000" + Util.byteArray2Hex(Util.IntToHex2(len1)) + Util.byteArray2Hex(input1.getBytes("UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }

                if (input2 == null || "".equals(input2)) {
                    input2 = "";
                } else {
                    // The second text is measured and encoded in the platform default charset, and
                    // its length uses Util.IntToHex.
                    len2 = input2.getBytes().length;
                }

                lenHex2 = Util.byteArray2Hex(Util.IntToHex(len2)) + Util.byteArray2Hex(input2.getBytes());
                String data = lenHex1 + lenHex2;
                // Command code 65 with sub-code 128; the timeout is used for both the command and
                // the receive wait.
                PosCommand cmd = new PosCommand(65, 128, timeout, Util.HexStringToByteArray(data));
                this.pos.sendCommand(cmd);
                PosResponse cmdPosResponse = this.pos.receiveResponse(timeout);
                flag = this.checkCommandResult(cmdPosResponse);
                this.disconnect("syncGenerateQRCode");
            }

            return flag;
        }
    }

    @Override
    public String syncGetDeviceStatus() {
        if (!this.ensurePosReady()) {
            return null;
        } else if (!this.connectWithRetry(1)) {
            return null;
        } else {
            // Queries status code "2003"; the link is not dropped here.
            return this.cardHandler.queryDeviceStatus(this.pos, "2003");
        }
    }

    @Override
    public Hashtable<String, String> syncGetEncryptData(byte[] encryptData, String keyType, String timeout, int maxRetries) {
        // Null or empty data, and a null or empty key type or timeout, are reported as
        // INPUT_INVALID and return null.
        if (encryptData == null || encryptData.length == 0) {
            this.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        if (keyType == null || keyType.length() == 0 || timeout == null || timeout.length() == 0) {
            this.onError(QPOSService.Error.INPUT_INVALID);
            return null;
        }
        String str = "";
        Tip.i("data:" + encryptData.length);
        if (keyType.equals("1")) {
            // Key type "1" pads the data with zero bytes up to a multiple of 8, since a new Java
            // byte array starts zeroed; 13 bytes become 13 + 8 - 5 = 16.
            if (encryptData.length % 8 != 0) {
                byte[] padded = new byte[encryptData.length + 8 - encryptData.length % 8];
                int i;
                for (i = 0; i < encryptData.length; ++i) {
                    padded[i] = encryptData[i];
                }

                for (i = encryptData.length; i <= 8 - encryptData.length % 8; ++i) {
                    padded[i] = 0;
                }

                str = Util.byteArray2Hex(padded);
                Tip.d("a2:" + Util.byteArray2Hex(padded));
                Tip.i("a len:" + padded.length);
            } else {
                str = Util.byteArray2Hex(encryptData);
            }
        } else if (keyType.equals("2")) {
            // Key type "2" sends the data unpadded; any other key type leaves str empty.
            str = Util.byteArray2Hex(encryptData);
        }

        Tip.i("str:" + str);
        // A single "0" is placed before each value, so key type "1" becomes "01".
        keyType = "0" + keyType;
        timeout = "0" + timeout;
        if (!this.connectWithRetry(1)) {
            return null;
        } else {
            return this.cardHandler.getEncryptData(this.pos, str, keyType, timeout, maxRetries);
        }
    }

    @Override
    public Hashtable<String, Object> syncGetQposId(int maxRetry) {
        Hashtable<String, Object> map = new Hashtable<>();
        map.put("code", false);
        this.maxRetries = maxRetry;
        if (!this.ensurePosReady()) {
            return map;
        } else if (!this.isCardReady()) {
            return map;
        } else if (!this.connectWithRetry(1)) {
            return map;
        } else {
            String posId = "";
            String psamId = "";
            String merchantId = "";
            String vendorCode = "";
            String deviceNumber = "";
            String psnNo = "";
            String csn = "";
            String tmk0 = "";
            String tmk1 = "";
            String tmk2 = "";
            String tmk3 = "";
            String tmk4 = "";
            String isKeyboard = "";
            // Command code 16 with sub-code 0; maxRetry is also used as the receive wait.
            PosCommand command = new PosCommand(16, 0, maxRetry);
            this.pos.sendCommand(command);
            PosResponse cmdAPDUResponse = this.pos.receiveResponse(maxRetry);
            boolean checkResult = this.checkCommandResult(cmdAPDUResponse);
            String bluetoothAddress = "";
            if (!checkResult) {
                this.disconnect("syncGetQposId");
                return map;
            } else {
                Tip.d("pos id : " + Util.byteArray2Hex(cmdAPDUResponse.getData(0, cmdAPDUResponse.getLength())));
                int idLen = cmdAPDUResponse.getLength();
                int tmpLen = 0;
                int tmpIndex = 0;
                // The body is a run of fields, each a length byte followed by that many bytes;
                // tmpLen points at the next length byte and tmpIndex at the first data byte after
                // it.
                tmpLen = tmpIndex + 1;
                byte len = cmdAPDUResponse.getByte(tmpIndex);
                // PSAM ID and POS ID are kept as hex, while merchant ID and vendor code that
                // follow are read as text.
                psamId = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpLen, len));
                tmpLen += len;
                tmpIndex = tmpLen + 1;
                len = cmdAPDUResponse.getByte(tmpLen);
                posId = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                tmpLen = tmpIndex + len;
                tmpIndex = tmpLen + 1;
                len = cmdAPDUResponse.getByte(tmpLen);
                merchantId = new String(cmdAPDUResponse.getData(tmpIndex, len));
                tmpLen = tmpIndex + len;
                tmpIndex = tmpLen + 1;
                len = cmdAPDUResponse.getByte(tmpLen);
                vendorCode = new String(cmdAPDUResponse.getData(tmpIndex, len));
                tmpLen = tmpIndex + len;
                // The remaining groups are optional; each is read only while bytes are left, so a
                // shorter body leaves those values as "".
                if (tmpLen < idLen) {
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    deviceNumber = new String(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    psnNo = new String(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                }

                if (tmpLen < idLen) {
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    csn = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                }

                if (tmpLen < idLen) {
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    tmk0 = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    tmk1 = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    tmk2 = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    tmk3 = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    tmk4 = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                    tmpLen = tmpIndex + len;
                }

                if (tmpLen < idLen) {
                    tmpIndex = tmpLen + 1;
                    len = cmdAPDUResponse.getByte(tmpLen);
                    String str = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                    // A keyboard byte of "00" means "false"; any other value means "true".
                    if ("00".equals(str)) {
                        str = "false";
                    } else {
                        str = "true";
                    }

                    isKeyboard = str;
                    tmpLen = tmpIndex + len;
                }

                if (tmpLen < idLen) {
                    tmpIndex = tmpLen + 1;

                    try {
                        len = cmdAPDUResponse.getByte(tmpLen);
                        bluetoothAddress = Util.byteArray2Hex(cmdAPDUResponse.getData(tmpIndex, len));
                        // Byte pairs are swapped end to end and joined with ':', so "112233445566"
                        // becomes "66:55:44:33:22:11"; the result holds 5 more bytes than the hex
                        // text.
                        if (bluetoothAddress.length() != 0) {
                            // reverse the byte order of the hex address and separate the bytes with ':'
                            byte[] bs = bluetoothAddress.getBytes();
                            byte[] rs = new byte[bs.length + 5];
                            int index1 = 0;

                            for (int i = bs.length - 1; i >= 0; --i) {
                                rs[index1 + 1] = bs[i];
                                --i;
                                rs[index1] = bs[i];
                                ++index1;
                                if (i != 0) {
                                    rs[++index1] = ':';
                                }

                                ++index1;
                            }

                            bluetoothAddress = new String(rs);
                        }
                    } catch (Exception e) {
                    }
                }

                map.put("posId", posId);
                map.put("psamId", psamId);
                map.put("merchantId", merchantId);
                map.put("vendorCode", vendorCode);
                map.put("deviceNumber", deviceNumber);
                map.put("psamNo", psnNo);
                map.put("csn", csn);
                map.put("tmk0Status", tmk0);
                map.put("tmk1Status", tmk1);
                map.put("tmk2Status", tmk2);
                map.put("tmk3Status", tmk3);
                map.put("tmk4Status", tmk4);
                map.put("isKeyboard", isKeyboard);
                map.put("macAddress", bluetoothAddress);
                // code turns true only after every field has been read; each failure earlier in
                // the method returns the map with code false.
                map.put("code", true);
                this.disconnect("syncGetQposId");
                return map;
            }
        }
    }

    /**
     * Selects the MAC scheme stored in macMode.
     */
    private enum macType {
        MAC_KEY_ENCRYPT,
        MAC_UNIONPAY_DOUBLE,
        MAC_UNIONPAY_SINGLE
    }

    /**
     * syncCalculateMAC turns this into 0 for CBC and 1 for ECB in macCryptModeValue.
     */
    public enum MACCryptMode {
        DES_CBC,
        DES_ECB
    }
}
