/*
 * Extends QPOSService with terminal-session state held in fields that simple setters write and
 * protected getters read, plus enums for command options and business modes. It also runs three
 * helpers. A headset-plug broadcast receiver updates the presence flag and raises either no-device
 * or disconnect handling. A Runnable opens the link held by the static instance's pos and reports
 * whether the terminal connected. Another Runnable writes a list of EMV AID and RID entries
 * through emvDataManager, clearing each table once before its first entry, and reports one
 * combined result. The last two helpers read pos, and the UART task reaches it through instance,
 * so both must be set before those tasks run.
 */
package com.gardazo.xpos;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import com.gardazo.xpos.bean.emvCofig.EmvAidConfig;
import com.gardazo.xpos.bean.emvCofig.EmvRidConfig;
import com.gardazo.xpos.bean.emvCofig.inter.EmvConfigItem;
import java.util.ArrayList;
import java.util.Iterator;

public final class MPOSService extends QPOSService {

    /**
     * Static reference read by OpenUartTask; being volatile, a value written on one thread is
     * visible to the task running on another.
     */
    private static volatile MPOSService instance = null;

    /**
     * Terminal link that both runnables send through; when OpenUartTask runs with uartSetup true
     * it casts this to VPosServiceUart, so it must be that type then or a ClassCastException is
     * thrown.
     */
    public Vpos pos;

    private UsbDevice usbDevice;
    private EmvDataManager emvDataManager;
    private QPOSService.UsbOTGDriver usbDriver;
    private boolean connectedFlag;
    /**
     * Delay passed to handleQposConnected by OpenUartTask once the link opens successfully.
     */
    private int connectDelayMs;
    /**
     * Set to true by the headset receiver when the jack is unplugged while a terminal was marked
     * present.
     */
    private boolean automaticDisconnect;
    private int checkValueLength;
    private QPOSService.CHECKVALUE_KEYTYPE checkValueKeyType;
    private boolean autoReconnect2;
    private int retryCount2;

    private int keyIndex2;
    private int lastStatus = 0;

    private boolean mPOCPinRequesting;

    private String statusText;
    private String extraInfo;
    private String cachedData;

    @Override
    public void setMPOCPinRequesting(boolean mPOCPinRequesting) {
        this.mPOCPinRequesting = mPOCPinRequesting;
    }

    @Override
    public void setMafireLen(int mafirelen) {
        lastStatus = mafirelen;
    }

    @Override
    public void setPanSalt(boolean salt) {
        panSalt = salt;
    }

    @Override
    public void setPosDisplayAmountFlag(boolean flag) {
        posDisplayAmountFlag = flag;
    }


    @Override
    public void setPosInputAmountFlag(boolean flag) {
        downloadingFlag = flag;
    }

    @Override
    public void setQuickEmv(boolean flag) {
        quickEmv = flag;
    }

    @Override
    public void setTransTypeValue(String transTypeValue) {
        this.transTypeValue = transTypeValue;
    }

    @Override
    public void setUsbDevice(UsbDevice device) {
        this.usbDevice = device;
    }

    @Override
    public void setReUpdateFirmwareFlag(boolean flag) {
        connectedFlag = flag;
    }

    @Override
    public void setSupportCashBack(boolean supportCashBack) {
        this.supportCashBack = supportCashBack;
    }

    public void setPosExistFlag(boolean posExistFlag) {
        posExist = posExistFlag;
    }


    public void setVolumeFlag(boolean volumeFlag) {
        audioControlFlag = volumeFlag;
    }

    protected boolean isEmvStarted() {
        return cardInfoObtainFlag;
    }

    protected boolean isPasswordRequired() {
        return forceCvmNotRequired;
    }

    protected boolean isCardInserted() {
        return cardInserted;
    }

    protected boolean isSignatureRequired() {
        return pendingRestart;
    }

    boolean isInited() {
        return cardInfoFlag;
    }

    protected String getTerminalMerchantId() {
        return amountPoint;
    }

    protected boolean isPosDisplayAmountFlag() {
        return posDisplayAmountFlag;
    }

    protected String getDeviceInfo() {
        return asciiData;
    }

    public enum FelicaStatusCode {
        NFC_FELICA_SUCCESS, NFC_FELICA_PARAM_ERROR, NFC_FELICA_POLL_ERROR, NFC_FELICA_OPERATION_ERROR, NFC_FELICA_RAW_TRANS_ERROR, NFC_FELICA_TIMEOUT, NFC_FELICA_ERROR_END

    }

    public enum FelicaOpMode {
        POWER_ON, SEND_APDU, POWER_OFF

    }

    public enum MifareCardOperationType {
        ADD, REDUCE, RESTORE
    }

    public enum MifareCardErrorCode {
        NFC_MIFARE_OK, NFC_MIFARE_PARAM_ERROR, NFC_MIFARE_TIMEOUT_ERROR, NFC_MIFARE_CRC_ERROR, NFC_MIFARE_NACK_ERROR, NFC_MIFARE_POLL_ERROR, NFC_MIFARE_OPERATION_ERROR, NFC_MIFARE_ERROR_END,
    }

    private int retryCount4;

    public enum AnalyseDigEnvelopMode {
        ENCRYPT_ENV, SIGNATURE_ENV
    }

    private int retryCount3;

    public enum MACCryptMode {
        DES_CBC, DES_ECB
    }

    private static enum macType {
        MAC_KEY_ENCRYPT, MAC_UNIONPAY_DOUBLE, MAC_UNIONPAY_SINGLE
    }

    private boolean quickEmv = false;

    public enum PanStatus {
        DEFAULT, PLAINTEXT, ENCRYPTED
    }

    public enum BLuConfigMode {

        BLU_PIN_CODE, BLU_MAC_ADDRESS, BLU_NAME
    }

    public enum AmountType {
        MONEY_TYPE_NONE, MONEY_TYPE_RMB, MONEY_TYPE_DOLLAR, MONEY_TYPE_CUSTOM_STR
    }

    public enum LEDType {
        FIXED_COLOR,
        RGB_COLOR
    }

    public enum LEDDirection {
        ALL, LEFT, RIGHT, UP, DOWN
    }

    public enum LEDStatus {
        ON, OFF, BLINKS
    }

    public enum BuzzerType {
        COMMON,
        PAYMENT_SUCCESS,
        PAYMENT_ERROR,
        PAIRING_SUCCESS,

    }

    /**
     * Each constant carries the integer code given in its declaration, held in command.
     */
    public enum PosSelfTestCommand {
        GET_VERSION(16),
        POS_SELF_TEST(17);

        /**
         * Package-private and assigned only by the enum constructor, so each constant's code is
         * fixed at class load.
         */
        int command;

        PosSelfTestCommand(int command) {
            this.command = command;
        }
    }

    protected CardDevice tradeHelper;
    protected String transTypeValue;
    private String bootloaderVersion = "";

    private VPosBluetoothBLE bleDevice;

    private boolean busy = false;


    private BroadcastReceiver receiver = null;

    /**
     * Registered handler for plug broadcasts that moves posExist between true and false and
     * triggers the matching connect or disconnect path.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Tip.d("onReceive action : " + action);
            Tip.d("--- : android.intent.action.HEADSET_PLUG");
            // This check only logs; the state handling below runs for any delivered intent that
            // carries a state extra, whatever its action.
            if ("android.intent.action.HEADSET_PLUG".equals(action)) {
                Tip.d("ok ok ok ok " + action);
            }
            // With hasExtra guarding, the default of 0 in getIntExtra is never used for a missing
            // extra; state values other than 0 and 1 fall through both branches and change
            // nothing.
            if (intent.hasExtra("state")) {
                if (intent.getIntExtra("state", 0) == 0) {
                    Tip.d("state no no: 0");
                    // An unplug while no terminal was marked present only reports that no device
                    // was detected and leaves every flag as it was.
                    if (!posExist) {
                        handleNoQposDetected();
                    } else {
                        automaticDisconnect = true;
                        // The session is torn down and the trade flag cleared only when
                        // isForceCvmFlag returns true; otherwise only the flags below change
                        // before the disconnect handler runs.
                        if (MPOSService.this.isForceCvmFlag()) {
                            disconnect("MyBroadcastReceiver");
                            setTradeFlag(false);
                        }
                        // posExist is cleared before handleQposDisconnected is called, so that
                        // handler already sees the terminal as absent.
                        setPosExistFlag(false);
                        handleQposDisconnected();

                    }
                } else if (intent.getIntExtra("state", 0) == 1) {
                    Tip.d("state ok ok: 1");
                    // On plug-in the volume is set first, then the terminal is marked present,
                    // then a short wait follows; no connected callback is raised from here.
                    MPOSService.this.setVolume(getContext());
                    setPosExistFlag(true);
                    waitShortDelay();

                }
            }
        }

    }

    /**
     * Returns 0 for any arguments and sends nothing to the terminal.
     */
    public int syncResetZRCard(int second, int thirdType, int msgID) {
        return 0;
    }

    private boolean panSalt;

    private int pollCount;
    /**
     * Static, so the value is shared by every instance of this class; setPinPadFlag writes it and
     * it starts as true.
     */
    private static boolean emvTradeFlag = true;
    private boolean connectedFlag2;
    private boolean posDisplayAmountFlag;
    private boolean cardInserted;
    private boolean forceCvmNotRequired;
    private boolean cardInfoObtainFlag;
    private boolean cardInfoFlag;
    private String amountPoint;
    private boolean supportCashBack;
    private boolean pendingRestart;
    private boolean audioControlFlag;
    private String qrCodeY;
    private boolean downloadingFlag;

    /**
     * Writes the static emvTradeFlag, so the change applies across all instances rather than only
     * this one.
     */
    public void setPinPadFlag(boolean pinPadFlag) {
        emvTradeFlag = pinPadFlag;
    }


    private enum DisconnectState {
        UNKNOW,
        DISCONNECTING,
        DISCONNECTED
    }

    protected enum ResetState {
        INIT,
        RESETING,
        RESETED
    }

    protected enum DataFormat {
        OLD
    }

    private static enum SecureChannelMode {
        ECDH,
        DH
    }

    private String asciiData;


    /**
     * The ordinal of each constant follows declaration order, so inserting a constant anywhere but
     * the end shifts the ordinal of every later one.
     */
    private enum BusinessMode {

        BusinessMode_DO_TRADE,
        BusinessMode_IS_CARD_EXIST,
        BusinessMode_GET_POS_ID,
        BusinessMode_GET_POS_INFO,
        BusinessMode_GET_POS_KSN,
        BusinessMode_DO_TRADE_QF,
        BusinessMode_UPDATE_FIRMWARE,
        BusinessMode_SIGNATURE,
        BusinessMode_GET_PIN,
        BusinessMode_POWER_ON_ICC,
        BusinessMode_POWER_OFF_ICC,
        BusinessMode_SEND_APDU,
        BusinessMode_SET_SLEEP_TIME,
        BusinessMode_GET_POS_CARDNO,
        BusinessMode_LCD_SHOW_CUSTOM_DIDPLAY,
        BusinessMode_SET_LOGO_CUSTOM_DISPLAY,
        BusinessMode_UPDATE_FIRMWARE_TMK_ZZ,
        BusinessMode_UPDATE_WORKKEY,  //更新主密钥和PIN,MAC,磁道密钥
        BusinessMode_CALCULATE_MAC,
        BusinessMode_UPDATE_EMV_CONFIG,
        BusinessMode_UPDATE_EMV_APP_CONFIG,
        BusinessMode_UPDATE_EMV_CAPK_CONFIG,
        BusinessMode_READ_EMV_APP_CONFIG,
        BusinessMode_READ_EMV_CAPK_CONFIG,
        BusinessMode_GET_MPU_CARD_INFO,
        BusinessMode_GET_ICC_EMV_DATA,
        BusinessMode_SET_MASTER_KEY,
        BusinessMode_DO_MAFIRE,
        BusinessMode_DO_SETBUZZER_TIME,
        BusinessMode_DO_ONSETBUZZER,
        BusinessMode_DO_ONGETBUZZER,
        BusinessMode_VIPOS_BATCH_SEND_APDU,
        BusinessMode_UPDATE_EmvCAPK,
        BusinessMode_UPDATE_EmvAPP,
        BusinessMode_SAVE_USER_DATA,
        BusinessMode_READ_USER_DATA,
        BusinessMode_UPGRADE_CPU,
        BusinessMode_UPGRADE_CPU_MP,
        BusinessMode_DOWNLOAD_RSA_PUBLICKEY,
        BusinessMode_DO_INTO_MENU,
        BusinessMode_UPDATE_RSA,
        BusinessMode_DO_UPDATE_MASTER_KEY,
        BusinessMode_DO_UPDATE_MASTER_KEY_2,
        BusinessMode_DO_UPDATE_MASTER_KEY_3,
        BusinessMode_DO_PINKEY_TDES,
        BusinessMode_UPDATE_FIRMWARE_TSK_ZZ,
        BusinessMode_DO_UPDATE_MASTER_BY_RANDOM,
        BusinessMode_SET_MerchantID,
        BusinessMode_SET_TerminalID,
        BusinessMode_SET_VENDORID,
        BusinessMode_Get_Input_Amount,
        BusinessMode_SET_SystemDateTime,
        BusinessMode_POWER_ON_NFC,
        BusinessMode_SEND_APDU_NFC,
        BusinessMode_POWER_OFF_NFC,
        BusinessMode_SET_TerminalMerchantID,
        BusinessMode_getMagneticTrackPlaintext,//获取数据
        BusinessMode_4011,
        BusinessMode_CBC_MAC,
        BusinessMode_READ_BUSINESS_CARD,       //获取名片信息
        BusinessMode_WRITE_BUSINESS_CARD,      //置入名片信息
        BusinessMode_Confirm_Amount,
        BusinessMode_GET_PIN1071,
        BusinessMode_CUSTOM_INPUT_DISPLAY,

        BusinessMode_DO_TRADE_BY_GOOD,
        BusinessMode_DO_EncryptData,
        BusinessMode_SEND_String_APDU,
        BusinessMode_GENERATE_SESSIOIN_KEYS,
        BusinessMode_GET_PUBLIC_RSA,
        BusinessMode_GET_DEVICE_PUBKEY,
        BusinessMode_GET_CHECKVALUE_KEYTYPE,
        BusinessMode_SET_POS_BLU_CONFIG,
        BusinessMode_SET_AES_KEY,
        BusinessMode_GET_AES_KEY,
        BusinessMode_MAKE_DATA_SIGNATURE,
        BusinessMode_CONVER_ENCRYPTED_BLOCK_FORMAT,
        BusinessMode_TEST_POS_FUNCTION,
        BusinessMode_POS_SELF_TEST,
        BusinessMode_CALCULATE_RSA,
        BusinessMode_INIT_PKI,
        BusinessMode_Request_PIN_Start,
        BusinessMode_PIN_MAP_Sync,
        BusinessMode_Get_Pin_Input,
        BusinessMode_REQUEST_CVM_PIN,
        BusinessMode_SET_SHUTDOWN_TIME_ON_CONNECTED,
        BusinessMode_GET_SHUTDOWN_TIME_ON_CONNECTED,
        BusinessMode_GET_TOKEN,
        BusinessMode_SEND_TR_31_KEY,

        BusinessMode_SET_D20_SLEEPTIME,
        BusinessMode_GET_D20_SLEEPTIME,
        BusinessMode_GET_POS_CERTIFICATE_INFO,
        BusinessMode_Donwnload_Production_Param,
        BusinessMode_DOUBLE_MAC_SHA,
        BusinessMode_UPDATE_KEY_TR_31,
        BusinessMode_GET_D20_STATUS,
        BusinessMode_READ_GAS_CARD,
        BusinessMode_WRITE_GAS_CARD,
        BusinessMode_GENERATE_TRANSPORT_KEY,
        BusinessMode_DO_FELICA_OP,

        BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY,
        BusinessMode_ANALYSE_DIG_ENVELOP,
        BusinessMode_DISPLAY_QR_CODE,
        BusinessMode_CHECK_DEVICE_TEST_RESULT,
        BusinessMode_Get_SP_LOG,


        BusinessMode_REQUEST_CSR,
        BusinessMode_STORE_CERTIFICATES,
        BusinessMode_STORE_SERVER_CERTIFICATES,
        BusinessMode_GET_DATA_SIGNATURE,
        BusinessMode_GET_DEVICE_SIGNING_CERT,
        BusinessMode_SYNC_VERSION_INFO,
        BusinessMode_GET_SERVER_CERT,

        BusinessMode_OPERATE_LED_BY_TYPE,
        BusinessMode_PLAY_BUZZER_BY_TYPE,
        BusinessMode_DO_SET_LED_COLOR,
        BusinessMode_DO_GET_LED_COLOR,

        BusinessMode_OPERATE_ALL_CARDS_WITH_POWER_ON_OFF,
        BusinessMode_GET_REAL_TIME_SELFDESTRUCT_STATUS,
        BusinessMode_GET_SELF_DESTRUCT_RECORDS,

        BusinessMode_GENERATE_TRANSPORT_KEY_BY_RSA,
        BusinessMode_GET_DEVICE_CERT_AND_SIGNATURE,
        BusinessMode_GET_DEVICE_ECC_PUBLIC_KEY,
        BusinessMode_UPDATE_SERVER_ECC_PUBLIC_KEY,
        BusinessMode_SET_MASTER_KEY_BASEKLK,
        BusinessMode_UPDATE_DATA_WITH_KEY
    }


    /**
     * Static nested task that reaches the service only through the static instance field, not
     * through an enclosing object.
     */
    private static class OpenUartTask implements Runnable {

        private boolean uartSetup;

        public OpenUartTask(boolean uartSetup) {
            this.uartSetup = uartSetup;
        }

        @Override
        public void run() {
            // If instance or its pos is null the task returns without opening anything and without
            // any connected or disconnected callback.
            if (instance != null) {
                if (instance.pos != null) {
                    // The demo-mode switch is applied before open so the UART link opens with it
                    // already set.
                    if (uartSetup) {
                        VPosServiceUart usbservice = (VPosServiceUart) instance.pos;
                        usbservice.setDemoMode(true);
                    }
                    // Exactly one of handleQposConnected or handleQposDisconnected follows, chosen
                    // by the boolean that open returns.
                    boolean opened = instance.pos.open();
                    Tip.d("thread open :" + opened);
                    if (opened) {
                        instance.handleQposConnected(instance.connectDelayMs);
                    } else {
                        instance.handleQposDisconnected();
                    }
                }
            }
        }
    }

    private boolean pendingFlag;

    /**
     * Inner task that pushes AID and RID configuration items to the terminal in list order and
     * reports one result. With [aid1, rid1, aid2] it sends Clear(0), Add aid1, Clear(1), Add rid1,
     * Add aid2.
     */
    class EmvAidRidWriter implements Runnable {
        private ArrayList<EmvConfigItem> items;

        //构造函数, 初始化emvAidConfigList;
        public EmvAidRidWriter(ArrayList<EmvConfigItem> emvAidConfigList) {
            this.items = emvAidConfigList;
        }

        @Override
        public void run() {
            // Once the loop ends, whether normally or by break, notifyCustomConfigResult is called
            // exactly once. With an empty list no command is sent and the result is true with an
            // empty message.
            PosResponse posResponse = null;
            // Starts true and becomes false on the first failed clear or add; later successes
            // never set it back.
            boolean doResult = true;
            // aid and rid record whether each table has already been cleared, so the clear is sent
            // at most once per table per run.
            boolean aid = false;
            boolean rid = false;
            StringBuffer failedAids = new StringBuffer();
            // Items that are neither EmvAidConfig nor EmvRidConfig are passed over without any
            // command or failure entry.
            Iterator<EmvConfigItem> iterator = items.iterator();
            while (iterator.hasNext()) {

                EmvConfigItem emvConfigItem = iterator.next();

                if (emvConfigItem instanceof EmvAidConfig) { //区分是AidConfigItem 还是RIDConfigItem
                    if (!aid) {
                        posResponse = emvDataManager.a(pos, QPOSService.EMVDataOperation.Clear, null, 0);
                        // A command counts as successful only when checkCommandResult accepts the
                        // response and its f() value is 0; both conditions are required.
                        if (checkCommandResult(posResponse) && posResponse.f() == 0) {
                            aid = true;
                        } else {
                            doResult = false;
                            failedAids.append("AID cleanup failed");
                            // A failed clear ends the whole loop, so no later item of either kind
                            // is written and the message ends with this cleanup note.
                            break;
                        }

                    }
                    // The trailing 0 selects the AID table, matching the Clear sent above; RID
                    // commands use 1.
                    posResponse = emvDataManager.a(pos, QPOSService.EMVDataOperation.Add, ((EmvAidConfig) emvConfigItem).d(), 0);

                    // A failed add does not stop the loop; the remaining items are still written
                    // and only the failure is recorded.
                    if (!checkCommandResult(posResponse) || posResponse.f() != 0) {

                        doResult = false;
                        // Failure entries are appended back to back with no separator, so failing
                        // AIDs X and Y give "AID:XAID:Y".
                        String aidValue = ((EmvAidConfig) emvConfigItem).c();
                        failedAids.append("AID");
                        failedAids.append(":");
                        failedAids.append(aidValue);
                    }
                } else if (emvConfigItem instanceof EmvRidConfig) {
                    if (!rid) {
                        // Same clear-once logic as for AIDs, but sent with table selector 1 and
                        // triggered by the first RID item in the list.
                        posResponse = emvDataManager.a(pos, QPOSService.EMVDataOperation.Clear, null, 1);
                        if (checkCommandResult(posResponse) && posResponse.f() == 0) {
                            rid = true;
                        } else {
                            doResult = false;
                            failedAids.append("RID cleanup failed");
                            break;
                        }

                    }
                    posResponse = emvDataManager.a(pos, QPOSService.EMVDataOperation.Add, ((EmvRidConfig) emvConfigItem).c(), 1);
                    if (!checkCommandResult(posResponse) || posResponse.f() != 0) {
                        doResult = false;
                        String ridValue = ((EmvRidConfig) emvConfigItem).d();
                        // The logged text ends with a literal "0" character after the RID value;
                        // that character is not added to the failure message.
                        Tip.d("RID==" + ridValue + "0");
                        failedAids.append("RID");
                        failedAids.append(":");
                        failedAids.append(ridValue);
                    }
                }
            }

            //执行回调方法
            notifyCustomConfigResult(doResult, failedAids.toString());
        }

    }
}
