/*
 * Drives a card-payment terminal over one of several links (audio jack, UART, USB, USB OTG,
 * Bluetooth LE). The init methods pick a link singleton and store it in the shared pos field. Most
 * private steps call openVpos(1) first and return quietly when it fails. They then pass pos, along
 * with values stashed in fields such as amount, tradeType, key indexes and config strings, to a
 * helper built in initHandlers. Outcomes reach callers through notify and on callbacks rather than
 * return values. Trade starts block on the volatile busy flag after onRequestTime until the
 * terminal time arrives.
 */
package com.gardazo.xpos;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public final class MPOSService extends QPOSService {

    /**
     * Last raw response kept across calls; checkSecureMode clears it when the device answers with
     * result 0.
     */
    private static byte[] lastResponse;
    /**
     * Singleton created lazily in syncGetInstance. It is volatile so that the double-checked
     * locking there never hands out a partly built object.
     */
    private static volatile MPOSService instance = null;
    /**
     * Static, so it is shared by every caller. When true, startTradeAfterWait goes through
     * setAmountAndTrade. When false, it skips amount entry and calls doTrade directly.
     * initHandlers sets it true and the no-argument getInstance sets it false.
     */
    private static boolean emvTradeFlag = true;
    private static QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
    /**
     * Helper objects below are all built in initHandlers with this service as their owner, so each
     * can call back into it.
     */
    protected DoEmvApp emvApp;
    private PosSelfTestCommand selfTestCommand;
    protected CardDevice tradeHelper;
    private CardHandler tradeProcessor;
    protected DeviceCommandHandler cardHandler;
    private EmvDataManager emvDataManager;
    private boolean btDisconnecting;
    private CardInputHandler cardInputHandler;
    private ApduBatchSender apduBatchSender;
    private CommandHelper cardHelper;
    private AmountHandler connectionHelper;
    private Context ctx;
    private String cardType;
    private DeviceConfig deviceConfig;
    private String tradeType;
    private SaveCustomParam customParamSaver;
    private GetMifareCard mifareCard;
    private CardHelper cardHelper2;
    private String eccPublicKey;
    private String bitStringValue;
    protected FelicaOpMode felicaOpMode;
    private String felicaData;
    private int macKeyIndex;
    private int macCryptModeValue;
    /**
     * Set only by checkSecureMode from the second byte of the device reply.
     */
    private SecureChannelMode secureChannelMode;
    private int macEncryptFlag;
    public Console console;
    private String pendingData;
    private String encryptedData;
    private String responseData;
    private String requestData;
    private Hashtable<String, String> cvmKeyMap;
    private String cvmKeyList;
    private String deviceName;
    private QPOSService.TR31KeyType tr31KeyType;
    private boolean autoReconnect;
    private String keyValue;
    private String pinLength;
    private boolean pinRequesting;
    protected boolean tradeInProgress;
    private QPOSService.MacKeyType macKeyType;
    private boolean encryptFlag;
    private QPOSService.DataKeyType dataKeyType;
    private QPOSService.MacDataInputType macDataInputType;
    private QPOSService.DataInputType dataInputType;
    private boolean supportCashBack;
    private AmountChecker amountChecker;
    private boolean bluetoothOn;
    private ConfigHandler bleHandler;
    private boolean directMode;
    private boolean cardInfoObtainFlag;
    protected LedHandler emvHandler;
    private QPOSService.TestCommand testCommand;
    /**
     * Used as the value passed to receiveResponse in checkSecureMode and as the last argument of
     * most helper calls here. Other callers pass fixed values such as 15 instead.
     */
    private DataFormat dataFormat = DataFormat.OLD;
    private int maxRetries = 5;
    private String responseText = "";
    private String bootloaderVersion = "";
    private String appDataTemp = "";
    private HeadsetPlugReceiver audioReceiver = null;
    private boolean bleScanning = false;
    private String defaultCode = "00";
    /**
     * Cleared before onRequestTime and polled every 30 ms by the trade wait loops. Code outside
     * these loops must set it true for a trade to proceed. It is volatile so the polling thread
     * sees that write.
     */
    private volatile boolean busy = false;
    private String cardsType = "";
    private int resultCode = -1000;
    private String dataString = "";
    private String textString = "";
    private String hexString = "";
    private String serviceName;
    public Vpos pos;
    private String amount;
    private String cashbackAmount;
    private String terminalTime;
    private String amountExtra;
    private String randomString;
    private String extraAmountString;
    private String tradeTime;
    private int amountIconIndex;
    private String amountIcon;
    private String cardSerial;
    private String keyData;
    private String emvConfigData;
    /**
     * Reset to 0 before every customParamSaver.save call, so each segment upload starts at offset
     * 0.
     */
    private int segmentOffset;
    private int timeoutSeconds;
    private String tradeResult;
    private String tradeData;
    private boolean pendingFlag;
    private boolean forceReconnect;
    private int cardSlot;
    private int keyIndex;
    private String deviceMode;
    private String deviceAddress;
    private boolean audioControlFlag;
    private String customDisplayString;
    private QPOSService.CardTradeMode cardTradeMode;
    private boolean isPosConnected;
    private String cardDataIn;
    private String cardDataOut;
    private boolean secureChannelOpen;
    /**
     * Insertion-ordered map handed to apduBatchSender.sendBatch, so entries are sent in the order
     * they were put.
     */
    private LinkedHashMap<Integer, String[]> apduBatch;

    private enum SecureChannelMode {
        ECDH,
        DH
    }

    /**
     * Selects the DeviceModeSwitcher singleton as the link and marks no terminal as present until
     * a connection proves otherwise.
     */
    private void initPosService() {
        pos = DeviceModeSwitcher.getInstance();
        setPosExistFlag(false);
    }

    /**
     * Returns false when there is no Context or no wired headset. When a headset is plugged in, it
     * marks the terminal present and registers a headset-plug receiver once. Later calls see
     * audioReceiver set and return true without checking the headset again.
     */
    private boolean initHeadsetReceiver() {

        if (ctx == null) {
            return false;
        }
        if (audioReceiver == null) {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            //如果耳机插入
            boolean isPlug = audioManager.isWiredHeadsetOn();
            if (!isPlug) {
                return isPlug;
            } else {
                setPosExistFlag(isPlug);
                audioReceiver = new HeadsetPlugReceiver();
                //动态注册
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
                ctx.registerReceiver(audioReceiver, intentFilter);
                return true;
            }
        }
        return true;
    }

    private void runCardReaderStep() {
        if (!openVpos(1)) {
            return;
        }
        cardInputHandler.readCard(pos);
    }

    /**
     * Sends a fixed configuration command and waits with 15 as the receive argument. The &&
     * short-circuits, so getResult is read only after checkCommandResult accepts the response.
     * True means the device answered with result 0.
     */
    private boolean sendConfigCommand() {
        PosCommand posCmd = new PosCommand(32, 7, 15, Util.HexStringToByteArray("020401000000"));
        pos.sendCommand(posCmd);
        PosResponse response = pos.receiveResponse(15);
        return checkCommandResult(response) && response.getResult() == 0;
    }

    /**
     * The d20 helpers read or write one sysfs control file each under the charger platform device.
     * Reads return what readFirstCharOfFile yields for that file, and writes pass the int straight
     * to writeIntToFile.
     */
    public static String d20CtsStateRead() {
        return readFirstCharOfFile("/sys/devices/platform/charger/sp_uart_cts_state");
    }

    public static String d20PowerOnAndOffRead() {
        return readFirstCharOfFile("/sys/devices/platform/charger/sp_power_ctrl");
    }

    public static void d20Rst(int value) {
        writeIntToFile("/sys/devices/platform/charger/sp_rst", value);
    }

    public static String d20RstRead() {
        return readFirstCharOfFile("/sys/devices/platform/charger/sp_rst");
    }

    public static void d20Wake(int value) {
        writeIntToFile("/sys/devices/platform/charger/sp_wake", value);
    }

    public static String d20WakeRead() {
        return readFirstCharOfFile("/sys/devices/platform/charger/sp_wake");
    }

    /**
     * Synchronous MAC request: returns the helper's result string, or null when the link cannot be
     * opened. The asynchronous twin is requestMac.
     */
    private String queryTradeData() {
        if (!openVpos(1)) {
            return null;
        }

        return emvDataManager.syncCalculateMac(pos, macKeyIndex, macCryptModeValue, macEncryptFlag, getTransactionKey(), maxRetries);
    }

    /**
     * Clears the secure-channel flag and sets pos to command mode 1 and encrypt mode 0. It touches
     * pos without a null check, so a link must already be chosen.
     */
    private void resetSecureChannel() {
        secureChannelOpen = false;
        pos.setCommandMode(1);
        pos.setEncryptMode(0);
    }

    /**
     * Starts the card trade from stored amount fields. The trade is sent only when the amount is
     * ready and checkAmount passes. For tradeType "04" the cashback amount must also be valid.
     */
    private void waitSetAmountState() {
        if (!openVpos(1)) {
            return;
        }
        Tip.i("waitSetAmountState");
        if (amountChecker.isAmountReady()) {
            boolean checkvalue = checkAmount(amount);
            // For any tradeType other than "04" the ternary yields checkvalue again, so only the
            // main amount is checked.
            if (checkvalue && (tradeType.equals("04") ? isValidAmount(cashbackAmount) : checkvalue)) {
                // A non-empty extraAmountString picks the setAmount overload that also carries it;
                // otherwise the shorter overload is used.
                if (!extraAmountString.equals("") && extraAmountString.length() > 0) {
                    String extra = extraAmountString;
                    if (extra != null) {
                        tradeProcessor.setAmount(amountIconIndex, randomString, amount, tradeTime, timeoutSeconds, extra, pos);
                        return;
                    }
                }
                tradeProcessor.setAmount(amountIconIndex, randomString, amount, tradeTime, timeoutSeconds, pos);
                return;
            }
        } else {
            disconnect("doTrade_QF__");
            notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
        }
    }

    /**
     * Builds every helper with this as owner and restores trade defaults: 60 s trade timeout, key
     * index 0, emvTradeFlag true. Because emvTradeFlag is static, this also undoes the false value
     * set by the no-argument getInstance.
     */
    private void initHandlers() {
        emvHandler = new LedHandler(this);
        emvApp = new DoEmvApp(this);
        tradeHelper = new CardDevice(this);
        tradeProcessor = new CardHandler(this);
        cardHandler = new DeviceCommandHandler(this);
        mifareCard = new GetMifareCard(this);
        amountChecker = new AmountChecker(this);
        bleHandler = new ConfigHandler(this);
        emvDataManager = new EmvDataManager(this);
        cardInputHandler = new CardInputHandler(this);
        apduBatchSender = new ApduBatchSender(this);
        cardHelper = new CommandHelper(this);
        connectionHelper = new AmountHandler(this);
        deviceConfig = new DeviceConfig(this);
        customParamSaver = new SaveCustomParam(this);
        console = new Console(this);
        timeoutSeconds = 60;
        keyIndex = 0;
        emvTradeFlag = true;
        setVolumeFlag(true);
        setEmvFlag(false);
    }

    private void startTradeAfterWait() {
        if (!openVpos(1)) {
            return;
        }
        // The static flag chooses between full amount entry with checks (setAmountAndTrade) and a
        // direct doTrade after only waiting for the terminal time.
        if (emvTradeFlag) {
            Tip.d("iskeyboard==" + emvTradeFlag);
            setAmountAndTrade();
            return;
        } else {
            // busy is cleared before onRequestTime, so a true value left from an earlier request
            // cannot end the wait early. The loop polls every 30 ms with no time limit, and an
            // interrupt ends it without starting the trade.
            busy = false;
            onRequestTime();
            // wait until the terminal time has been supplied
            while (true) {
                if (!busy) {
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                } else {
                    break;
                }
            }
            // amountIcon is cleared and doTrade gets an empty icon on this path, so no icon chosen
            // for an earlier trade carries over.
            amountIcon = "";
            tradeProcessor.doTrade(pos, amount, timeoutSeconds, "", terminalTime, randomString, tradeTime, keyIndex, cardTradeMode, tradeType, amountExtra, customDisplayString);
        }

    }

    /**
     * Each initX method below stores a different link singleton in pos and marks the terminal
     * absent until connected. initUartGood also sets the EMV flag true.
     */
    private void initServiceUart() {
        Tip.d("[QPOSService] initServiceUart:            ");
        pos = VPosServiceUart.getInstance(ctx);
        Tip.d("[QPOSService] initServiceUart:            " + pos);
        setPosExistFlag(false);
    }

    public static String getAudioVersion() {
        return String.valueOf(A01Kernel.getInstance().java_get_jni_version());
    }

    /**
     * Returns the audio-mode instance and then sets the static emvTradeFlag false. Because this
     * runs after the overload returns, later trades take the direct doTrade branch in
     * startTradeAfterWait.
     */
    @Deprecated
    public static MPOSService getInstance() {
        MPOSService m = getInstance(QPOSService.CommunicationMode.AUDIO);
        emvTradeFlag = false;
        return m;
    }

    private void requestPosId(int timeout) {
        if (!openVpos(1)) {
            return;
        }
        Tip.i("ddd get posid ===");
        cardHandler.getPosId(pos, timeout);
    }

    /**
     * Uploads emvConfigData as the EMV application segment. Only failure is reported here, through
     * notifyCustomConfigResult(false, "").
     */
    private void loadEmvAppParams() {
        if (!openVpos(1)) {
            return;
        }
        segmentOffset = 0;
        boolean ret = customParamSaver.save(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, segmentOffset, emvConfigData);
        if (!ret) {
            notifyCustomConfigResult(ret, "");
        }
    }

    private void initSound() {
        Tip.i("initSound");
        cardHelper2 = CardHelper.getInstance(ctx);
        cardHelper2.init();
    }

    private void sendEncryptCommand(int timeout) {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.encryptData(pos, getTransactionKey(), timeout);
    }

    /**
     * Same as loadEmvAppParams but for the CAPK segment; again only failure is reported here.
     */
    private void loadEmvCapkParams() {
        if (!openVpos(1)) {
            return;
        }
        segmentOffset = 0;
        boolean ret = customParamSaver.save(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, segmentOffset, emvConfigData);
        if (!ret) {
            notifyCustomConfigResult(ret, "");
        }
    }

    /**
     * pos is assigned before the null check, so it can end up null. The close callback is
     * installed only on a real instance and routes a USB close to closeUsb.
     */
    private void initUsbOtgService() {
        Tip.d("initUSBOTGCDCACM;");
        UsbOtgService usbOtgService = UsbOtgService.getInstance();
        pos = usbOtgService;
        if (usbOtgService != null) {
            usbOtgService.setCloseCallback(new UsbOtgService.CloseCallback() {
                @Override
                public void onClose() {
                    closeUsb();
                }
            });
        }
        setPosExistFlag(false);
    }

    private void sendDeviceCommand(int cmd) {
        if (!openVpos(1)) {
            return;
        }
        cardHandler.runSelfTest(pos, cmd, "");
    }

    /**
     * Expects emvConfigData as two comma-separated parts, for example "A,B": "A" goes to the
     * application segment and "B" to CAPK. CAPK is uploaded only if the first save succeeded. One
     * notification then reports the combined outcome, success or failure.
     */
    private void loadEmvParams() {
        if (!openVpos(1)) {
            return;
        }
        String[] arr = emvConfigData.split(",");
        segmentOffset = 0;
        boolean ret = customParamSaver.save(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, segmentOffset, arr[0]);
        if (ret) {
            segmentOffset = 0;
            ret = customParamSaver.save(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, segmentOffset, arr[1]);
        }
        notifyCustomConfigResult(ret, "");
    }

    private void initUart() {
        Tip.d("[QPOSService] initUart:            ");
        pos = UartService.getInstance();
        Tip.d("[QPOSService] initUart:            " + pos);
        setPosExistFlag(false);
    }

    private void sendDecryptCommand() {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.decryptData(pos, getTransactionKey(), maxRetries);
    }

    /**
     * getTransactionKey is read as a hex string and converted to bytes before sending, with
     * encryptFlag choosing the helper's mode.
     */
    private void sendHexCommand() {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.sendHexData(pos, Util.HexStringToByteArray(getTransactionKey()), encryptFlag);
    }

    private void initUartGood() {
        Tip.d("[QPOSService] initUartGood:            ");
        setEmvFlag(true);
        pos = UartGoodService.getInstance();
        Tip.d("[QPOSService] initUartGood:            " + pos);
        setPosExistFlag(false);
    }

    private void queryDeviceStatus(int timeout) {
        if (!openVpos(1)) {
            return;
        }
        cardHandler.queryStatus(pos, timeout);
    }

    private void sendPosIdCommand() {
        if (!openVpos(1)) {
            return;
        }
        cardHandler.sendIdData(pos, bitStringValue, maxRetries);
    }

    /**
     * Sends a mode query and reads the reply. Command code 53 in the reply marks the terminal
     * disconnected and returns false. On result 0 it records the terminal as connected and picks
     * the key-exchange mode from the second response byte.
     */
    private boolean checkSecureMode() {
        if (!openVpos(1)) {
            return false;
        }
        PosCommand posCmd = new PosCommand(65, 30, 10, Util.HexStringToByteArray("01"));
        pos.sendCommand(posCmd);
        PosResponse response = pos.receiveResponse(maxRetries);
        if (response != null && response.getCommandCode() == 53) {
            isPosConnected = false;
            return false;
        }
        if (!checkCommandResult(response)) {
            return false;
        }
        if (response.getResult() == 0) {
            lastResponse = null;
            isPosConnected = true;
            // The response bytes become a hex string, two characters per byte. substring(2, 4) is
            // therefore the second byte: bytes 00 02 give "0002", then "02", which selects ECDH.
            String responseData = Util.byteArray2Hex(response.getBytes(0, response.getLength()));
            // With two or more bytes, "01" means DH and "02" means ECDH, and any other value
            // leaves secureChannelMode unchanged. A reply shorter than two bytes defaults to DH.
            if (response.getLength() >= 2) {
                String secureModeFlag = responseData.substring(2, 4);
                Tip.d("secureMode:" + secureModeFlag);
                if ("01".equals(secureModeFlag)) {
                    secureChannelMode = SecureChannelMode.DH;
                } else if ("02".equals(secureModeFlag)) {
                    secureChannelMode = SecureChannelMode.ECDH;
                }
            } else {
                secureChannelMode = SecureChannelMode.DH;
            }
            return true;
        } else {
            return false;
        }
    }

    private void sendPosIdCommandAgain() {
        if (!openVpos(1)) {
            return;
        }
        cardHandler.sendIdData(pos, bitStringValue, maxRetries);
    }

    private void initUsb() {
        Tip.d("initUsb;");
        pos = UsbService.getInstance();
        setPosExistFlag(false);
    }

    private void requestMac() {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.calculateMac(pos, macKeyIndex, macCryptModeValue, macEncryptFlag, getTransactionKey(), maxRetries);
    }

    /**
     * Automatic reconnect is turned off while the firmware is written, so a link drop during the
     * update does not trigger a reconnect. It is restored afterwards. BLE links switch to transfer
     * mode 2 for the transfer.
     */
    private synchronized void upgradeCpu() {
        if (!openVpos(1)) {
            return;
        }
        pos.setAddress(deviceAddress);
        if (pos instanceof BluetoothLink) {
            ((BluetoothLink) pos).setReconnectEnabled(false);
        }
        if(pos instanceof VPosBluetoothBLE){
            pos.setTransferMode(2);
        }
        Vpos.UPDATE_STATE r = pos.updateFirmware(deviceAddress, btDisconnecting);
        if (pos instanceof BluetoothLink) {
            ((BluetoothLink) pos).setReconnectEnabled(true);
        }
        Tip.w("QPOSService doUpgradeCpu disConnect()");
        // The link is always dropped after an update, whatever the result, before the result is
        // mapped to a callback. A state outside the listed branches produces no notification.
        disconnect("doUpgradeCpu");
        Tip.d("doUpgradeCpu retuslt : " + r);
        if (r == Vpos.UPDATE_STATE.SUCCESS) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (r == Vpos.UPDATE_STATE.FAIL) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        } else if (r == Vpos.UPDATE_STATE.LOWPOWER) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_LOWPOWER);
        } else if (r == Vpos.UPDATE_STATE.PACKED_ERROR) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_PACKET_VEFIRY_ERROR);
        } else if (r == Vpos.UPDATE_STATE.USBRECONNECT) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.USB_RECONNECTING);
        }
    }

    /**
     * Both branches fetch the BLE singleton and apply the static btConnType. The terminal-present
     * flag is cleared only when no link was chosen before.
     */
    private void initBluetoothBle() {
        if (pos != null) {
            pos = null;
            pos = VPosBluetoothBLE.getInstance();
            Tip.i("initbluetoothble 1");
            pos.setBtConnType(btConnType);

        } else {
            pos = VPosBluetoothBLE.getInstance();
            Tip.i("initbluetoothble 2");
            setPosExistFlag(false);
            pos.setBtConnType(btConnType);
        }
    }

    private void sendTransactionKey() {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.sendKey(pos, getTransactionKey(), maxRetries);
    }

    /**
     * Same flow as upgradeCpu but through updateFirmwareMp. Its richer result set maps one to one
     * onto UpdateInformationResult values.
     */
    private void upgradeCpuMp() {
        if (!openVpos(1)) {
            return;
        }
        pos.setAddress(deviceAddress);
        if (pos instanceof BluetoothLink) {
            ((BluetoothLink) pos).setReconnectEnabled(false);
        }
        if (pos instanceof VPosBluetoothBLE) {
            pos.setTransferMode(2);
        }
        Vpos.UPDATE_STATE_MP r = pos.updateFirmwareMp(deviceAddress, btDisconnecting);
        if (pos instanceof BluetoothLink) {
            ((BluetoothLink) pos).setReconnectEnabled(true);
        }
        Tip.w("QPOSService doUpgradeCpu disConnect()");
        disconnect("doUpgradeCpu");
        Tip.d("doUpgradeCpu retuslt : " + r);
        if (r == Vpos.UPDATE_STATE_MP.OK) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_SUCCESS);
        } else if (r == Vpos.UPDATE_STATE_MP.CMD_ERROR) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_CMD_ERROR);
        } else if (r == Vpos.UPDATE_STATE_MP.SIGNATURE_ERROR) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_SIGNATURE_ERROR);
        } else if (r == Vpos.UPDATE_STATE_MP.FRAME_LENGTH_ERROR) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_FRAME_LENGTH_ERROR);
        } else if (r == Vpos.UPDATE_STATE_MP.DATA_FORMAT_ERROR) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_DATA_FORMAT_ERROR);
        } else if (r == Vpos.UPDATE_STATE_MP.WRITE_VALUE_ERROR) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_WRITE_VALUE_ERROR);
        } else if (r == Vpos.UPDATE_STATE_MP.UPGRADE_NOT_FINISH) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPGRADE_NOT_FINISH);
        } else if (r == Vpos.UPDATE_STATE_MP.FAIL) {
            notifyFirmwareUpdate(QPOSService.UpdateInformationResult.UPDATE_FAIL);
        }
    }

    private void sendPinCommand(int timeout) {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.sendPin(pos, getTransactionKey(), timeout);
    }

    private void sendKeyData() {
        if (!openVpos(1)) {
            return;
        }
        apduBatchSender.sendBatch(pos, apduBatch);
    }

    /**
     * Writes the given int to the D20 power-control sysfs file; d20PowerOnAndOffRead reads the
     * same file back.
     */
    public static void powerOnAndOffD20(int value) {
        writeIntToFile("/sys/devices/platform/charger/sp_power_ctrl", value);
    }

    private void queryTagData() {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.queryTags(pos, getTransactionKey(), maxRetries);
    }

    private void writeTagData() {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.writeTags(pos, getTransactionKey(), maxRetries);
    }

    private void requestDeviceState() {
        if (!openVpos(1)) {
            return;
        }
        cardHandler.requestDeviceState(pos);
    }

    /**
     * Reads device info synchronously and returns true only when the "content" map's
     * hardwareVersion contains "CR100". A null info map or content map gives false.
     */
    private boolean isCr100Device() {
        Hashtable<String, Object> h = syncGetQposInfo(1);
        if (h != null) {
            Hashtable<String, String> h2 = (Hashtable<String, String>) h.get("content");
            if (h2 != null) {
                String vid = h2.get("hardwareVersion");
                Tip.d("syncGetInfo:" + vid);
                if (vid.contains("CR100")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void sendFelicaCommand() {
        if (!openVpos(1)) {
            return;
        }
        Tip.d("pos==" + pos + " felicaOpMode" + felicaOpMode + " felicaParas" + felicaData);
        connectionHelper.doFelica(pos, felicaOpMode, felicaData, maxRetries);
    }

    private void deleteTagData() {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.deleteTags(pos, getTransactionKey(), maxRetries);
    }

    /**
     * Creates the singleton once under the class lock. It then stores the Context on every call: a
     * ContextMarker is kept as is, and anything else is replaced by its application context. Null
     * returns come from setPosMode or syncSetConext failing; the singleton and its Context stay
     * set even then. A null Context throws IllegalArgumentException.
     */
    @Deprecated
    public static MPOSService syncGetInstance(QPOSService.CommunicationMode mode, Context ctx) {
        if (ctx == null) {
            Tip.w("syncGetInstance; context null");
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if (instance == null) {
            synchronized (MPOSService.class) {
                if (instance == null) {
                    Tip.d("[QPOSService] qposService getInstance() == null");
                    instance = new MPOSService();
                }
            }
        }
        if (ctx instanceof ContextMarker) {
            instance.ctx = ctx;
        } else {
            instance.ctx = ctx.getApplicationContext();
        }
        if (!instance.setPosMode(mode)) {
            return null;
        }
        if (!instance.syncSetConext(instance.ctx)) {
            return null;
        }
        return instance;
    }

    /**
     * Passes the command string held in testCommand to the helper, so testCommand must be set
     * before this runs; sendSelfTestCommand does the same with selfTestCommand.
     */
    private void sendTestCommand(int cmd) {
        if (!openVpos(1)) {
            return;
        }
        cardHandler.runTest(pos, cmd, testCommand.command);
    }

    private void sendSelfTestCommand(int cmd) {
        if (!openVpos(1)) {
            return;
        }
        cardHandler.runSelfTest(pos, cmd, selfTestCommand.command);
    }

    /**
     * Cancels the terminal's current operation. Before initialisation a plain resetPos is used;
     * after it, resetWithTimeout with 40. If the link cannot be opened, DEVICE_BUSY is reported.
     * The link is disconnected in every case, and an exception leaves f at the value it had when
     * thrown.
     */
    private boolean exitTrade() {
        Tip.w("exit; will exit pos trade");
        boolean f = false;
        try {
            f = openVpos(1);
            if (f) {
                if (!isInited()) {
                    Tip.d("!1620 inquiring reset");
                    f = resetPos(pos);
                } else {
                    Tip.d("1620 Inquiry canceled by user");
                    f = resetWithTimeout(pos, 40);
                }
            } else {
                onError(QPOSService.Error.DEVICE_BUSY);
            }
        } catch (Exception e) {
            Tip.e("exit; connect e: " + e.toString());
        }
        disconnect("exit disConnect() 2");
        return f;
    }

    private void requestEccPublicKey() {
        if (!openVpos(1)) {
            return;
        }
        Tip.i("stratr doGetDeviceECCPublicKey");
        cardHandler.getDeviceEccPublicKey(pos, eccPublicKey, maxRetries);
    }

    /**
     * Drops the link, pauses 50 ms, then reopens and resets the terminal. Any exception is
     * swallowed, so the result is false unless the reset itself returned true. The link is
     * disconnected again before returning.
     */
    private boolean reconnectAndReset() {
        boolean b = false;

        try {
            disconnect("exit disConnect(");
            Thread.sleep(50);
            b = openVpos(1);
            if (b) {
                b = resetPos(pos);
            }
        } catch (Exception e) {
        }
        disconnect("exit disConnect() 2");
        return b;
    }

    private void startEmvProcess() {

        if (!openVpos(1)) {
            return;
        }
        emvApp.start(pos, cardType, cardSerial, randomString);
    }

    /**
     * Like reconnectAndReset, but the reset sits in a loop whose bound of 1 allows a single
     * attempt. The result is appended to the final disconnect tag.
     */
    private boolean exitAndDisconnect() {
        boolean b = false;
        try {
            disconnect("exit disConnect() 1");
            Thread.sleep(50);
            b = openVpos(1);
            if (b) {
                for (int i = 0; i < 1; i++) {
                    b = resetPos(pos);
                    if (b) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }
        disconnect("exit disConnect() 2" + b);
        return b;
    }

    private void sendRawCommand(int timeout) {
        if (!openVpos(1)) {
            return;
        }
        emvDataManager.sendRawData(pos, Util.HexStringToByteArray(getTransactionKey()), timeout);
    }

    /**
     * Full amount-entry trade. If the amount is not ready, the trade is reported as CANCEL. If
     * checkAmount fails, it returns without any callback. Otherwise it waits for the terminal time
     * as startTradeAfterWait does, then chooses the trade call.
     */
    private void setAmountAndTrade() {

        boolean f = amountChecker.isAmountReady();
        Tip.d("set amount f = " + f);
        if (f) {
            Tip.d("set amount ");
            boolean checkvalue = checkAmount(amount);
            Tip.i("check==========");
            if (checkvalue) {
                // busy is cleared before asking for the time, so only a reply to this request ends
                // the wait. An interrupt restores the interrupt flag and abandons the trade.
                busy = false;
                onRequestTime();
                // wait until the terminal time has been supplied
                while (true) {
                    if (!busy) {
                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    } else {
                        break;
                    }
                }
                Tip.i("this is subtime =" + terminalTime);
                // Cashback is checked only for tradeType "04". When that check fails, no trade is
                // sent and nothing is reported.
                if (!tradeType.equals("04") || isValidAmount(cashbackAmount)) {
                    // When card info is returned, the console sends the trade without the cashback
                    // amount. Otherwise tradeProcessor sends it with cashbackAmount appended.
                    if (isCardInfoReturned()) {
                        Tip.d("pos:" + pos.toString() + "\ntradeAmount:" + amount
                                + "\ndo_trade_timeout:" + timeoutSeconds + "\namountIcon:" + amountIcon + "\nterminalTime:"
                                + terminalTime + "\nrandomString:" + randomString + "\nrandomString:" + randomString + "\nextraString:" + tradeTime + "\nkeyIndex:" + keyIndex + "\ncardTradeMode:" + cardTradeMode + "\ntradeType:" + tradeType + "\ncurrencyCode:" + amountExtra + "\ncustomDisplayString:" + customDisplayString);
                        console.doTrade(pos, amount, timeoutSeconds, amountIcon, terminalTime, randomString, tradeTime, keyIndex, cardTradeMode, tradeType, amountExtra, customDisplayString);
                    } else {
                        Tip.d("pos:" + pos.toString() + "\ntradeAmount:" + amount
                                + "\ndo_trade_timeout:" + timeoutSeconds + "\namountIcon:" + amountIcon + "\nterminalTime:" + terminalTime
                                + "\nrandomString:" + randomString + "\nextraString:" + tradeTime + "\nkeyIndex:" + keyIndex + "\ncardTradeMode:" + cardTradeMode + "\ntradeType:" + tradeType + "\ncurrencyCode:" + amountExtra + "\ncustomDisplayString:" + customDisplayString + "\nother amount" + cashbackAmount);
                        tradeProcessor.doTradeWithOtherAmount(pos, amount, timeoutSeconds, amountIcon, terminalTime, randomString, tradeTime, keyIndex, cardTradeMode, tradeType, amountExtra, customDisplayString, cashbackAmount);
                    }
                }
            }
        } else {
            notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
        }
    }

    /**
     * XORs the first 8 bytes of d with k and returns a new 8-byte array. For example, 0x0F ^ 0xF0
     * gives 0xFF. Both inputs need at least 8 bytes, or the loop throws
     * ArrayIndexOutOfBoundsException; bytes past index 7 are ignored.
     */
    public static byte[] xor8(byte[] d, byte[] k) {
        byte[] buffer = new byte[8];
        for (int i = 0; i < 8; i++) {
            buffer[i] = (byte) (d[i] ^ k[i]);
        }
        return buffer;
    }

    /**
     * Waits 500 ms after opening the link before writing. An interrupt during the wait is only
     * logged, and the write still happens.
     */
    private void sendAfterDelay() {
        if (!openVpos(1)) {
            return;
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Tip.e(e);
        }
        emvDataManager.writeData(pos, getTransactionKey(), maxRetries);
    }

    /**
     * Opens the link and hands pos to apduBatchSender.start; sendKeyData instead sends the stored
     * apduBatch through sendBatch.
     */
    private void startApduSender() {
        if (!openVpos(1)) {
            return;
        }
        apduBatchSender.start(pos);
    }

}
