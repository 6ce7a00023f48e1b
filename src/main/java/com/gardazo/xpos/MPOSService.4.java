/*
 * Implements a POS device service that drives a payment terminal over Bluetooth, BLE, UART, USB or
 * audio, and reports outcomes through a listener and error callbacks. Most public operations check
 * readiness with isBusinessReady or connectWithRetry, store their arguments in instance fields,
 * and then call sendCommand3 with a BusinessMode, so those fields must be set before that call.
 * Other operations run a synchronous exchange: they send a ProtocolManager packet, read a
 * PosResponse, validate it with checkCommandResult and then disconnect. Cancel methods set flags
 * and move the shared EMV trade state to CANCEL. The static fields (connection mode, cancel flag,
 * disconnect state) are shared by every instance.
 */
package com.gardazo.xpos;
import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Hashtable;

public final class MPOSService extends QPOSService {

    /**
     * 连接模式
     */
    private static QPOSService.CommunicationMode communicationMode = QPOSService.CommunicationMode.UNKNOW;
    /**
     * Volatile singleton reference; clearBluetoothBuffer does nothing while it is null.
     */
    private static volatile MPOSService instance = null;
    /**
     * Set to true by cancelTrade and to false by initCancelTrade; each change is also pushed to
     * pos.setCancelFlag so the transport sees it.
     */
    private static volatile boolean cancelTradeFlag = false;
    /**
     * Static, so clearing it in doTradeNoPinpad affects later trades too; nothing shown here sets
     * it back to true.
     */
    private static boolean pinpadEnabled = true;
    /**
     * default automatically selects bluetooth link mode
     */
    private static QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
    /**
     * Volatile because it is shared across instances; closeUart sets it to DISCONNECTED.
     */
    private static volatile DisconnectState disconnectState = DisconnectState.UNKNOW;
    private boolean deviceFlag;
    protected DoEmvApp emvApp;
    private PosSelfTestCommand posSelfTestCmd;
    protected TradeProcessor tradeProcessor;
    private EmvAppSelector emvAppSelector;
    private boolean includeMacData;
    protected DeviceCommandHandler cardHandler;
    private EmvDataManager cardHandler2;
    /**
     * Reset to false at the start of disconnectBT.
     */
    private boolean btDisconnecting;
    private ParameterHandler parameterHandler;
    private Context appContext;
    private String tradeType;
    /**
     * Set by both cancelPin and cancelMPOCPin, whichever path they take.
     */
    protected boolean pinCancelled;
    private VPosBluetoothBLE bleDevice;
    private DeviceSession deviceSession;
    private String posIdText;
    private String firmwareText;
    protected FelicaOpMode felicaOpMode;
    private String felicaData;
    /**
     * Together with configType and macEncryptFlag, holds the arguments of the last cbc_mac call
     * for the command that sendCommand3 sends.
     */
    private int macKeyType;
    private int configType;
    /**
     * When this equals ICC, doGetEncryptDataBlock leaves the connection open after reading the
     * block.
     */
    private QPOSService.DoTradeResult cachedValueTradeResult;
    private int displayIndex;
    private SecureChannelMode secureChannelMode;
    private int macEncryptFlag;
    private int pinTimeout;
    private String aesKey;
    public String initiator;
    private String dataLength;
    /**
     * Set only on the CVM branch of cancelMPOCPin.
     */
    protected boolean mpocPinCancelled;
    private String encryptedData;
    private String cardNumber;
    private AmountInputHandler amountHandler;
    /**
     * Defaults to 5, but most operations overwrite it with their own timeout argument before
     * sending a command.
     */
    private int maxRetries = 5;
    private String tlvTags = "";
    private HeadsetPlugReceiver audioReceiver = null;
    /**
     * Holds the Mifare key code ("60" or "61") chosen in doMifareCard; it keeps its value between
     * calls, so a "02" command with an unrecognised key name reuses the previous code, or "" if
     * none was set.
     */
    private String pinBlock = "";
    private BleScanner bluetoothManager = null;
    /**
     * connectBLE stores the BLE address here.
     */
    private String amountValue = "";
    private String imageSize = "";
    private String usCommand = "";
    private String cardCommandExtra = "";
    public Vpos pos;
    /**
     * The 14-character terminal time from doTradeByGood, with "FF" appended.
     */
    private String terminalTime;
    private String amountExtra;
    private String keyValue;
    private int tradeStep;
    private int timeoutSeconds;
    /**
     * Decides whether cancelPin and cancelMPOCPin send a CVM cancel or submit an empty PIN.
     */
    private boolean cvmPinMode;
    private int keyIndex;
    private boolean keepAlive;
    /**
     * the customDisplayString to be shown in the pos side.
     */
    private String customDisplayString;
    /**
     * the qrCodeY to be shown in the pos side.
     */
    private String qrCodeY;
    private int retryIndex;
    private String keyCheckValue;
    private boolean automaticDisconnect;
    /**
     * cryptKeyD receives the RSA modulus and cryptKeyE the public exponent, both as lowercase hex
     * without leading zeros.
     */
    private String cryptKeyD;
    private String cryptKeyE;
    /**
     * Decides which mode code generateSessionKeys sends: "04" when true, "03" otherwise.
     */
    private boolean pendingRestart;
    private boolean uartForced;
    /**
     * Only delays under 500 ms passed to forceOpenUart are stored; larger values leave the earlier
     * value in place.
     */
    private int connectDelayMs;

    /**
     * Tracks the progress of a disconnect; closeUart moves it to DISCONNECTED.
     */
    private enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * pos self test command type
     */
    public enum PosSelfTestCommand {
        /**
         * 获取版本信息
         */
        GET_VERSION(0x10),
        /**
         * 设备自检
         */
        POS_SELF_TEST(0x11);
        /**
         * The command code passed to the device: 0x10 for GET_VERSION, 0x11 for POS_SELF_TEST.
         */
        int command;

        private PosSelfTestCommand(int command) {
            this.command = command;
        }
    }

    public enum FelicaOpMode {
        /**
         * felica power on Command
         */
        POWER_ON,
        /**
         * felica send apdu Command
         */
        SEND_APDU,
        /**
         * felica power off Command
         */
        POWER_OFF
    }

    /**
     * Clears includeMacData, then delegates with the key usage fixed to AES_CMAC; every other
     * argument, including flag, is passed through unchanged.
     */
    @Override
    public Hashtable<String, String> calculateMacWithKey(QPOSService.KeyPart part, QPOSService.CryptMode mode,
            QPOSService.KeyManager manager, QPOSService.KeyType type, String data, boolean flag) {
        includeMacData = false;
        return calculateMacAndDataWithKey(part, mode, manager, QPOSService.KeyUsage.AES_CMAC, type, data, flag);
    }

    /**
     * Sends an empty CVM PIN and then marks the EMV trade as cancelled, so the device call goes
     * out before the state changes.
     */
    public void cancelCvmPin() {
        sendCvmPin("", false);
        emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
    }

    /**
     * On the CVM path it sends the "cancelPin" marker and sets mpocPinCancelled. Otherwise it
     * submits an empty PIN. Unlike cancelPin, it does not change the EMV trade state.
     */
    @Override
    public void cancelMPOCPin() {
        pinCancelled = true;
        if (cvmPinMode) {
            mpocPinCancelled = true;
            sendCvmMPOCPin("cancelPin", false);
        } else {
            submitPinData("");
        }
    }

    /**
     * Both branches end in the CANCEL trade state. They differ only in how the device is told: a
     * "cancelPin" CVM message, or an empty PIN submission.
     */
    @Override
    public void cancelPin() {
        pinCancelled = true;
        if (cvmPinMode) {
            sendCvmPin("cancelPin", false);
            emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        } else {
            submitPinData("");
            emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
        }
    }

    /**
     * Selection index 9 is sent to the device first. The same CANCEL state is then set on both
     * emvApp and emvAppSelector, so both see the cancellation.
     */
    @Override
    public void cancelSelectEmvApp() {
        sendEmvAppSelection(9);
        DoEmvApp app = emvApp;
        DoEmvApp.EmvTradeState state = DoEmvApp.EmvTradeState.CANCEL;
        app.setTradeState(state);
        emvAppSelector.setTradeState(state);
    }

    @Override
    public void cancelSetAmount() {
        Tip.d("cancelSetAmount");
        amountHandler.cancel();
    }

    /**
     * Raises the static cancel flag, mirrors it to the transport and resets the POS status. The
     * LEDs are switched off only when the named companion service package is not installed.
     */
    @Override
    public void cancelTrade() {
        Tip.d("<<<<<<<<<<<<cancelTradeFlag set: ");
        cancelTradeFlag = true;
        pos.setCancelFlag(true);
        resetPosStatus();
        if (!Util.isAppInstalled(appContext, "com.gardazo.sdkservice")) {
            isShowAllLed(false);
        }
        Tip.i("have reseted 2222");
    }

    /**
     * Pads the hex of data's bytes with "00" pairs. The pad count comes from the character count,
     * so for ASCII data the result is a multiple of 8 bytes. Example: "ABCDEFGHIJ" has 10
     * characters, so padLength = 8 - 2 = 6, and 20 hex chars plus six "00" gives 16 bytes. A
     * length of 16 gives padLength 8, which means no padding, and empty data sends "".
     */
    public void cbc_mac(int keyType, int configType, int encryptFlag, String data, int timeout) {
        if (!isBusinessReady()) {
            return;
        }

        this.maxRetries = timeout;
        macKeyType = keyType;
        this.configType = configType;
        macEncryptFlag = encryptFlag;
        // pad the hex data with zero bytes up to a multiple of 8
        int padLength = 8 - data.length() % 8;
        String hexData = "" + Util.byteArray2Hex(data.getBytes());
        if (padLength != 8) {
            for (int i = 0; i < padLength; i++) {
                hexData = hexData + "00";
            }
        }
        Tip.d("str===================================" + hexData);
        setCommandData(hexData);
        sendCommand3(BusinessMode.BusinessMode_CBC_MAC);
    }

    /**
     * While the force flag is set (a connection or trade in progress), this takes the no-check
     * path, which skips isBusinessReady and sendCommand3.
     */
    public void cbc_macAll(int keyType, int configType, int encryptFlag, String data, int timeout) {
        if (isForceCvmFlag()) {
            this.cbc_macNocheck(keyType, configType, encryptFlag, data, timeout);
            return;
        }

        this.cbc_mac(keyType, configType, encryptFlag, data, timeout);
    }

    /**
     * Pads the same way as cbc_mac, but calls cardHandler2.calculateMac directly on pos instead of
     * going through sendCommand3.
     */
    public void cbc_macNocheck(int keyType, int configType, int encryptFlag, String data, int timeout) {
        this.maxRetries = timeout;
        macKeyType = keyType;
        this.configType = configType;
        macEncryptFlag = encryptFlag;
        int padLength = 8 - data.length() % 8;
        String hexData = "" + Util.byteArray2Hex(data.getBytes());
        if (padLength != 8) {
            for (int i = 0; i < padLength; i++) {
                hexData = hexData + "00";
            }
        }

        cardHandler2.calculateMac(pos, keyType, configType, encryptFlag, hexData, timeout);
    }

    /**
     * Expects data that is already hex, so the pad count uses data.length() / 2 as the byte count.
     * Example: "0102030405" is 10 chars, which is 5 bytes, so padLength = 3 and the result is
     * "0102030405000000", 8 bytes.
     */
    public void cbc_macNocheck_cn(int keyType, int configType, int encryptFlag, String data, int timeout) {
        this.maxRetries = timeout;
        macKeyType = keyType;
        this.configType = configType;
        macEncryptFlag = encryptFlag;
        int padLength = 8 - data.length() / 2 % 8;
        String hexData = "" + data;
        if (padLength != 8) {
            for (int i = 0; i < padLength; i++) {
                hexData = hexData + "00";
            }
        }

        cardHandler2.calculateMac(pos, keyType, configType, encryptFlag, hexData, timeout);
    }

    /**
     * Hex-input form of cbc_mac: pads as cbc_macNocheck_cn does, then sends through sendCommand3
     * after the readiness check.
     */
    public void cbc_mac_cn(int keyType, int configType, int encryptFlag, String data, int timeout) {
        if (!isBusinessReady()) {
            return;
        }

        this.maxRetries = timeout;
        macKeyType = keyType;
        this.configType = configType;
        macEncryptFlag = encryptFlag;
        int padLength = 8 - data.length() / 2 % 8;
        if (padLength != 8) {
            for (int i = 0; i < padLength; i++) {
                data = data + "00";
            }
        }
        Tip.d("str===================================" + data);
        setCommandData(data);
        sendCommand3(BusinessMode.BusinessMode_CBC_MAC);
    }

    @Override
    public void cbc_mac_cnAll(int keyType, int configType, int encryptFlag, String data, int timeout) {
        if (isForceCvmFlag()) {
            this.cbc_macNocheck_cn(keyType, configType, encryptFlag, data, timeout);
            return;
        }

        this.cbc_mac_cn(keyType, configType, encryptFlag, data, timeout);
    }

    /**
     * Fills the card-operation fields and sets imageSize to "04" and cardCommandExtra to empty
     * before sendCommand3 reads them.
     */
    public void checkCard(QPOSService.CardsType type, int timeout) {
        if (!isBusinessReady()) {
            return;
        }

        this.usCommand = this.getCardsType(type);
        this.cardCommandExtra = "";
        this.imageSize = "04";
        this.maxRetries = timeout;
        this.sendCommand3(BusinessMode.BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF);
    }

    public void checkDeviceTestResult() {
        if (!isBusinessReady()) {
            return;
        }

        this.sendCommand3(BusinessMode.BusinessMode_CHECK_DEVICE_TEST_RESULT);
    }

    /**
     * Only the BLE and classic Bluetooth modes clear anything. BLE clears the receive buffer of
     * pos itself, while classic clears the scanner's buffer.
     */
    @Override
    public void clearBluetoothBuffer() {
        if ((this.bluetoothManager != null) && (instance != null)) {
            if (communicationMode == QPOSService.CommunicationMode.BLUETOOTH_BLE) {
                ((VPosBluetoothBLE) this.pos).clearReceiveBuffer();
            } else if (communicationMode == QPOSService.CommunicationMode.BLUETOOTH) {
                this.bluetoothManager.clear();
            }
        }
    }

    /**
     * Makes one connection attempt, sends command 255/3 and waits up to 15 for the reply. Only a
     * valid reply disconnects and then sleeps 100 ms, with any interrupt ignored; an invalid reply
     * returns false without disconnecting.
     */
    @Override
    public boolean clearD20Device() {
        if (!this.connectWithRetry(1)) {
            return false;
        }

        ProtocolManager command = new ProtocolManager(255, 3, 5);
        this.pos.sendPacket(command);
        if (this.checkCommandResult(this.pos.receivePacket(15))) {
            this.disconnect("clearD20Device");
            try {
                Thread.sleep(100L);
            } catch (InterruptedException exception) {
            }
            return true;
        }

        return false;
    }

    /**
     * Sends the clear command (82/113). If the device answers with result 0, it polls the record
     * query (82/112) until the first 4 bytes read FFFFFFFF. It returns true only when that state
     * is seen, and every exit disconnects first.
     */
    public boolean clearPosSystemRecords(int timeout) {
        boolean ready = isBusinessReady();
        boolean cleared = false;
        if (!ready) {
            return false;
        }
        if (!isPosAvailable()) {
            return false;
        }
        if (!this.connectWithRetry(1)) {
            return false;
        }

        ProtocolManager clearCommand = new ProtocolManager(82, 113, timeout);
        this.pos.sendPacket(clearCommand);
        PosResponse clearResponse = this.pos.receivePacket(timeout);
        if (!this.checkCommandResult(clearResponse)) {
            this.disconnect("clearPosSystemRecords");
            return false;
        }
        // A valid reply with a non-zero result skips the polling and returns false.
        if (clearResponse.getResult() == 0) {
            // query the records up to three times until they read as erased
            int attempt = 0;
            String records;
            do {
                if (attempt >= 3) {
                    this.disconnect("clearPosSystemRecords");
                    return cleared;
                }
                ProtocolManager queryCommand = new ProtocolManager(82, 112, 10);
                this.pos.sendPacket(queryCommand);
                PosResponse queryResponse = this.pos.receivePacket(10);
                attempt++;
                if (!this.checkCommandResult(queryResponse)) {
                    this.disconnect("clearPosSystemRecords");
                    return cleared;
                }
                // The first 4 response bytes as hex; the loop ends only on all FF, the erased
                // pattern.
                records = Util.byteArray2Hex(queryResponse.getBytes(0, 4));
                Tip.i("records==" + records);
            } while (!records.equals("FFFFFFFF"));
            cleared = true;
        }
        this.disconnect("clearPosSystemRecords");
        return cleared;
    }

    public void close() {
        this.pos.close();
    }

    /**
     * Disconnects first, then unregisters the headset receiver if one is registered and clears the
     * field so it is not unregistered twice.
     */
    public void closeAudio() {
        this.disconnect("closeAudio");
        Context context = this.appContext;
        if (context == null) {
            return;
        }
        HeadsetPlugReceiver receiver = this.audioReceiver;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            this.audioReceiver = null;
        }
    }

    /**
     * automaticDisconnect is set before disconnect is called, so the disconnect runs with it
     * already true.
     */
    public void closeDevice() {
        this.automaticDisconnect = true;
        this.disconnect("closeDevice");
    }

    /**
     * Clears the address before closing the port. It then marks the UART closed in the static
     * handler flag, records DISCONNECTED and tells the listener that no device is present.
     */
    @Override
    public void closeUart() {
        Vpos pos = this.pos;
        if (pos != null) {
            pos.setAddress(null);
            this.pos.close();
        }

        DeviceCommandHandler.uartClosed = true;
        this.setPosExistFlag(false);
        disconnectState = DisconnectState.DISCONNECTED;
        this.notifyNoQposDetected();
    }

    public void closeUartK7() {
        Vpos pos = this.pos;
        if (pos != null && pos instanceof UartKeyboard) {
            ((UartKeyboard) pos).closePort();
        }

        this.setPosExistFlag(false);
        this.notifyNoQposDetected();
    }

    @Override
    public void closeUsb() {
        Vpos pos = this.pos;
        if (pos != null) {
            pos.close();
        }

        this.setPosExistFlag(false);
        this.notifyNoQposDetected();
    }

    /**
     * Example: amount "12.00" encodes to 5 GBK bytes, giving "0000" + "05" + "31322E3030" + "00".
     * A null or empty amount gives "0000" + "00" + "00".
     */
    public void confirmAmount(String amount, int timeout) {
        if (!isBusinessReady()) {
            return;
        }

        this.maxRetries = timeout;
        String commandData = "0000";
        if (amount != null && !amount.equals("")) {
            try {
                int length = amount.getBytes("gbk").length;
                // The payload is "0000", one length byte, the amount in GBK, then a zero
                // terminator. The length byte is the GBK byte count cast to a byte, so counts
                // above 255 wrap. If GBK is unsupported, the payload stays "0000".
                commandData = "0000" + Util.byteArray2Hex(new byte[]{((byte) length)})
                        + Util.byteArray2Hex(amount.getBytes("gbk")) + "00";
            } catch (UnsupportedEncodingException exception) {
            }
        } else {
            commandData = "0000" + Util.byteArray2Hex(new byte[]{(byte) 0}) + "00";
        }

        this.setCommandData(commandData);
        sendCommand3(BusinessMode.BusinessMode_Confirm_Amount);
    }

    /**
     * Rejects the call while the force flag is set (DEVICE_BUSY) or when pos is not a BLE
     * transport. A non-empty address is stored and replaces the transport address if that differs
     * or is unset.
     */
    @Override
    public boolean connectBLE(String address) {
        if (this.pos == null) {
            return false;
        }

        if (this.isForceCvmFlag()) {
            Tip.d("connectBLEisTradeFlag");
            this.onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        }

        if (!(this.pos instanceof VPosBluetoothBLE)) {
            Tip.i("connectBT: is not VPosBluetoothBLE");
            this.onError(QPOSService.Error.UNKNOWN);
            this.setForceCvmFlag(false);
            return false;
        }

        if (address != null && !"".equals(address)) {
            this.amountValue = address;

            if (this.pos.getAddress() == null || (this.pos.getAddress().equals(""))) {
                Tip.w("++++++++++++++++++++++++++");
                this.pos.setAddress(address);
            } else {
                if (!address.equals(this.pos.getAddress())) {
                    Tip.w(">>>>>>>>>>>>>two buletooth");
                    this.pos.setAddress(address);
                }
            }

            // Setting the force flag here makes any further connectBLE call report DEVICE_BUSY
            // until the flag is cleared.
            this.setForceCvmFlag(true);
            this.runDelayedUpdate(30011);
            return true;
        }

        // A null or empty address is still written to the transport, and the call reports that no
        // device was detected.
        this.pos.setAddress(address);
        this.notifyNoQposDetected();
        return false;
    }

    /**
     * Uses a default timeout of 30, and resets POS state before connecting.
     */
    public boolean connectBT(String address) {
        this.resetPosState();
        return this.connectBluetooth(true, 30, address);
    }

    @Override
    public boolean connectBluetoothDevice(int timeout, String address) {
        this.resetPosState();
        return this.connectBluetooth(true, timeout, address);
    }

    /**
     * Only formats 0 to 8 with non-empty data are accepted. The format goes into keyIndex and the
     * data is passed through submitPinData before the command is sent.
     */
    public void converEncryptedBlockFormat(int format, String data) {
        if (format >= 0 && format <= 8 && !TextUtils.isEmpty(data)) {
            if (!isBusinessReady()) {
                return;
            }

            this.keyIndex = format;
            this.submitPinData(data);
            this.sendCommand3(BusinessMode.BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT);
        } else {
            this.onError(QPOSService.Error.INPUT_INVALID);
        }
    }

    public void createRfcommSocketToServiceRecord(boolean secure) {
        Vpos pos = this.pos;
        if (pos != null && pos instanceof VPosBluetoothClassic) {
            VPosBluetoothClassic.getInstance().setCreateRfcommSocket(secure);
        }
    }

    @Override
    public void customInputDisplay(int displayType, int inputType, int maxLength, String text, String initiator,
            int timeout) {
        this.initiator = initiator;
        this.customInputDisplay(displayType, inputType, maxLength, text, timeout);
    }

    protected void initCancelTrade() {
        Tip.d("initCancelTrade; cancelTradeFlag set false");
        cancelTradeFlag = false;
        this.pos.setCancelFlag(cancelTradeFlag);
    }

    /**
     * Raw exchange using command 0x10, subcommand 0. It returns the reply payload only when the
     * reply echoes that command and subcommand, and an empty array otherwise. It neither validates
     * with checkCommandResult nor disconnects.
     */
    public byte[] dataInterchange(byte[] data, int timeout) {
        ProtocolManager command = new ProtocolManager(0x10, 0, timeout, data);
        this.pos.sendPacket(command);
        PosResponse response = this.pos.receivePacket(timeout);
        if (response == null) {
            return new byte[0];
        }

        if ((response.getCommand() == 0x10) && (response.getSubCommand() == 0)) {
            return response.getBytes(0, response.getLength());
        }

        return new byte[0];
    }

    @Override
    public void disConnectBtPos() {
        // Sends command 32 with a timeout of 5 before the Bluetooth teardown.
        this.sendCommandAndReceive(this.pos, 32, 5);
        this.disconnectBT();
    }

    @Override
    public void disconnectBLE() {
        VPosBluetoothBLE ble = this.bleDevice;
        if (ble != null) {
            ble.disconnectGatt();
            this.bleDevice.close();
        }
    }

    @Override
    public void disconnectBT() {
        Tip.d("disconnect buletooth");

        // Disconnects only when the force flag is set and then clears that flag, so a later
        // connect is no longer reported as busy.
        this.btDisconnecting = false;
        if (this.isForceCvmFlag()) {
            this.disconnect("disconnectBT");
            this.setForceCvmFlag(false);
        }

        BleScanner scanner = this.bluetoothManager;
        if (scanner != null) {
            scanner.clear();
        }

        // connectBT(null) first resets POS state through resetPosState, then calls
        // connectBluetooth with a null address.
        this.connectBT(null);
        this.setPosExistFlag(false);
    }

    @Override
    public void displayQRCode(String customDisplayString, String qrCodeY) {
        if (!isBusinessReady()) {
            return;
        }

        this.customDisplayString = customDisplayString;
        this.qrCodeY = qrCodeY;
        // The QR display always uses a fixed timeout of 20, whatever the previous value.
        this.maxRetries = 20;
        this.sendCommand3(BusinessMode.BusinessMode_DISPLAY_QR_CODE);
    }

    @Override
    public void doCheckCard(int timeout) {
        this.doCheckCard(timeout, 0);
    }

    @Override
    public void doEmvApp(QPOSService.EmvOption option) {
        this.setEmvOption(option);
        this.runDelayedUpdate(30003);
    }

    public void doFelicaOp(FelicaOpMode mode, String data, int timeout) {
        if (!isBusinessReady()) {
            return;
        }

        this.maxRetries = timeout;
        this.felicaData = data;
        this.felicaOpMode = mode;
        this.sendCommand3(BusinessMode.BusinessMode_DO_FELICA_OP);
    }

    /**
     * When the force flag is set, this skips the readiness and connect checks and uses the open
     * connection. Only indexes 0 to 9 are queried (command 22/82). On failure or an unknown flag
     * it returns an empty table.
     */
    public Hashtable<String, String> doGetEncryptDataBlock(int index) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        if (!isForceCvmFlag()) {
            if (!isBusinessReady()) {
                return result;
            }
            if (!this.connectWithRetry(1)) {
                return result;
            }
        }

        if (index >= 0 && index <= 9) {
            ProtocolManager command = new ProtocolManager(22, 82, 10, new byte[]{((byte) index)});
            this.pos.sendPacket(command);
            PosResponse response = this.pos.receivePacket(10);
            if (!this.checkCommandResult(response)) {
                return result;
            }

            // During an ICC trade the connection stays open so the trade can continue; otherwise
            // it disconnects once the reply is read.
            if (cachedValueTradeResult != QPOSService.DoTradeResult.ICC) {
                this.disconnect("doGetEncryptDataBlock");
            }

            if (response.getResult() == 0) {
                response.getLength();
                byte flag = response.getByte(0);
                // Flag 0 layout: flag, a 2-byte length, card data, a KCV length byte, KCV, a KSN
                // length byte, KSN, a CRC length byte, CRC. Example: with 16 data bytes (offsets 3
                // to 18), the KCV length byte is at 19 and the KCV is read as 3 bytes from 20.
                // With a KCV length of 3, the KSN length byte is at 23.
                if (flag == 0) {
                    int cardDataLen = Util.byteArrayToInt(response.getBytes(1, 2));
                    String cardDataBlock = Util.byteArray2Hex(response.getBytes(3, cardDataLen));
                    Tip.d("cardEncryptedDataBlock: " + cardDataBlock);
                    int kcvOffset = cardDataLen + 4;
                    byte kcvLen = response.getByte(cardDataLen + 3);
                    String kcv = Util.byteArray2Hex(response.getBytes(kcvOffset, 3));
                    int ksnLenOffset = kcvOffset + kcvLen;
                    Tip.d("encryptedKeyKCV: " + kcv);
                    int ksnOffset = ksnLenOffset + 1;
                    byte ksnLen = response.getByte(ksnLenOffset);
                    String ksn = Util.byteArray2Hex(response.getBytes(ksnOffset, ksnLen));
                    int crcLenOffset = ksnOffset + ksnLen;
                    Tip.d("ksn: " + ksn);
                    String crc32 = Util.byteArray2Hex(response.getBytes(crcLenOffset + 1, response.getByte(crcLenOffset)));
                    Tip.d("crc32: " + crc32);

                    result.put("CardSensitiveData", cardDataBlock);
                    result.put("KCV", kcv);
                    result.put("KSN", ksn);
                    result.put("CRC32", crc32);

                } else if (flag == 1) {
                    int cardDataLen = Util.byteArrayToInt(response.getBytes(1, 2));
                    String cardDataBlock = Util.byteArray2Hex(response.getBytes(3, cardDataLen));
                    Tip.d("cardEncryptedDataBlock: " + cardDataBlock);
                    String crc32 = Util.byteArray2Hex(response.getBytes(cardDataLen + 4, response.getByte(cardDataLen + 3)));
                    Tip.d("crc32: " + crc32);
                    result.put("CardSensitiveData", cardDataBlock);
                    result.put("CRC32", crc32);
                }
            }
        }
        return result;
    }

    /**
     * Translates text suffixes into command bytes: "02Key A" becomes "0260" and "02Key B" becomes
     * "0261". For "05", "add", "reduce" and "restore" become C1, C0 and C2, and any other "05"
     * suffix is sent as given. Other commands pass through unchanged, and the result is stored in
     * dataLength.
     */
    @Override
    public void doMifareCard(String command, int timeout) {
        if (!this.connectWithRetry(1)) {
            return;
        }

        this.maxRetries = timeout;
        if (command.startsWith("02")) {
            String keyType = command.substring(2, command.length());
            if (keyType.equals("Key A")) {
                this.pinBlock = "60";
            } else if (keyType.equals("Key B")) {
                pinBlock = "61";
            }

            command = "02" + pinBlock;
            Tip.i("mif-->" + command + "====" + this.getBlockAddr() + "---" + this.getKeyValue());
        } else if (command.startsWith("05")) {
            String operation = command.substring(2, command.length());
            if (operation.equals("add")) {
                operation = "C1";
            } else if (operation.equals("reduce")) {
                operation = "C0";
            } else if (operation.equals("restore")) {
                operation = "C2";
            }

            Tip.i("05 cmd:" + operation);
            command = "05" + operation;
        }

        this.dataLength = command;
        this.sendCommand3(BusinessMode.BusinessMode_DO_MAFIRE);
    }

    /**
     * maxRetries is set before the readiness check, so it changes even when the test is not sent.
     */
    public void doPosSelfTest(int timeout, PosSelfTestCommand command) {
        this.maxRetries = timeout;
        if (!isBusinessReady()) {
            return;
        }

        this.posSelfTestCmd = command;
        this.sendCommand3(BusinessMode.BusinessMode_POS_SELF_TEST);
    }

    @Override
    public void doSetBuzzerOperation(int value) {
        if (!this.connectWithRetry(1)) {
            return;
        }

        this.cardHandler.setBuzzer(this.pos, value);
    }

    public void doSetManagementKey(String key) {
        if (!this.connectWithRetry(1)) {
            return;
        }

        this.cardHandler.setManagementKey(this.pos, key);
    }

    public void doTrade() {
        this.doTrade(60);
    }

    /**
     * Requires a time string of exactly 14 characters and rejects key indexes of 5 or more. The
     * time is stored with "FF" appended, and the trade type and extra amount are cleared before
     * sending.
     */
    public void doTradeByGood(String time, int keyIndex, int timeout) {

        if (!isBusinessReady()) {
            return;
        }
        if (time == null || "".equals(time) || time.length() != 14) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }
        if (keyIndex >= 5) {
            this.onError(QPOSService.Error.INPUT_INVALID_FORMAT);
            return;
        }

        this.terminalTime = time + "FF";
        this.timeoutSeconds = timeout;
        this.tradeType = "";
        this.amountExtra = "";
        this.keyIndex = keyIndex;
        this.sendCommand3(BusinessMode.BusinessMode_DO_TRADE_BY_GOOD);
    }

    @Override
    public void doTradeLogOperation(QPOSService.DoTransactionType type, int mode) {
        if (!this.connectWithRetry(1)) {
            return;
        }
        this.cardHandler.operateTradeLog(this.pos, type, mode);
    }

    /**
     * Turns off the static pinpad flag before starting card detection; it stays off for later
     * trades.
     */
    public void doTradeNoPinpad(int timeout) {
        pinpadEnabled = false;
        this.doCheckCard(timeout);
    }

    @Override
    public void doTrade_QF(int mode, String amount, String otherAmount, QPOSService.TransactionType type) {
        this.doTrade_QF(mode, amount, otherAmount, type, 0x3C);
    }

    @Override
    public void doUpdateIPEKOperation(String group, String keyData, String ksn, String tracksk, String pinsk,
            String masksk, String key_TDK, String key_PIK, String key_MAK, String key_DEK) {
        if (!this.connectWithRetry(1)) {
            return;
        }

        this.cardHandler2.updateIpek(this.pos, group, keyData, ksn, tracksk, pinsk, masksk, key_TDK, key_PIK, key_MAK, key_DEK);
    }

    public void downloadRsaPublicKey(String rid, String index, String modulus, String exponent, int timeout) {
        this.downloadRsaPublicKey(0, rid, index, modulus, exponent, timeout);
    }

    @Override
    public void fastReadMifareCardData(String key, String block, int maxRetry) {
        // The block and key are stored before calling doMifareCard with command "08", which logs
        // them and sends the command.
        this.setBlockaddr(block);
        this.setKeyValue(key);
        this.doMifareCard("08", maxRetry);
    }

    /**
     * Moves the EMV trade to SET when confirmed and to CANCEL otherwise.
     */
    @Override
    public void finalConfirm(boolean confirmed) {
        if (confirmed) {
            this.emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
            return;
        }

        this.emvApp.setTradeState(DoEmvApp.EmvTradeState.CANCEL);
    }

    @Override
    public void finishMifareCard(int maxRetry) {
        this.doMifareCard("0E", maxRetry);
    }

    @Override
    public void forceOpenUart(int delayMs) {
        // Delays of 500 or more are ignored; the port is still opened, using the last stored
        // delay.
        if (delayMs < 500) {
            this.connectDelayMs = delayMs;
        }
        uartForced = true;
        this.openUart();
    }

    /**
     * Disconnects before notifying, so the listener sees a closed link. If there is no listener,
     * the result is only logged.
     */
    protected void notifyKeyCheckValue(Hashtable<String, String> hashtable) {
        this.disconnect("onGetKeyCheckValue");
        QPOSService.QPOSServiceListener listener = this.listener;
        if (listener != null) {
            listener.onGetKeyCheckValue(hashtable);
            return;
        }

        Tip.e("onGetKeyCheckValue; listener is null");
    }

    public void generateSessionKeys() {
        if (!isBusinessReady()) {
            return;
        }

        // Both branches use the same "0A" argument and differ only in the mode code, chosen by
        // pendingRestart.
        if (!this.pendingRestart) {
            this.generateSessionKeys2("03", "0A", "", "", "");
            return;
        }

        this.generateSessionKeys2("04", "0A", "", "", "");
    }

    public void generateTransportKey(int maxRetry) {
        Tip.d("QPOSService generateTransportKey: " + maxRetry);
        if (!isBusinessReady()) {
            return;
        }
        this.maxRetries = maxRetry;
        this.sendCommand3(BusinessMode.BusinessMode_GENERATE_TRANSPORT_KEY);
    }

    /**
     * The key is cast to RSAPublicKey, so a public key of another type throws ClassCastException.
     * The modulus and exponent are stored as hex for the command.
     */
    public void generateTransportKeyByRSA(PublicKey key, int maxRetry) {
        if (!isBusinessReady()) {
            return;
        }
        RSAPublicKey rk = (RSAPublicKey) key;
        this.cryptKeyD = rk.getModulus().toString(16);
        this.cryptKeyE = rk.getPublicExponent().toString(16);
        this.maxRetries = maxRetry;
        this.sendCommand3(BusinessMode.BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA);
    }

    public void getAESTransmissionKey(int timeout) {
        Tip.d("QPOSService setAESKeyOperation: " + timeout);
        if (!isBusinessReady()) {
            return;
        }

        // aesKey is fixed to "01" before sending, so every call requests the same key option.
        this.aesKey = "01";
        this.maxRetries = timeout;
        this.sendCommand3(BusinessMode.BusinessMode_GET_AES_KEY);
    }

    /**
     * Returns false when there is no transport; otherwise it returns the transport's audio control
     * state.
     */
    public boolean getAudioControl() {
        Vpos pos = this.pos;
        if (pos != null) {
            return pos.getAudioControl();
        }

        return false;
    }
}
