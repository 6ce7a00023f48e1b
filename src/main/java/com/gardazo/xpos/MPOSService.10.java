/*
 * Singleton driver for a card payment terminal, built on QPOSService and talking to the device
 * through the Vpos link in pos. Synchronous methods connect, send one PosCommand, read the
 * PosResponse, disconnect and return the outcome. Asynchronous methods store their inputs in
 * fields or in command data and then call sendCommand3 with a BusinessMode. Many of them first
 * overwrite the shared timeout field, so a later call that does not set it reuses the last value.
 * Boot and firmware updates add multi-step exchanges: replaying recorded command/response
 * sessions, or checking battery level before the upgrade starts.
 */
package com.gardazo.xpos;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.gardazo.xpos.bean.BootMessageBean;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class MPOSService extends QPOSService {
    /**
     * Read and written under double-checked locking in getInstance; volatile so a thread never
     * sees a half-built instance.
     */
    private static volatile MPOSService instance = null;
    private static IntentFilter bluetoothFilter = new IntentFilter("com.bluetooth");
    /**
     * Chooses the branch in doEmvTrade: true runs the EMV trade, false runs doNonEmvTrade.
     */
    private static boolean emvTradeFlag = true;
    private static QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
    protected DoEmvApp emvApp;
    private PaymentHandler paymentHandler;
    protected DeviceCommandHandler cardHandler;
    private CommandHelper cardHelper;
    private boolean btDisconnecting;
    private ApduBatchSender apduBatchSender;
    private CardHandler tradeProcessor;
    private Context appContext;
    private String tradeType;
    private SaveCustomParam customParamSaver;
    private PosManager posManager;
    private String track1;
    private String track2;
    private String track3;
    private String serviceCode;
    private int keyLength;
    private SecureChannelMode secureChannelMode;
    private int hcVersion;
    protected boolean businessReady;
    private String keyHead;
    private int baudRate;
    private String currency;
    private String extraData;
    private QPOSService.EMVDataOperation emvDataOperation;
    private AmountChecker amountChecker;
    private QPOSService.TestCommand testCommand;
    /**
     * Shared by most commands; public entry points overwrite it, and helpers such as
     * syncWriteFlash and updateKeyByTR_31 read whatever value was last stored.
     */
    private int timeout = 5;
    private String capkData = "";
    private String appDataTemp = "";
    /**
     * doEmvTrade clears this and then polls it every 30 ms; volatile so a write from another
     * thread ends that loop.
     */
    private volatile boolean timeSynced = false;
    private BluetoothLeConnection bluetoothManager = null;
    private int maxPacketLength = 200;
    private int packetOffset = 0;
    private String dataResend = "";
    private String sdkVersion;
    public Vpos pos;
    private String amount;
    private String cashbackAmount;
    private String terminalTime;
    private String amountExtra;
    private String keyData;
    private String cvmKeyList;
    private String apduCommand;
    private int macEncryptFlag;
    private String gasData;
    private int keyIndex;
    private String deviceAddress;
    private boolean track1Valid;
    private int offlinePinLength;
    private String sessionRandom;
    private String customTags;
    private String keyRsaModel;
    /**
     * Only nonzero during the nested updateMasterKey call made by the seven-argument overload,
     * which puts it back to 0 afterwards.
     */
    private int masterKeyType;

    /**
     * Returns a table with "code" (TRUE only on result code 0) and "errorInfo"; it starts as
     * FALSE/UNKNOWN, so every early exit reports failure. Every path disconnects before returning.
     * keyIndex must be below 5, or the result carries INPUT_INVALID_FORMAT.
     */
    public Hashtable<String, Object> syncUpdateWorkKey(String dukpt, String tmk, String mainKey, String pinKey, String trackKey, String macKey, int keyIndex, int timeout) {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("code", Boolean.FALSE);
        data.put("errorInfo", QPOSService.Error.UNKNOWN);
        this.timeout = timeout;
        if (!checkSyncReady()) {
            Tip.w("QPOSService syncUpdateWorkKey() disConnect()");
            disconnect("syncUpdateWorkKey");
            return data;
        }
        if (keyIndex >= 5) {
            data.put("errorInfo", QPOSService.Error.INPUT_INVALID_FORMAT);
            Tip.w("QPOSService syncUpdateWorkKey() disConnect() 222");
            disconnect("syncUpdateWorkKey222");
            return data;
        }
        // Runs before getTransactionKey is read on the next line, so the command sends whatever
        // that call leaves in place.
        buildWorkKeysWithDefault(dukpt, tmk, mainKey, pinKey, trackKey, macKey, keyIndex);
        PosCommand command = new PosCommand(16, 240, timeout, Util.HexStringToByteArray(getTransactionKey()));

        pos.sendCommand(command);
        PosResponse posResponse = pos.receiveResponse(timeout);

        // When the check fails it may write its own error details into data; code stays FALSE.
        if (!syncCheckCommandResult(posResponse, data)) {
            disconnect("syncUpdateWorkKey333");
            return data;
        }

        if (posResponse.getResultCode() == 0) {
            data.put("code", Boolean.TRUE);
            disconnect("syncUpdateWorkKey444");
            return data;
        } else if (posResponse.getResultCode() == 8) {
            disconnect("syncUpdateWorkKey555");
            return data;
        } else {
            disconnect("syncUpdateWorkKey666");
            return data;
        }
    }

    /**
     * Builds the payload as "0000" + blockAddress + "02" + offset (via IntToHex2) + one key-length
     * byte + key + "01"/"00" encryption flag + "00" + header + data length (via IntToHex2) + data.
     * Returns 0 only on a valid response with result code 0, and -1 otherwise.
     */
    public int syncWriteBusinessCard(String blockAddress, String header, String cardData, String keyData, boolean isEncrypted, int offset, int timeout) {
        if (!ensurePosReady()) {
            return -1;
        }
        this.timeout = timeout;
        String payload = "0000" + blockAddress;
        payload = payload + "02";
        payload = payload + Util.byteArray2Hex(Util.IntToHex2(offset));
        int keyLen;
        // Lengths are counted in bytes, so a key of "A1B2C3D4" gives keyLen 4 and the byte "04". A
        // null or empty key becomes "" with length 0.
        if (keyData != null && !keyData.equals("")) {
            keyLen = keyData.length() / 2;
        } else {
            keyData = "";
            keyLen = 0;
        }
        payload = payload + Util.byteArray2Hex(new byte[]{(byte) keyLen}) + keyData;
        payload = (isEncrypted ? payload + "01" : payload + "00") + "00" + header;
        int dataLen;
        if (cardData != null && !cardData.equals("")) {
            dataLen = cardData.length() / 2;
        } else {
            cardData = "";
            dataLen = 0;
        }
        payload = payload + Util.byteArray2Hex(Util.IntToHex2(dataLen)) + cardData;
        // The connection is opened only after the payload is complete; the link is closed before
        // the response code is inspected.
        if (!connectWithRetry(1)) {
            return -1;
        }
        PosCommand command = new PosCommand(23, 80, timeout, Util.HexStringToByteArray(payload));
        pos.sendCommand(command);
        PosResponse posResponse = pos.receiveResponse(timeout);
        boolean isValid = checkCommandResult(posResponse);
        Tip.w("QPOSService syncWriteBusinessCard() disConnect()");
        disconnect("syncWriteBusinessCard");
        if (!isValid) {
            return -1;
        }
        if (posResponse.getResultCode() == 0) {
            return 0;
        }
        return -1;
    }

    /**
     * Needs both address and data to be non-empty, or returns false without connecting. Uses the
     * stored timeout. An exception disconnects, reports UNKNOWN and returns false.
     */
    public boolean syncWriteFlash(String flashAddress, String flashData) {
        if (!ensurePosReady()) {
            return false;
        }
        if (!TextUtils.isEmpty(flashAddress) && !TextUtils.isEmpty(flashData)) {
            if (!isDeviceReady()) {
                return false;
            }
            boolean written;
            try {
                if (!connectWithRetry(1)) {
                    return false;
                }
                written = cardHandler.writeFlash(pos, flashAddress, flashData, timeout);
            } catch (Exception ex) {
                disconnect("MSG_GET_FLASH_PAM");
                onError(QPOSService.Error.UNKNOWN);
                return false;
            }
            disconnect("MSG_GET_FLASH_PAM");
            return written;
        }
        return false;
    }

    /**
     * Clears the gas-card data and returns the EMV state machine to SET.
     */
    protected void resetPosStatus() {
        setGasData("");
        emvApp.setTradeState(DoEmvApp.EmvTradeState.SET);
    }

    @Override
    public void testPosFunctionCommand(int timeout, QPOSService.TestCommand testCommand) {
        this.timeout = timeout;
        if (!ensurePosReady()) {
            return;
        }
        this.testCommand = testCommand;
        sendCommand3(BusinessMode.BusinessMode_TEST_POS_FUNCTION);
    }

    /**
     * The decimal length is printed and then parsed as hex. For a 32-character string, "32" is
     * read as 0x32, so 50 is passed to setMafireLen.
     */
    public void transferMifareData(String data, int timeout) {
        setKeyValue(data);
        setMafireLen(Integer.valueOf(String.valueOf(data.length()), 16));
        doMifareCard("0F", timeout);
    }

    public void unregisterBlue() {
        appContext.unregisterReceiver(bluetoothReceiver);
    }

    public void unregisterBoardCast() {
        bluetoothManager.unregisterReceiver();
    }

    /**
     * Stores the amount and then tells amountChecker it has been supplied.
     */
    @Override
    public void updateAmount(String amount) {
        this.amount = amount;
        amountChecker.onAmountSet();
    }

    /**
     * A null config is sent as empty, so the command data is just "0000".
     */
    public void updateBluetoothConfig(String btConfig, int timeout) {
        if (!ensurePosReady()) return;
        this.timeout = timeout;
        setCommandData("0000" + (btConfig == null ? "" : btConfig));

        sendCommand3(BusinessMode.BusinessMode_4011);
    }

    /**
     * Returns 1 when every session matches, 0 if the device is not ready or cannot connect, -1 if
     * the device sends no bytes, -2 on a byte mismatch, and -3 on any exception. Any other
     * non-zero value from runCommandPair is passed through. The device is put into boot mode
     * before the records are parsed.
     */
    public int updateBoot(ArrayList<String> flag) {
        if (!ensurePosReady()) return 0;
        if (!isDeviceReady()) return 0;

        int bootResult;
        try {
            boolean isPosConnected = connectWithRetry(1);
            if (!isPosConnected) {
                return 0;
            }

            cardHandler.enterBootMode(pos);
            List<BootMessageBean> bootMessageBeanList = parseHostRecords(flag);
            Tip.i("commands   size:" +
                    bootMessageBeanList.size());

            for (int i = 0; i < bootMessageBeanList.size(); i++) {
                Tip.d("sessionbean" + bootMessageBeanList.get(i).toString());
            }

            bootResult = runCommandPair(bootMessageBeanList);
            if (bootResult == 0) {
                // index of the session whose response did not match, -1 while all match
                int failedIndex = -1;
                // Sessions from index 2 onward are replayed here: first all of a session's
                // commands are written, then each expected response is read and compared.
                for (int i = 2; i < bootMessageBeanList.size(); i++) {
                    BootMessageBean commandMessageBean = bootMessageBeanList.get(i);
                    List<String> hostCommandList = commandMessageBean.getCommands();
                    List<String> hostResponseList = commandMessageBean.getResponses();
                    Tip.d("sessionbean" + commandMessageBean.toString());
                    for (int j = 0; j < hostCommandList.size(); j++) {
                        String posCommand = hostCommandList.get(j);
                        if (!TextUtils.isEmpty(posCommand)) {
                            byte[] posCommandBytes = Util.HexStringToByteArray(posCommand);
                            Tip.d("command:" + hostCommandList.get(j));
                            pos.writeBootCommand(posCommandBytes);
                        }
                    }
                    int prevPosResponseLength = 0;
                    for (int j = 0; j < hostResponseList.size(); j++) {
                        if (!TextUtils.isEmpty(hostResponseList.get(j))) {
                            // The expected hex string sets how many bytes to read. The previous
                            // expected length is also passed to pollBytes.
                            int posResponseLength = hostResponseList.get(j).length() / 2;
                            byte[] posResponseBytes = pollBytes(posResponseLength, prevPosResponseLength, posResponseLength);
                            if (posResponseBytes == null || posResponseBytes.length <= 0) {
                                failedIndex = i;
                                bootResult = -1;
                                break;
                            }
                            String realResponse = Util.byteArray2Hex(posResponseBytes);
                            Tip.d("response:" + realResponse);
                            // The comparison ignores case, so "0a" from the host file matches "0A"
                            // from the device.
                            if (!hostResponseList.get(j).toUpperCase().equals(realResponse.toUpperCase())) {
                                failedIndex = i;
                                bootResult = -2;
                                break;
                            }
                            prevPosResponseLength = posResponseLength;
                        }
                    }
                    // The first failing session ends the whole replay; failedIndex records which
                    // session it was.
                    if (failedIndex != -1) {
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            Tip.d("<<<<<<<<<<<<Exception start: " + ex.toString());
            disconnect("MSG_BOOT_UPDATE");
            onError(QPOSService.Error.UNKNOWN);
            return -3;
        }
        // Success is signalled as 1 rather than 0, so callers can tell it apart from the "not
        // started" result 0.
        int result = bootResult == 0 ? 1 : bootResult;
        disconnect("MSG_BOOT_UPDATE");
        return result;
    }

    @Override
    public void updateDataWithKey(int keyIndex, String data, String checkValue) {
        // Delegates with fixed settings: AES, verification MAC key, decrypt data key, ASCII MAC
        // input and hex data input, with an empty value in the string slot after checkValue.
        updateDataWithKey(true, QPOSService.KeyCryptMode.AES, null, true, data, keyIndex, checkValue, "",
                QPOSService.MacKeyType.VERIFICATION_KEY, QPOSService.DataKeyType.DECRYPT_KEY,
                QPOSService.MacDataInputType.ASCII, QPOSService.DataInputType.HEX);
    }

    @Override
    public void updateEMVConfigByXml(String data) {
        updateEmvConfig(data);
    }

    /**
     * Connects before storing the operation and the TLV-encoded AID list in appDataTemp. The
     * BusinessMode step that follows works on that stored state.
     */
    @Deprecated
    public void updateEmvAPP(QPOSService.EMVDataOperation operation, ArrayList<String> appList) {
        boolean isPosConnected = connectWithRetry(1);
        if (!isPosConnected) {
            return;
        }
        String aids = buildTlvString(appList);

        this.emvDataOperation = operation;

        appDataTemp = aids;
        Tip.i("updateEmvAPP;appTag data====" + appDataTemp);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_EmvAPP);
    }

    @Override
    public void updateEmvAPPByTlv(QPOSService.EMVDataOperation operation, String aidParam) {
        updateEmvAppData(operation, aidParam);
    }

    /**
     * Same flow as updateEmvAPP, but the CAPK list is encoded into capkData.
     */
    @Deprecated
    public void updateEmvCAPK(QPOSService.EMVDataOperation operation, ArrayList<String> list) {
        boolean isPosConnected = connectWithRetry(1);
        if (!isPosConnected) {
            return;
        }
        capkData = buildTlvString2(list);

        this.emvDataOperation = operation;

        Tip.i("updateEmvCAPK;data====" + capkData);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_EmvCAPK);
    }

    @Override
    public void updateEmvCAPKByTlv(QPOSService.EMVDataOperation operation, String capkParam) {
        updateEmvCapk(operation, capkParam);
    }

    /**
     * The XML is turned into bytes with the platform default charset. Any failure is only logged
     * and is not reported to the caller.
     */
    @Override
    public void updateEmvConfig(String configXml) {
        try {
            updateEmvConfig(new ByteArrayInputStream(configXml.getBytes()));
        } catch (Exception ex) {
            Tip.e("updateEmvConfig " + ex.toString());
        }
    }

    @Override
    public void updateIPEKByTransportKey(String keyGroup, String firstKsn, String firstIpek, String firstCheckValue,
            String secondKsn, String secondIpek, String secondCheckValue, String thirdKsn, String thirdIpek,
            String thirdCheckValue) {
        // Both IPEK methods connect first and return quietly if that fails. The three
        // KSN/IPEK/check-value groups are passed through unchanged.
        if (!connectWithRetry(1)) {
            return;
        }
        cardHelper.updateIpekByTransportKey(pos, keyGroup, firstKsn, firstIpek, firstCheckValue, secondKsn, secondIpek,
                secondCheckValue, thirdKsn, thirdIpek, thirdCheckValue);
    }

    @Override
    public void updateIPEKOperationByKeyType(String keyGroup, String firstKsn, String firstIpek, String firstCheckValue,
            String secondKsn, String secondIpek, String secondCheckValue, String thirdKsn, String thirdIpek,
            String thirdCheckValue) {
        if (!connectWithRetry(1)) {
            return;
        }
        cardHelper.updateIpekByKeyType(pos, keyGroup, firstKsn, firstIpek, firstCheckValue, secondKsn, secondIpek,
                secondCheckValue, thirdKsn, thirdIpek, thirdCheckValue);
    }

    @Override
    public void updateKeyByTR_31(int keyIndex, String keyData) {
        sendTr31Key(keyIndex, keyData, timeout);
    }

    /**
     * Returns -1 if not ready or not connected, or if the battery is below 30% or its field is
     * missing. Returns 0 when the upgrade is started, and also when the info response fails its
     * check. The new device address is kept only when non-empty.
     */
    public int updateMPPosFirmware(byte[] data, String address) {

        if (!ensurePosReady()) return -1;

        if (!connectWithRetry(1)) return -1;

        pos.setFirmwareData(data);
        if (address != null && !"".equals(address)) {
            this.deviceAddress = address;
        }
        if (!btDisconnecting) {

            // Asks for device info with a 2-second timeout before deciding whether to upgrade. A
            // null response, command code 0x35, or a disconnect already in progress skips the
            // battery check and upgrades at once.
            PosCommand command = new PosCommand(17, 48, 2);
            pos.sendCommand(command);
            PosResponse response = pos.receiveResponse(2);
            if (response != null) {
                if (response.getCommandCode() == 0x35) {
                    Tip.d("get qpos info not available");
                    sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
                } else if (!checkCommandResult(response)) {
                    return 0;
                } else {
                    int resultLen = response.getDataLength();
                    // the response is a list of length-prefixed fields; skip the first four
                    int temp = 0;
                    // Each field is one length byte followed by that many bytes, so each step adds
                    // length+1. For lengths 1, 2, 1, 3, temp ends at 2+3+2+4 = 11.
                    temp += response.getByte(temp) + 1;
                    temp += response.getByte(temp) + 1;
                    temp += response.getByte(temp) + 1;
                    temp += response.getByte(temp) + 1;
                    int moduleLen = response.getByte(temp);
                    temp++;
                    byte[] moduleData = response.getBytes(temp, moduleLen);
                    // A module field that reads exactly "00" means not charging; any other content
                    // means charging. This is only logged.
                    String isCharging = "00".equals(Util.byteArray2Hex(moduleData)) ? "false" : "true";
                    temp += moduleLen;
                    int tempLen = response.getByte(temp);
                    temp++;
                    "00".equals(Util.byteArray2Hex(response.getBytes(temp, tempLen)));
                    temp += tempLen;

                    temp += response.getByte(temp) + 1;
                    temp += response.getByte(temp) + 1;
                    temp += response.getByte(temp) + 1;

                    // optional fields, present only on newer firmware
                    if (temp < resultLen) {
                        temp += response.getByte(temp) + 1;
                    }

                    if (temp < resultLen) {
                        temp += response.getByte(temp) + 1;
                    }

                    if (temp < resultLen) {
                        temp += response.getByte(temp) + 1;
                    }

                    if (temp < resultLen) {
                        int varLen = response.getByte(temp);
                        byte[] varData = response.getBytes(temp + 1, varLen);

                        // varData holds bytes, which are signed, so a raw 0xC8 reads as -56 and is
                        // clamped to 0. A raw 0x55 is 85, which passes the 30% threshold and
                        // starts the upgrade; 0x14 (20) disconnects and returns -1.
                        int batteryPercentage = varData[0];
                        if (batteryPercentage > 100) {
                            batteryPercentage = 100;
                        } else if (batteryPercentage < 0) {
                            batteryPercentage = 0;
                        }
                        Tip.d("batteryPercentage:" + batteryPercentage);
                        if (batteryPercentage >= 30) {
                            disconnect("get qpos info==");
                            Tip.d("<<<<<<<<<<<< start: is charging " + isCharging);
                            sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
                            Tip.i("begin updating===");
                            return 0;
                        }
                    }
                    disconnect("get qpos info==");
                    return -1;
                }
            } else {
                Tip.i("uc==0 begin updating===");
                sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
            }
        } else {
            sendCommand3(BusinessMode.BusinessMode_UPGRADE_CPU_MP);
        }

        return 0;
    }

    /**
     * The key type affects only this one nested call and is reset to 0 afterwards.
     */
    public void updateMasterKey(int mode, String masterKey, String checkValue, String encryptData, String signature, int keyType, int timeout) {
        masterKeyType = keyType;
        updateMasterKey(mode, masterKey, checkValue, encryptData, signature, timeout);
        masterKeyType = 0;
    }

    /**
     * The payload starts "0000" + cipherType byte + hostRandomLen byte. For length 1 a single 0x10
     * byte is appended. For length 2 the data and check value are appended, each after its own
     * byte-count prefix. Any other length returns without sending.
     */
    public void updateMasterKeyRandom(int hostRandomLen, int cipherType, String data, String checkValue, int timeout) {
        if (!ensurePosReady()) return;
        this.timeout = timeout;
        String payload = "0000";
        payload += Util.byteArray2Hex(new byte[]{(byte) cipherType});
        payload += Util.byteArray2Hex(new byte[]{(byte) hostRandomLen});
        if (hostRandomLen == 1) {
            setCommandData(payload + Util.byteArray2Hex(new byte[]{16}));
            sendCommand3(BusinessMode.BusinessMode_DO_UPDATE_MASTER_BY_RANDOM);
            return;
        } else if (hostRandomLen != 2) return;

        int len3 = 0;
        // For example, cipherType 1, length 2, 16 hex digits of data and 8 of check value give
        // "0000" "01" "02" "08"+data "04"+check.
        if (data == null || "".equals(data)) {
            data = "";
        } else {
            len3 = data.length() / 2;
        }

        int len1 = 0;
        if (checkValue == null || "".equals(checkValue)) {
            checkValue = "";
        } else {
            len1 = checkValue.length() / 2;
        }
        payload = payload + Util.byteArray2Hex(new byte[]{(byte) len3});
        payload += data;
        payload = payload + Util.byteArray2Hex(new byte[]{(byte) len1});
        payload += checkValue;
        setCommandData(payload);

        sendCommand3(BusinessMode.BusinessMode_DO_UPDATE_MASTER_BY_RANDOM);
    }

    @Override
    public int updatePosFirmware(byte[] data, String address, boolean reUpdate) {
        setReUpdateFirmwareFlag(reUpdate);
        return updatePosFirmware(data, address);
    }

    public void updateRSA(PublicKey key, String keyName) {
        if (!ensurePosReady()) {
            return;
        }
        try {
            // A key that is not RSA fails the cast; the exception is caught and reported as
            // UNKNOWN.
            RSAPublicKey rsaKey = (RSAPublicKey) key;
            String modulus = rsaKey.getModulus().toString(16);
            String exponent = rsaKey.getPublicExponent().toString(16);
            // The exponent is padded to whole bytes: 65537 becomes "10001" and then "010001". The
            // key name is sent as ASCII hex under the fixed type "01" and the value 10.
            if (exponent.length() % 2 != 0) {
                exponent = "0" + exponent;
            }
            sendRsaPublicKey("01", 10, Util.convertAscIIStringToHex(keyName), modulus, exponent);
        } catch (Exception ex) {
            onError(QPOSService.Error.UNKNOWN);
        }
    }

    @Override
    public void updateServerECCPublicKey(String publicKey, int timeout) {
        // The timeout is stored first, because updateServerEccKey does not take one; "01" and "03"
        // are fixed arguments.
        this.timeout = timeout;
        updateServerEccKey(publicKey, "01", "03");
    }

    @Override
    public void updateWorkKey(String data) {
        if (!ensurePosReady()) return;
        // Always uses a 5-second timeout and ignores any earlier value.
        timeout = 5;
        setCommandData(data);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_FIRMWARE);
    }

    public void updateWorkKeyByTransportKey(String ksn, String pin, String track, String mac, String dukpt, String ik, int keyUsage, int timeout) {
        Tip.d("QPOSService updateWorkKeyByTransportKey");
        // The timeout is stored even when the readiness check then returns early.
        this.timeout = timeout;
        if (!ensurePosReady()) return;

        this.sendWorkKeys(ksn, pin, track, mac, dukpt, ik, keyUsage);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_WORKKEY_BY_TRANSPORTKEY);
    }

    public void updateWorkKeyExtended(String workKey, String checkValue) {
        // The one key and check value are repeated for all three key/check pairs.
        updateWorkKeyExtended(workKey, checkValue, workKey, checkValue, workKey, checkValue);
    }

    /**
     * Same payload layout as syncWriteBusinessCard, but it is stored as command data and sent
     * asynchronously; the result comes back through callbacks.
     */
    public void writeBusinessCard(String blockAddress, String header, String cardData, String keyData, boolean isEncrypted, int offset, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        this.timeout = timeout;
        String payload = "0000" + blockAddress;
        payload = payload + "02";
        payload = payload + Util.byteArray2Hex(Util.IntToHex2(offset));
        int dataLen = 0;
        int keyLen;
        if (keyData != null && !keyData.equals("")) {
            keyLen = keyData.length() / 2;
        } else {
            keyData = "";
            keyLen = 0;
        }
        payload = payload + Util.byteArray2Hex(new byte[]{(byte) keyLen}) + keyData;
        payload = (isEncrypted ? payload + "01" : payload + "00") + "00" + header;
        if (cardData != null && !cardData.equals("")) {
            dataLen = cardData.length() / 2;
        } else {
            cardData = "";
        }
        setCommandData(payload + Util.byteArray2Hex(Util.IntToHex2(dataLen)) + cardData);
        sendCommand3(BusinessMode.BusinessMode_WRITE_BUSINESS_CARD);
    }

    public void writeCommand(byte[] command) {
        if (!ensurePosReady()) {
            return;
        }
        if (!isDeviceReady()) {
            return;
        }
        // The finally block disconnects on every path, including the early return when connecting
        // fails and the exception path.
        try {
            if (!connectWithRetry(1)) {
                return;
            }
            pos.writeBytes(command);
        } catch (Exception ex) {
            onError(QPOSService.Error.UNKNOWN);
            return;
        } finally {
            disconnect("REBOOT_DEVICE");
        }
    }

    @Override
    public boolean writeDeviceD20PCBA() {
        if (!connectWithRetry(1)) {
            return false;
        }
        return writeD20Pcba();
    }

    /**
     * The mask must be 2 or 3 bytes or INPUT_INVALID is reported. It is added to the payload only
     * for type "00" with "FFFFFF" or type "01" with "FFFF". Other valid lengths send the card data
     * with no mask field.
     */
    @Override
    public void writeGasCard(String cardType, String mask, String cardData, int mode, String extraData, int timeout) {
        if (!ensurePosReady()) {
            return;
        }
        this.timeout = timeout;
        String payload = "" + cardType;
        Tip.d("cardtype==" + cardType);
        int extraLen = 0;
        int maskLen;
        if (mask != null && !mask.equals("")) {
            maskLen = mask.length() / 2;
        } else {
            mask = "";
            maskLen = 0;
        }
        if (maskLen != 2 && maskLen != 3) {
            onError(QPOSService.Error.INPUT_INVALID);
            return;
        } else if (cardType.equals("00") && mask.equals("FFFFFF")) {
            payload = payload + Util.byteArray2Hex(new byte[]{(byte) maskLen}) + mask;
        } else if (cardType.equals("01") && mask.equals("FFFF")) {
            payload = payload + Util.byteArray2Hex(new byte[]{(byte) maskLen}) + mask;
        }
        payload = payload + cardData;
        if (extraData != null && !extraData.equals("")) {
            extraLen = extraData.length() / 2;
        } else {
            extraData = "";
        }
        // Extra data gets a length prefix from IntToHex2; null or empty extra data is sent as a
        // zero length.
        setCommandData(payload + Util.byteArray2Hex(Util.IntToHex2(extraLen)) + extraData);
        sendCommand3(BusinessMode.BusinessMode_WRITE_GAS_CARD);
    }

    @Override
    public void writeMifareCard(QPOSService.MifareCardType type, String blockAddress, String keyValue, int timeout) {
        setBlockaddr(blockAddress);
        setKeyValue(keyValue);
        // Maps the card type to an operation code: 0B for Ultralight, 04 for Classic, and 03 for
        // any other type.
        switch (type) {
            case UlTRALIGHT:
                doMifareCard("0B", timeout);
                break;
            case CLASSIC:
                doMifareCard("04", timeout);
                break;
            default:
                doMifareCard("03", timeout);
                break;
        }
    }

    /**
     * Connects and sends the queued APDU batch. The link is left open afterwards.
     */
    private void performCardAction() {
        if (!connectWithRetry(1)) {
            return;
        }
        apduBatchSender.sendBatch(pos);
    }

    private void setDeviceInfo(String data) {
        this.cvmKeyList = data;
    }

    private void setGasData(String gasData) {
        this.gasData = gasData;
    }

    private void saveEmvAppParam() {
        boolean isPosConnected = connectWithRetry(1);
        if (!isPosConnected) {
            return;
        }
        // The result is reported, with an empty message, only when saving the EMV application
        // segment fails.
        boolean ret = customParamSaver.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, 0);
        if (ret != true) {
            reportSaveResult(ret, "");
        }
    }

    /**
     * Makes a single attempt, and an exception from open() counts as failure. A serial link that
     * is already closed without an I/O error returns false without changing the trade flag. Any
     * other failure, including a null pos, clears the trade flag.
     */
    private boolean openDevice(int retryCount) {
        boolean isOpen = false;

        // a single open attempt is made
        for (int i = 0; i < 1; i++) {
            try {
                if (this.pos != null && (isOpen = this.pos.open())) {
                    break;
                }
            } catch (Exception exception) {
                Tip.d("open exception");
                break;
            }
        }

        if (!isOpen) {
            Vpos pos = this.pos;
            if (pos instanceof SerialLink && !((SerialLink) pos).hasIoError() && this.pos.isClosed()) {
                return isOpen;
            }
            Tip.d("bollean open false");
            setTradeFlag(isOpen);
        }
        return isOpen;
    }

    private void performCardActionWithInfo() {
        if (!connectWithRetry(1)) {
            return;
        }
        // Like performCardAction, but also sends the APDU string held in apduCommand.
        apduBatchSender.sendBatchWithData(pos, apduCommand);
    }

    /**
     * Empty key data is rejected before the readiness check. keyIndex is fixed to 0xF0 for the
     * TR-31 command.
     */
    private void updateKeyByTr31Data(String keyHexData, int timeout) {
        if (TextUtils.isEmpty(keyHexData)) {
            onError(QPOSService.Error.INPUT_INVALID);
            return;
        }
        if (!ensurePosReady()) return;
        keyIndex = 0xF0;
        this.timeout = timeout;
        setCommandData(keyHexData);
        sendCommand3(BusinessMode.BusinessMode_UPDATE_KEY_TR_31);
    }

    @Deprecated
    public static MPOSService getInstance(QPOSService.CommunicationMode mode) {
        // Resets the Bluetooth connection type to AUTO on every call, even when the instance
        // already exists.
        btConnType = QPOSService.BTCONNTYPE.AUTO;
        if (instance == null) {
            synchronized (QPOSService.class) {
                if (instance == null) {
                    Tip.d("[QPOSService] qposService getInstance() == null");
                    instance = new MPOSService();
                }
            }
        }
        Tip.d("getInstance: " + mode);
        Tip.d("qposService: " + instance);
        // If the mode is rejected this returns null, but the created singleton stays in place for
        // later calls.
        if (!instance.setPosMode(mode)) {
            return null;
        }
        return instance;
    }

    /**
     * Returns without disconnecting if the connection fails; otherwise both branches end with the
     * disconnect at the bottom.
     */
    private void doEmvTrade() {
        if (!connectWithRetry(1)) {
            return;
        }
        if (emvTradeFlag) {
            // The flag is cleared before requesting the time so that an earlier true value cannot
            // end the wait.
            timeSynced = false;
            onRequestTime();
            // wait until the terminal time has been supplied
            while (!timeSynced) {
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    // The interrupt status is restored so callers can see it, and the trade is
                    // abandoned with the link closed.
                    Thread.currentThread().interrupt();
                    disconnect("doEmvTrade__");
                    return;
                }
            }
            notifyRequestDisplay(QPOSService.Display.PLEASE_WAIT);
            // Starts the trade with the amount, trade type, terminal time, extra amount and
            // cashback stored by earlier calls.
            emvApp.startTrade(amount, tradeType, terminalTime, amountExtra, pos, cashbackAmount);
        } else {
            doNonEmvTrade();
        }
        disconnect("doEmvTrade__");
    }

    protected void setExtraData(String extraData) {
        this.extraData = extraData;
    }
}
