/*
 * Relays device results to the registered listener, builds and encrypts PIN blocks, sends
 * parameter sets to the terminal, checks certificate chains and exposes session state. Most notify
 * methods first call disconnect with the callback's name, then either call the matching listener
 * method or log an error when no listener is set. The progress, device-found, display and
 * app-selection notifiers skip the disconnect, and the trade-result notifier skips it for ICC and
 * bad-swipe outcomes. The raw exchanges with the terminal all go through the shared pos link.
 * Static fields hold the session keys, the communication mode and the single shared instance.
 */
package com.gardazo.xpos;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import com.gardazo.xpos.bean.BtEntity;
import com.gardazo.xpos.bean.ChipHostEntity;
import com.gardazo.xpos.bean.CommonEntity;
import com.gardazo.xpos.bean.CustomEntity;
import com.gardazo.xpos.bean.ParamEntity;
import com.gardazo.xpos.bean.RtcParamEntity;
import com.gardazo.xpos.bean.SysEntity;
import com.gardazo.xpos.bean.UserEntity;
import com.gardazo.xpos.utils.AESUtil;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Notification callbacks that forward results to the listener, PIN block encryption,
// parameter download, certificate chain checks, and simple state accessors.
public final class MPOSService extends QPOSService {

    /**
     * Session key bytes handed out by getUsbSessionKey; the getter returns this same array
     * reference, so a caller that changes its contents changes the shared key.
     */
    private static byte[] usbSessionKey;
    /**
     * MAC key counterpart of usbSessionKey, returned the same way by getUsbSessionMACKey.
     */
    private static byte[] sessionMacKey;
    /**
     * Volatile so a write from one thread is seen by others; isInitialized returns this flag.
     */
    private static volatile boolean cancelTradeFlag = false;
    /**
     * Static, so one mode is shared by every instance; it starts as UNKNOW and
     * getCommunicationMode reads it.
     */
    private static CommunicationMode communicationMode = CommunicationMode.UNKNOW;
    /**
     * Volatile shared instance returned by getQposService; it starts null, so callers must handle
     * a null result.
     */
    private static volatile MPOSService instance = null;

    /**
     * Device link used by exchangeHex, readFixedLength and requestCommandByFlag, and passed to
     * emvHandler when parameters are sent.
     */
    public Vpos pos;
    protected boolean busy2;
    /**
     * DataFormat declares only OLD, so this field can only hold OLD or null.
     */
    private DataFormat dataFormat = DataFormat.OLD;
    private int pinRetries;
    private int batchNumber;
    private String cvmKeyList;
    private String pinLength;
    private String formatId;
    private boolean forceCvmFlag;
    private String terminalTime;
    private String tradeType;
    private String amount;
    private String cashbackAmount;
    private String amountPoint;
    private String extraAmountString;
    private UsbDevice usbDevice;
    protected DoEmvApp emvApp;
    private String pinAlgorithm;
    private boolean directMode;
    protected LedHandler emvHandler;
    protected boolean businessReady;
    private boolean audioControlFlag;
    private boolean pendingFlag;
    private boolean supportCashBack;
    protected CardDevice cardDevice;
    private boolean cardInfoPending;
    private QPOSService.UsbOTGDriver usbDriver;
    private boolean clsSelectSupported;
    private int emvVersion;
    private CardTradeMode cardTradeMode;
    private boolean cardInfoReturned = false;
    private boolean mPOCPinRequesting;
    private QPOSService.DoTradeResult tradeResult;
    /**
     * Starts empty rather than null, so getBlockAddr returns a string until setBlockaddr replaces
     * it.
     */
    private String blockAddr = "";
    private boolean quickTradeFlag;
    private String signatureData;
    private boolean debitOrCreditFlag;
    /**
     * Returned by getTransactionType; starts as the two-character code "00".
     */
    private String defaultCode = "00";
    private boolean operatingMifare;
    private boolean forceCvmNotRequired;
    private int retryCount;
    private boolean cardInserted;
    private boolean connectedFlag;
    private boolean btDisconnecting;
    private QPOSService.EmvOption emvOption;
    private String encipherKey;
    protected int delayCheckingCardTime;
    private String transactionKey;
    private boolean quickEmv = false;
    private boolean cancelPending;
    protected boolean busy;
    private String firmwareType;
    private boolean cardInfoObtainFlag;
    private int asciiLength = 0;
    private boolean forceCvmRequiredUnused;
    private boolean saveLog = false;
    private boolean automaticDisconnect;
    private Context appContext;
    /**
     * Returned by getTimeout; starts at 200.
     */
    private int timeoutMs = 200;
    private int lastStatus = 0;
    private String deviceName;
    private String sessionId;
    private String terminalInfo;
    private String cardNumber;
    private int cardSlot;
    private boolean downloadingFlag;
    private DoTradeHandler tradeHelper;
    private boolean tradeRunning;
    private boolean pinEntryActive;
    private String deviceAddress;
    private String terminalId;
    private String merchantId;
    private int keyIndex;
    private int tradeTimeout;
    private String customData = "";
    private String currencyCode;
    private int amountIconIndex;

    // Builds a format 4 PIN block from the PIN digits, random data and PAN,
    // then encrypts it with the AES key taken from the hashtable
    private String encryptPinBlock(Hashtable<String, String> data, byte[] pinDigits) {
        // RandomData must hold at least 16 characters, because the first 16 are cut from it below
        // and substring throws on anything shorter.
        String randomData = data.get("RandomData") == null ? "" : data.get("RandomData");
        String pan;
        if (data.get("PAN") == null) {
            pan = "";
        } else {
            pan = data.get("PAN");
        }
        String aesKey;
        if (data.get("AESKey") == null) {
            aesKey = "";
        } else {
            aesKey = data.get("AESKey");
        }
        if (data.get("isOnlinePin") != null) {
            String onlinePin = data.get("isOnlinePin");
        }
        if (data.get("pinTryLimit") != null) {
            String pinTryLimit = data.get("pinTryLimit");
        }
        // The count goes into the block as one hex digit, so the layout holds only for 1 to 14
        // digits; with more, the padding loop below runs zero times.
        int pinCount = pinDigits.length;
        String pinHex = "";
        // Each digit becomes its hex character, so digits 0 to 9 map to "0" to "9"; for example
        // {1,2,3,4} gives "1234".
        for (int index = 0; index < pinDigits.length; index++) {
            pinHex = pinHex + Integer.toHexString(pinDigits[index]).toUpperCase();
        }
        // For four digits this gives "441234", and the loop adds 14 - 4 = 10 "A" characters,
        // making a 16-character field such as "441234AAAAAAAAAA".
        String pinField = "4" + Integer.toHexString(pinCount) + pinHex;
        for (int index = 0; index < 14 - pinCount; index++) {
            pinField = pinField + "A";
        }
        // The 16-character PIN field plus 16 random characters gives 32 hex characters, one
        // 16-byte block.
        String plainPinBlock = pinField + randomData.substring(0, 16);
        int panLength = pan.length();
        String panBlock;
        // Short PANs get 13 - length leading zeros and 19 trailing zeros; a 10-digit PAN gives
        // "000" + PAN + 19 zeros, which is 32 characters.
        if (panLength < 12) {
            String padding = "0";
            for (int index = 0; index < 12 - panLength; index++) {
                padding = padding + "0";
            }
            panBlock = padding + pan + "0000000000000000000";
        } else {
            // leading digit is the PAN length minus 12, padded with zeros to 32 digits
            panBlock = pan.length() - 12 + pan;
            // The int subtraction happens before the string join, so a 16-digit PAN gives "4" +
            // PAN, 17 characters, and 31 - 16 = 15 zeros bring it to 32.
            for (int index = 0; index < 31 - panLength; index++) {
                panBlock = panBlock + "0";
            }
        }
        // The plain PIN block is encrypted first, that ciphertext is combined with the PAN block
        // through Util.xor16, and the result is encrypted again with the same key; both hex
        // strings must decode to 16 bytes.
        return AESUtil.encrypt(aesKey,
                Util.xor16(Util.HexStringToByteArray(AESUtil.encrypt(aesKey, plainPinBlock)), Util.HexStringToByteArray(panBlock)));
    }

    @Override
    protected void notifyMpuCardInfo(Hashtable<String, String> cardInfo) {

        // disconnect runs before the listener check, so the session is closed even when no
        // listener is registered.
        this.disconnect("onReturnMPUCardInfo");
        if(this.listener != null) {
            this.listener.onReturnMPUCardInfo(cardInfo);
        } else {
            Tip.e("onReturnMPUCardInfo; listener is null");
        }

    }

    protected void notifyCheckCardResult(boolean success, Hashtable<String, String> result) {

        this.disconnect("onReturnCheckCardResult");
        if(this.listener != null) {
            this.listener.onReturnCheckCardResult(success, result);
        } else {
            Tip.e("onReturnCheckCardResult; listener is null");
        }

    }

    protected void notifyPowerOnNfcResult(boolean success, QPOSService.CardsType cardsType, String atr, int atrLength) {

        this.disconnect("onReturnPowerOnNFCResult");
        if(this.listener != null) {
            this.listener.onReturnPowerOnNFCResult(success, cardsType, atr, atrLength);
        } else {
            Tip.e("onReturnPowerOnNFCResult; listener is null");
        }

    }

    protected void notifyNfcApduResult(boolean success, String apdu, int apduLength) {

        this.disconnect("onReturnNFCApduResult");
        if(this.listener != null) {
            this.listener.onReturnNFCApduResult(success, apdu, apduLength);
        } else {
            Tip.e("onReturnNFCApduResult; listener is null");
        }

    }

    @Override
    protected void notifyPosFirmwareUpdateProgress(int progress) {

        // Unlike most notifiers this one does not call disconnect, so each progress report leaves
        // the connection as it is.
        if(this.listener != null) {
            this.listener.onReturnPosFirmwareUpdateProgressResult(progress);
        } else {
            Tip.e("onReturnUpdatePosFirmwareProgressResult; listener is null");
        }

    }

    @Override
    protected void notifyBatchSendApduResult(LinkedHashMap<Integer, String> results) {

        // The results map is keyed by integer and keeps insertion order, and it is passed to the
        // listener as received.
        this.disconnect("onReturnBatchSendAPDUResult");
        if(this.listener != null) {
            this.listener.onReturnBatchSendAPDUResult(results);
        } else {
            Tip.e("onReturnBatchSendAPDUResult; listener is null");
        }

    }

    protected void notifyCustomEmvList(Map<String, String> emvList) {

        this.disconnect("onReturnGetCustomEMVListResult");
        if(this.listener != null) {
            this.listener.onReturnGetCustomEMVListResult(emvList);
        } else {
            Tip.e("onReturnGetCustomEMVListResult; listener is null");
        }
    }

    protected void notifyDeviceFound(BluetoothDevice device) {

        // No disconnect here, so discovering a device leaves any current connection untouched.
        if(this.listener != null) {
            this.listener.onDeviceFound(device);
        } else {
            Tip.e("onDeviceFound; listener is null");
        }

    }

    @Override
    protected void notifyCustomConfigResult(boolean success, String result) {

        this.disconnect("onReturnCustomConfigResult");
        if(this.listener != null) {
            this.listener.onReturnCustomConfigResult(success, result);
        } else {
            Tip.e("onReturnCustomConfigResult; listener is null");
        }

    }

    protected void notifyDoInputCustomStr(boolean success, String value, String extra) {

        this.disconnect("onReturnDoInputCustomStr");
        if(this.listener != null) {
            this.listener.onReturnDoInputCustomStr(success, value, extra);
        } else {
            Tip.e("onReturnDoInputCustomStr; listener is null");
        }

    }

    @Override
    protected void notifyPowerOnIccResult(boolean success, String ksn, String atr, int atrLength) {

        this.disconnect("onReturnPowerOnIccResult");
        if(this.listener != null) {
            this.listener.onReturnPowerOnIccResult(success, ksn, atr, atrLength);
        } else {
            Tip.e("onReturnPowerOnIccResult; listener is null");
        }

    }

    protected void notifyPowerOffFelicaResult(FelicaStatusCode statusCode) {

        this.disconnect("onReturnPowerOffFelicaResult");
        if(this.listener != null) {
            this.listener.onReturnPowerOffFelicaResult(statusCode);
        } else {
            Tip.e("onReturnPowerOffFelicaResult; listener is null");
        }

    }

    protected void notifySendApduFelicaResult(FelicaStatusCode statusCode, String responseLength, String response) {

        this.disconnect("onReturnSendApduFelicaResult");
        if(this.listener != null) {
            this.listener.onReturnSendApduFelicaResult(statusCode, responseLength, response);
        } else {
            Tip.e("onReturnSendApduFelicaResult; listener is null");
        }

    }

    protected void notifyUpdateWorkKeyResult(QPOSService.UpdateInformationResult result) {

        // This method and notifyUpdateWorkKeyData both use the same disconnect tag and listener
        // name, and they differ only in which listener overload they call.
        this.disconnect("onRequestUpdateWorkKeyResult");
        if(this.listener != null) {
            this.listener.onRequestUpdateWorkKeyResult(result);
        } else {
            Tip.e("onRequestUpdateWorkKeyResult; listener is null");
        }

    }

    protected void notifyUpdateWorkKeyData(QPOSService.UpdateInformationResult result, Hashtable<String, String> data) {

        // Calls the two-argument listener overload, which also carries the returned key data.
        this.disconnect("onRequestUpdateWorkKeyResult");
        if(this.listener != null) {
            this.listener.onRequestUpdateWorkKeyResult(result, data);
        } else {
            Tip.e("onRequestUpdateWorkKeyResult; listener is null");
        }

    }

    protected void notifyRequestDisplay(QPOSService.Display display) {

        // Logs a trace line before dispatch and does not disconnect, so a display request leaves
        // the connection as it is.
        Tip.d("<<<<<<<<<<<<excut start: onRequestDisplay");
        if(this.listener != null) {
            this.listener.onRequestDisplay(display);
        } else {
            Tip.e("onRequestDisplay; listener is null");
        }

    }

    protected void notifyDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> data) {

        // The result is stored before any other step, so it is recorded even when no listener is
        // set.
        this.tradeResult = result;
        // ICC and BAD_SWIPE results keep the connection open; every other result disconnects
        // first.
        if(result != QPOSService.DoTradeResult.ICC && result != QPOSService.DoTradeResult.BAD_SWIPE) {
            this.disconnect("onDoTradeResult");
        }

        if(this.listener != null) {
            // A null data table is replaced by an empty Hashtable, so the listener never receives
            // null here.
            if(data == null) {
                this.listener.onDoTradeResult(result, new Hashtable());
            } else {
                this.listener.onDoTradeResult(result, data);
            }
        } else {
            Tip.e("onDoTradeResult; listener is null");
        }

    }

    protected void notifySelectEmvApp(ArrayList<String> appList) {

        // No disconnect, so the connection stays as it is while the listener handles the
        // application list.
        if(this.listener != null) {
            this.listener.onRequestSelectEmvApp(appList);
        } else {
            Tip.e("onRequestSelectEmvApp; listener is null");
        }

    }

    protected void notifyBatchReadMifareCardResult(String message, Hashtable<String, List<String>> cardData) {

        this.disconnect("onBatchReadMifareCardResult");
        if(this.listener != null) {
            this.listener.onBatchReadMifareCardResult(message, cardData);
        } else {
            Tip.e("onBatchReadMifareCardResult; listener is null");
        }

    }

    protected void notifyTransactionResult(QPOSService.TransactionResult result) {

        this.disconnect("onRequestTransactionResult");
        if(this.listener != null) {
            this.listener.onRequestTransactionResult(result);
        } else {
            Tip.e("onRequestTransactionResult; listener is null");
        }

    }

    protected void notifySyncVersionInfo(QPOSService.FirmwareStatus firmwareStatus, String version, QPOSService.QposStatus qposStatus) {

        this.disconnect("onReturnSyncVersionInfo");
        if(this.listener != null) {
            this.listener.onReturnSyncVersionInfo(firmwareStatus, version, qposStatus);
        } else {
            Tip.e("onReturnSyncVersionInfo; listener is null");
        }

    }

    protected void notifyPinResult(List<String> pinList, int offset) {

        this.disconnect("onQposRequestPinResult");
        if(this.listener != null) {
            this.listener.onQposRequestPinResult(pinList, offset);
        } else {
            Tip.e("onQposRequestPinResult; listener is null");
        }

    }

    protected void notifyPinMapSyncResult(boolean success, boolean needUpdate) {

        this.disconnect("onQposPinMapSyncResult");
        if(this.listener != null) {
            this.listener.onQposPinMapSyncResult(success, needUpdate);
        } else {
            Tip.e("onQposPinMapSyncResult; listener is null");
        }

    }

    protected void notifyRsaPublicKey(HashMap <String, String> keyData) {

        this.disconnect("onReturnDownloadRsaPublicKey");
        if(this.listener != null) {
            this.listener.onReturnDownloadRsaPublicKey(keyData);
        } else {
            Tip.e("onReturnDownloadRsaPublicKey; listener is null");
        }

    }

    protected void notifyPosComm(int mode, String amount, String posId) {

        this.disconnect("onGetPosComm");
        // The static CardDevice flag is set after the disconnect and before the listener check, so
        // it becomes true even when no listener is registered.
        CardDevice.posCommReceived = true;
        if(this.listener != null) {
            this.listener.onGetPosComm(mode, amount, posId);
        } else {
            Tip.e("onGetPosComm; listener is null");
        }

    }

    protected String exchangeHex(byte[] data) {

        String hex = "";
        // The bytes are sent as given, with no command framing added.
        this.pos.sendData(data);
        PosResponse response = this.pos.readResponse(5);
        // A missing response gives an empty string rather than null, so callers cannot tell a
        // timeout from an empty reply.
        if(response == null) {
            return hex;
        } else {
            hex = Util.byteArray2Hex(response.getData());
            return hex;
        }
    }

    private boolean sendParameters(List<String> params) {

        // The three checks run in order and stop at the first failure; these early exits return
        // false without calling disconnect.
        if(!this.ensurePosReady()) {
            return false;
        } else if(!this.isPosConnected()) {
            return false;
        } else if(!this.connectWithRetry(1)) {
            return false;
        } else {
            ArrayList<ParamEntity> entities = new ArrayList<>();
            // params must hold at least six entries in a fixed order: RTC, common, system, user,
            // custom and Bluetooth settings at indexes 0 to 5; a shorter list throws
            // IndexOutOfBoundsException.
            RtcParamEntity rtcParam = new RtcParamEntity(params.get(0));
            Tip.d("RTCPARAMEntity" + rtcParam.toString());
            entities.add(rtcParam);
            CommonEntity common = new CommonEntity(params.get(1));
            Tip.d("COMMONEntity" + common.toString());
            entities.add(common);
            SysEntity sys = new SysEntity(params.get(2));
            Tip.d("SYSEntity" + sys.toString());
            entities.add(sys);
            UserEntity user = new UserEntity(params.get(3));
            Tip.d("USEREntity" + user.toString());
            entities.add(user);
            CustomEntity custom = new CustomEntity(params.get(4));
            Tip.d("CUSTOMEEntity" + custom.toString());
            entities.add(custom);
            BtEntity bt = new BtEntity(params.get(5));
            Tip.d("BTEntity" + bt.toString());
            entities.add(bt);
            // All six entities go to emvHandler in one call over the shared pos link.
            boolean success = emvHandler.sendEntities(this.pos, entities);
            // Disconnect runs whether or not sending succeeded, and the send result is returned
            // afterwards.
            this.disconnect("downloadParameters");
            return success;
        }
    }

    // Collects the line following each "chip" or "host" marker into the matching list
    private ChipHostEntity parseChipHostEntries(int start, int end, ArrayList<String> lines) {
        ChipHostEntity entity = new ChipHostEntity();
        List<String> hostList = new ArrayList<>();
        entity.setHostList(hostList);
        List<String> chipList = new ArrayList<>();
        entity.setChipList(chipList);
        // The range is half-open, start inclusive and end exclusive, and the loop stops one line
        // early so start + 1 stays inside it; a marker on the last line is ignored. For lines
        // "chip","A","host","B" with start 0 and end 4, the chip list gets "A" and the host list
        // gets "B".
        for (; start < end - 1; start++) {
            String line = lines.get(start);
            // Both checks run on every line, so a line containing both words adds the next line to
            // both lists.
            boolean isChip = line.contains("chip");
            boolean isHost = line.contains("host");
            if (isChip) {
                chipList.add(lines.get(start + 1));
            }
            if (isHost) {
                hostList.add(lines.get(start + 1));
            }
        }
        return entity;
    }

    // Polls the device up to 500 times until a reply of the expected length arrives
    private byte[] readFixedLength(int expectedLength, int offset, int length) {
        // Raw read mode is switched on for the polling loop and switched off on every exit path
        // below.
        this.pos.setRawReadMode(true);
        byte[] data = null;
        int attempt = 0;
        // The post-increment test allows exactly 500 reads, with a 1 ms sleep between misses.
        while (attempt++ < 500) {
            data = this.pos.readRaw(100, offset, length);
            // Only an exact length match ends the loop early, so after 500 misses the last reply
            // is returned anyway; callers must check its length themselves.
            if (data.length == expectedLength) {
                break;
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {
                this.pos.setRawReadMode(false);
                return data;
            }
        }
        this.pos.setRawReadMode(false);
        return data;
    }

    private List<String> requestCommandByFlag(int flag, int subFlag) {

        byte[] buffer = new byte[512];
        // Only the first one or two bytes of this buffer are used; values are cast to byte, so
        // anything above 255 wraps.
        buffer[0] = (byte)flag;
        byte length = 1;
        // A subFlag of zero or less sends the flag byte alone.
        if(subFlag > 0) {
            length = 2;
            buffer[1] = (byte)subFlag;
        }

        byte[] payload = new byte[length];
        System.arraycopy(buffer, 0, payload, 0, payload.length);
        PosCommand command = new PosCommand(22, 240, 5, payload);
        this.pos.sendCommand(command);
        PosResponse response = this.pos.readResponse(10);
        // A failed check disconnects and returns null; a non-zero status returns an empty list
        // without disconnecting, so callers can tell failure (null) from no data (empty).
        if(!this.checkCommandResult(response)) {
            this.disconnect("downCommandByFlag");
            return null;
        } else {
            if(response.getStatus() == 0) {
                return this.parseResponseFields(response, flag);
            } else {
                // Collections.emptyList is immutable, so callers must not add to the returned
                // list.
                return Collections.emptyList();
            }
        }
    }

    private boolean verifyCertificateChain(X509Certificate certificate, Collection trustedCertificates) {


        // Every element must be an X509Certificate, or toArray throws ArrayStoreException; an
        // empty collection finds no issuer and reports INVALID_TRUSTED_CERT.
        int count = trustedCertificates.size();
        X509Certificate[] certificates = new X509Certificate[count];
        trustedCertificates.toArray(certificates);
        X509Certificate issuer = null;
        Principal principal = certificate.getIssuerDN();
        System.out.println("stringTarget = " + ((Principal)principal).getName());
        String issuerName = principal.getName();
        ArrayList serialNumbers = new ArrayList();

        // The issuer is the first trusted certificate whose subject name string equals the
        // target's issuer name string; matching uses plain string equality of the names.
        for(int index = 0; index < count; ++index) {
            X509Certificate candidate = certificates[index];
            candidate.getIssuerDN();
            principal = candidate.getSubjectDN();
            serialNumbers.add(candidate.getSerialNumber());
            String subjectName = principal.getName();
            if(issuerName.equals(subjectName)) {
                issuer = candidate;
                break;
            }
        }

        if(issuer == null) {
            this.onError(QPOSService.Error.INVALID_TRUSTED_CERT);
            return false;
        }

        try {
            // Signature failure reports the same INVALID_TRUSTED_CERT error as a missing issuer,
            // so the caller cannot tell the two apart.
            certificate.verify(issuer.getPublicKey());
        } catch (Exception e) {
            this.onError(QPOSService.Error.INVALID_TRUSTED_CERT);
            return false;
        }

        Date now = new Date();

        // The target and every trusted certificate, not only the issuer, are checked against the
        // same moment; any expired or not-yet-valid certificate reports EXPIRED_CERT.
        try {
            certificate.checkValidity(now);
            for(int index = 0; index < count; ++index) {
                certificates[index].checkValidity(now);
            }
            return true;
        } catch (Exception e) {
            this.onError(QPOSService.Error.EXPIRED_CERT);
        }

        return false;
    }

    /**
     * Returns the static mode shared by all instances, UNKNOW until it is set.
     */
    protected static QPOSService.CommunicationMode getCommunicationMode() {

        return communicationMode;
    }

    private String getTerminalInfo() {

        return this.terminalInfo;
    }

    private String getSessionId() {
        return sessionId;
    }

    private String getTransactionKey() {
        return this.transactionKey;
    }

    public static MPOSService getQposService() {
        return instance;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public static byte[] getUsbSessionKey() {
        return usbSessionKey;
    }

    public static byte[] getUsbSessionMACKey() {
        return sessionMacKey;
    }

    protected String getBlockAddr() {

        return this.blockAddr;
    }

    protected boolean isDownloading() {
        return this.downloadingFlag;
    }

    /**
     * Returns the static cancelTradeFlag, which starts false.
     */
    protected boolean isInitialized() {
        return cancelTradeFlag;
    }

    protected boolean isForceCvmFlag() {
        return this.forceCvmFlag;
    }

    protected QPOSService.CardTradeMode getCardTradeMode() {
        return this.cardTradeMode;
    }

    protected Context getContext() {
        return this.appContext;
    }

    protected DataFormat getDataFormat() {
        return this.dataFormat;
    }

    protected QPOSService.DoTradeMode getDoTradeMode() {
        return this.doTradeMode;
    }

    protected int getPinTryCount() {
        return this.pinRetries;
    }

    protected QPOSService.EmvOption getEmvOption() {
        return this.emvOption;
    }

    protected boolean isOperatingMifare() {
        return this.operatingMifare;
    }

    /**
     * Backed by defaultCode, so it returns "00" by default.
     */
    protected String getTransactionType() {
        return this.defaultCode;
    }

    protected boolean isClsSelectSupported() {
        return this.clsSelectSupported;
    }

    int getBatchNumber() {
        return this.batchNumber;
    }

    /**
     * Returns deviceName, the field that setKeyValue writes.
     */
    protected String getKeyValue() {
        return this.deviceName;
    }

    /**
     * Backed by lastStatus, which starts at 0.
     */
    protected int getTradeDelay() {
        return this.lastStatus;
    }

    protected int getTimeout() {
        return this.timeoutMs;
    }

    protected boolean isQuickTradeFlag() {
        return quickTradeFlag;
    }

    protected String getCardNumber() {
        return cardNumber;
    }

    protected int getEmvVersion() {
        return this.emvVersion;
    }

    protected String getPinAlgorithm() {
        return this.pinAlgorithm;
    }

    public int getAudioFirmwareVersion() {
        // Always returns 2, whatever device is connected.
        return 2;
    }

    /**
     * Backed by asciiLength, which starts at 0.
     */
    public int getBachidLen() {
        return asciiLength;
    }

    @Override
    public String getCvmKeyList() {
        return cvmKeyList;
    }

    @Override
    public int getCvmPinTryLimit() {
        // Returns the cardSlot field.
        return cardSlot;
    }

    public String getFirwareType() {
        return firmwareType;
    }

    public String getFormatId() {
        return formatId;
    }

    public boolean getIsSaveLog() {
        return saveLog;
    }

    public String getPlainData(String data, String key) {
        return "";
    }

    @Override
    public String getRandomNumber() {
        // Returns the pinLength string field.
        return pinLength;
    }

    @Override
    public String getSdkVersion() {
        // Returns a fixed string, whatever device is connected.
        return "7.6.4";
    }

    @Override
    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    @Override
    public boolean isMPOCPinRequesting() {
        return mPOCPinRequesting;
    }

    @Override
    public boolean isOnlinePin() {
        // Returns the directMode field.
        return this.directMode;
    }

    @Override
    public boolean isQposPresent() {
        return qposPresent;
    }

    @Override
    public boolean isQuickEmv() {
        return this.quickEmv;
    }

    @Override
    public boolean isReUpdateFirmwareFlag() {
        // Returns connectedFlag.
        return connectedFlag;
    }

    public boolean isReturnCardInfoFlag() {
        return pendingFlag;
    }

    public boolean isSetVolumeFlag() {
        return audioControlFlag;
    }

    @Override
    public boolean isSupportCashBack() {
        return supportCashBack;
    }

    public void isUsbUpdat(boolean usbUpdat) {

        // Despite its is prefix this is a setter, and it writes btDisconnecting.
        this.btDisconnecting = usbUpdat;
    }

    boolean isBypassingPin() {
        // Returns cancelPending.
        return cancelPending;
    }

    protected boolean isCardInfoPending() {
        return cardInfoPending;
    }

    protected boolean isCardInfoReturned() {
        return cardInfoReturned;
    }

    protected boolean isMifareEnabled() {
        // Returns businessReady.
        return businessReady;
    }

    public void saveFirwareType(String firmwareType) {

        this.firmwareType = firmwareType;
    }

    @Override
    public void setAmountPoint(boolean hasPoint) {
        // Stores a two-character code: "01" when amounts carry a decimal point, "00" when they do
        // not.
        if(hasPoint) {
            this.amountPoint = "01";
        } else {
            this.amountPoint = "00";
        }
    }

    public void setAutomaticDisconnect(boolean automaticDisconnect) {
        this.automaticDisconnect = automaticDisconnect;
    }

    @Override
    public void setBlockaddr(String blockAddr) {
        this.blockAddr = blockAddr;
    }

    @Override
    public void setCardInfoObtainFlag(boolean isCardObtained) {
        this.cardInfoObtainFlag = isCardObtained;
    }

    @Override
    @Deprecated
    public void setD20Trade(boolean busy) {
        // Writes busy2, which is separate from the busy field.
        this.busy2 = busy;
    }

    @Override
    public void setDelayCheckingCardTime(int delayTime) {
        this.delayCheckingCardTime = delayTime;
    }

    public void setForceCVMNotRequired(boolean forceCvmNotRequired) {
        this.forceCvmNotRequired = forceCvmNotRequired;
    }

    @Override
    public void setForceCVMRequired(boolean forceCvmRequired) {
        // The value is stored in cardInserted.
        this.cardInserted = forceCvmRequired;
    }

    @Override
    public void setIsOperateMifare(boolean operatingMifare) {
        this.operatingMifare = operatingMifare;
    }

    public void setIsSaveLog(boolean saveLog) {
        this.saveLog = saveLog;
    }

    @Override
    public void setIsSupportClsSelectEmvAPP(boolean clsSelectSupported) {
        this.clsSelectSupported = clsSelectSupported;
    }

    public void setJudgeDebitOrCreditFlag(boolean debitOrCreditFlag) {
        this.debitOrCreditFlag = debitOrCreditFlag;
    }

    @Override
    public void setKeyValue(String keyValue) {
        this.deviceName = keyValue;
    }

    /**
     * Declares a single constant, which is also the default value of dataFormat.
     */
    protected enum DataFormat {
        OLD
    }

    /**
     * Status values that notifyPowerOffFelicaResult and notifySendApduFelicaResult pass on to the
     * listener.
     */
    public enum FelicaStatusCode {
        NFC_FELICA_SUCCESS,
        NFC_FELICA_PARAM_ERROR,
        NFC_FELICA_POLL_ERROR,
        NFC_FELICA_OPERATION_ERROR,
        NFC_FELICA_RAW_TRANS_ERROR,
        NFC_FELICA_TIMEOUT,
        NFC_FELICA_ERROR_END
    }
}
