/*
 * Runs synchronous commands against a mobile POS reader and returns results to the caller. Most
 * methods follow the same steps: check the device, connect with ISconnectedWithRetry, build a
 * PosCommand, send it over the shared pos transport, read one PosResponse with a timeout, validate
 * it, and in most cases call disconnect before returning. Replies are parsed as length-prefixed
 * byte fields into hex strings or into tables keyed by name. Several methods first copy their
 * inputs into instance fields such as retryCount, apdu or emvConfigData2, so those fields carry
 * state between calls. EMV work is handed to emvHandler, emvDataManager and saveCustomParam, each
 * of which is given the same pos transport.
 */
package com.gardazo.xpos;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;

import java.util.Hashtable;

/**
 * Mobile POS core service implementation.
 */
public final class MPOSService extends QPOSService {
    private static QPOSService.BTCONNTYPE btConnType = QPOSService.BTCONNTYPE.AUTO;
    /**
     * EMV step handler used by syncOnlineProcessResult, syncSelectEmvApp and syncSendPin; each of
     * those calls passes it pos and a new status table to fill.
     */
    protected DoEmvApp emvHandler;
    protected CardHandler cardHandler;
    /**
     * Receives the TLV-based AID update from syncUpdateEmvAPPByTlv along with the pos transport.
     */
    private EmvDataManager emvDataManager;
    /**
     * Set to true by syncOpenUsb at the start of every open attempt, whether or not the open
     * succeeds.
     */
    private boolean isUsbDisconnect;
    private CardHelper cardHelper;
    /**
     * Set by syncSetConext; a later call with a different context closes the current device before
     * this field is replaced.
     */
    private Context parentContext;
    /**
     * Writes the EMV app and CAPK segments for syncUpdateEmvConfig.
     */
    private SaveCustomParam saveCustomParam;
    private VPosBluetoothBLE bluetoothBle;
    private PosHandler posHandler;
    private String deviceAddress;
    private boolean nfcOpenFlg;
    private int statusCode;
    protected boolean audioDeviceConnected;
    private int requestCode;
    private String jsonData;
    private String versionInformation;
    private String aid;
    private String extraData;
    /** Timeout used for the current command */
    private int retryCount = 5;
    private String cacheData = "";
    /**
     * Shared device transport used by every command method; syncOpenUart, syncOpenUsb and
     * syncSetConext check it for null, but most command methods use it directly.
     */
    public Vpos pos;
    private String transactionData;
    /**
     * Holds the last APDU passed to syncSendApduByNFC.
     */
    private String apdu;
    /**
     * The app and CAPK parameters joined by a comma; syncUpdateEmvConfig splits it back into its
     * two parts before saving.
     */
    private String emvConfigData2;
    /**
     * Reset to 0 before each saveCustomParam call in syncUpdateEmvConfig.
     */
    private int segB;
    private boolean busyFlag;
    private int modeValue;
    private int paramIndex;
    private String extraInfo;
    private String customData;
    protected ResetState resetState;
    /**
     * Holds the firmware status given to syncPosVersionInfo, stored before the business command
     * starts.
     */
    private QPOSService.FirmwareStatus firmWareStatus;

    /**
     * Synchronously gets POS firmware information in detail for once.
     * 
     * @param timeout
     *            The timeout for retrieving POS information
     * @return a table holding "code" and, on success, the information as "content"
     */
    @Override
    public Hashtable<String, Object> syncGetQposInfo(int timeout) {
        // The result starts with code false; code becomes true and content is added only after the
        // whole reply has been parsed.
        Hashtable<String, Object> posInfoData = new Hashtable<String, Object>();
        posInfoData.put("code", false);
        // The timeout is also stored in retryCount, which other commands such as syncReadFlash use
        // as their read timeout.
        retryCount = timeout;
        if (!checkPos()) {
            return posInfoData;
        }
        if (!canStartCommand()) {
            return posInfoData;
        }
        if (!ISconnectedWithRetry(1)) {
            return posInfoData;
        }
        PosCommand posCmd = new PosCommand(17, 48, 5);
        pos.sendCommand(posCmd);
        PosResponse pr = pos.readResponse(timeout);

        // A failed reply still disconnects, so the link is not left open on this path.
        if (!checkCommandResult(pr)) {
            disconnect("syncQPOSinfo");
            return posInfoData;
        }

        {
            // This local pos hides the pos field inside the block; here it is the read offset into
            // the reply payload.
            int pos = 0;
            Tip.d("pos info : " + Util.byteArray2Hex(pr.getBytes(0, pr.getLength())));
            int posLength = pr.getLength();
            // Each field is one length byte followed by that many bytes, and the offset moves past
            // both. For example, payload 03 'A' 'B' 'C' 02 … gives bootVersion "ABC" and leaves
            // the offset at 4.
            int bootVersionLength = pr.getByte(pos);
            pos++;
            String bootVersion = new String(pr.getBytes(pos, bootVersionLength));
            pos = pos + bootVersionLength;
            int firmwareVersionLength = pr.getByte(pos);
            pos++;
            String firmwareVersion = new String(pr.getBytes(pos,
                    firmwareVersionLength));
            pos = pos + firmwareVersionLength;
            int hardwareVersionLength = pr.getByte(pos);
            pos++;
            String hardwareVersion = new String(pr.getBytes(pos,
                    hardwareVersionLength));
            pos = pos + hardwareVersionLength;
            int batteryLevelLength = pr.getByte(pos);
            pos++;
            byte[] batteryLevel = pr.getBytes(pos, batteryLevelLength);
            Tip.d("batteryLevelLen:" + batteryLevelLength);
            // The battery bytes are read as one integer with " mV" appended; the same string is
            // stored under both batteryLevel and Voltage.
            String batteryLevelStr = Util.byteArrayToInt(batteryLevel) + " mV";
            pos = pos + batteryLevelLength;

            int isChargingLength = pr.getByte(pos);
            pos++;
            // A flag reads "false" only when its hex is exactly "00"; values such as "01" or
            // "0000" give "true".
            String isChargingStr = "00".equals(Util.byteArray2Hex(pr.getBytes(pos,
                    isChargingLength))) ? "false" : "true";
            pos = pos + isChargingLength;
            int isUsbConnectedLength = pr.getByte(pos);
            pos++;
            // Written with the opposite test from the other flags but with the same result: "00"
            // gives "false" and anything else gives "true".
            String isUsbConnectedStr = !"00".equals(Util
                    .byteArray2Hex(pr.getBytes(pos, isUsbConnectedLength))) ? "true"
                    : "false";
            pos = pos + isUsbConnectedLength;

            int isSupportedTrack1Length = pr.getByte(pos);
            pos++;
            String isSupportedTrack1Str = "00"
                    .equals(Util.byteArray2Hex(pr.getBytes(pos, isSupportedTrack1Length)))
                    ? "false"
                    : "true";
            pos = pos + isSupportedTrack1Length;
            int isSupportedTrack2Length = pr.getByte(pos);
            pos++;
            String isSupportedTrack2Str = "00"
                    .equals(Util.byteArray2Hex(pr.getBytes(pos, isSupportedTrack2Length)))
                    ? "false"
                    : "true";
            pos = pos + isSupportedTrack2Length;
            int isSupportedTrack3Length = pr.getByte(pos);
            pos++;
            String isSupportedTrack3Str = "00"
                    .equals(Util.byteArray2Hex(pr.getBytes(pos, isSupportedTrack3Length)))
                    ? "false"
                    : "true";
            pos = pos + isSupportedTrack3Length;
            String dataEncryptLen = "";

            // The fields from here on are optional. Each is parsed only while the offset is below
            // the payload length, so a shorter reply leaves the remaining fields as empty strings.
            if (pos < posLength) {
                // The offset is advanced first, so the field's length byte is read at pos - 1.
                pos++;
                int dataEncryptLength = pr.getByte(pos - 1);
                // The encryption mode is kept as hex and only logged; it is not added to the
                // result table.
                dataEncryptLen = Util.byteArray2Hex(pr.getBytes(pos, dataEncryptLength));
                pos = pos + dataEncryptLength;
            }
            Tip.w("dataEncryptionMode: " + dataEncryptLen);
            String updateWorkKeyFlag = "";

            if (pos < posLength) {
                pos++;
                int updateWorkKeyLength = pr.getByte(pos - 1);
                updateWorkKeyFlag = "00".equals(Util.byteArray2Hex(pr.getBytes(pos,
                        updateWorkKeyLength))) ? "false" : "true";
                pos = pos + updateWorkKeyLength;
            }
            String isKeyboard = "";

            if (pos < posLength) {
                pos++;
                int keyboard = pr.getByte(pos - 1);
                isKeyboard = "00".equals(Util.byteArray2Hex(pr.getBytes(pos, keyboard))) ? "false"
                        : "true";
                pos = pos + keyboard;
            }
            String batteryPercentage = "";

            if (pos < posLength) {
                pos++;
                int batteryPer = pr.getByte(pos - 1);
                // Only the first byte of the field is used, as a signed Java byte, and it is
                // clamped to 0..100. For example, raw 0x65 (101) becomes 100 and raw 0xC8 (-56)
                // becomes 0.
                byte vbyte = pr.getBytes(pos, batteryPer)[0];
                if (vbyte > 100) {
                    vbyte = 100;
                }
                if (vbyte < 0) {
                    vbyte = 0;
                }
                batteryPercentage = String.valueOf(vbyte) + "%";
                pos = pos + batteryPer;
            }
            String PCI_hardwareVersion = "";

            if (pos < posLength) {
                pos++;
                int pciHardwareVersionLength = pr.getByte(pos - 1);
                // The bytes are turned to hex and then decoded back to text with
                // Util.convertHexToString.
                PCI_hardwareVersion = Util.convertHexToString(Util.byteArray2Hex(pr.getBytes(pos, pciHardwareVersionLength)));
                pos = pos + pciHardwareVersionLength;
            }
            String PCI_firmwareVersion = "";

            if (pos < posLength) {
                pos++;
                int pciFirmwareVersionLength = pr.getByte(pos - 1);
                PCI_firmwareVersion = Util.convertHexToString(Util.byteArray2Hex(pr.getBytes(pos, pciFirmwareVersionLength)));
                pos = pos + pciFirmwareVersionLength;
            }
            String compileTime = "";

            if (pos < posLength) {
                pos++;
                int compileTimeLength = pr.getByte(pos - 1);
                byte[] compileTimeFlag = pr.getBytes(pos, compileTimeLength);
                // This is the last optional field, so the offset is not advanced after it.
                compileTime = new String(compileTimeFlag);
            }
            Hashtable<String, String> sqlQposInfoData = new Hashtable<String, String>();
            sqlQposInfoData.put("isSupportedTrack1", isSupportedTrack1Str);
            sqlQposInfoData.put("isSupportedTrack2", isSupportedTrack2Str);
            sqlQposInfoData.put("isSupportedTrack3", isSupportedTrack3Str);
            sqlQposInfoData.put("bootloaderVersion", bootVersion);
            sqlQposInfoData.put("firmwareVersion", firmwareVersion);
            sqlQposInfoData.put("isUsbConnected", isUsbConnectedStr);
            sqlQposInfoData.put("isCharging", isChargingStr);
            sqlQposInfoData.put("batteryLevel", batteryLevelStr);
            sqlQposInfoData.put("Voltage", batteryLevelStr);
            sqlQposInfoData.put("hardwareVersion", hardwareVersion);
            sqlQposInfoData.put("SUB", "");
            sqlQposInfoData.put("updateWorkKeyFlag", updateWorkKeyFlag);
            sqlQposInfoData.put("isKeyboard", isKeyboard);
            sqlQposInfoData.put("batteryPercentage", batteryPercentage);
            sqlQposInfoData.put("PCI_hardwareVersion", PCI_hardwareVersion);
            sqlQposInfoData.put("PCI_firmwareVersion", PCI_firmwareVersion);
            // An eight-character compile time gets an underscore after its sixth character, so
            // "12345678" becomes "123456_78"; any other length is stored unchanged.
            if (compileTime.length() == 8) {
                StringBuffer tempBf = new StringBuffer(compileTime);
                tempBf.insert(6, "_");
                compileTime = tempBf.toString();
            }
            sqlQposInfoData.put("compileTime", compileTime);
            sqlQposInfoData.put("Manufacturere", "Gardazo");
            // ModelInfor is added only when the hardware version starts with "A27"; otherwise the
            // key is absent from the table.
            if (hardwareVersion.startsWith("A27")) {
                sqlQposInfoData.put("ModelInfor", "QPOSMINI");
            }
            posInfoData.put("code", true);
            posInfoData.put("content", sqlQposInfoData);
        }
        // The success path disconnects here, just as the failure path does.
        disconnect("syncQPOSinfo");
        return posInfoData;
    }

    /**
     * Retrieves the shutdown timeout.
     * 
     * @return the shutdown timeout, or -1 on failure
     */
    public int syncGetShutDownTime() {
        // Unlike syncGetQposInfo, this makes no checkPos or canStartCommand call and does not call
        // disconnect after the read.
        boolean isConnected = ISconnectedWithRetry(1);
        if (!isConnected) {
            return -1;
        }
        PosCommand posCommand = new PosCommand(32, 224, 10);
        pos.sendCommand(posCommand);
        PosResponse posResponse = pos.readResponse(10);
        if (!checkCommandResult(posResponse)) {
            return -1;
        }
        int result = -1;
        String time = null;
        // A nonzero result code leaves time null, so the method returns -1.
        if (posResponse.getResultCode() == 0) {
            Tip.d("timer:++++" + Util.byteArray2Hex(posResponse.getRawData()));
            // The whole payload is read as one base-16 number. For example, bytes 00 3C give
            // "003C", which parses to 60.
            time = Util.byteArray2Hex(posResponse.getBytes(0, posResponse.getLength()));
        }
        if (time != null) {
            result = Integer.parseInt(time, 16);
        }
        return result;
    }

    /**
     * Retrieves the sleep mode timeout.
     * 
     * @return the sleep mode timeout, or -1 on failure
     */
    @Override
    public int syncGetSleepModeTime() {
        boolean isConnected = ISconnectedWithRetry(1);
        if (!isConnected) {
            return -1;
        }
        PosCommand posCommand = new PosCommand(34, 128, 10);
        pos.sendCommand(posCommand);
        // The command is built with 10 as its timeout, but the reply is read with a wait of 5.
        PosResponse posResponse = pos.readResponse(5);
        if (!checkCommandResult(posResponse)) {
            return -1;
        }
        int result = -1;
        String time = null;
        if (posResponse.getResultCode() == 0) {
            // Exactly the first four payload bytes are used. For example, 00 00 01 2C gives 300.
            time = Util.byteArray2Hex(posResponse.getBytes(0, 4));
        }

        if (time != null) {
            result = Integer.parseInt(time, 16);
        }
        return result;
    }

    /**
     * Rsync send online process result
     * 
     * @param strCardOnlineResult
     *            the string of the server response
     * @return the result of sync send online process result
     */
    public Hashtable<String, Object> syncOnlineProcessResult(String strCardOnlineResult) {
        Hashtable<String, Object> posStatus = new Hashtable<String, Object>();
        // The server response first goes through sendOnlineProcessResult. emvHandler then finishes
        // the online step with the same string and fills the new table it returns.
        sendOnlineProcessResult(strCardOnlineResult);
        return emvHandler.doOnlineProcessResult(strCardOnlineResult, pos, posStatus);
    }

    /**
     * Rsync opens the audio device
     * 
     * @return the result of sync opens the audio device
     */
    public boolean syncOpenAudio() {
        // Opening audio is just the shared init routine; its result is returned as is.
        return init();
    }

    /**
     * syncOpenUart
     * 
     * @return the result of sync opens the Uart device
     */
    public boolean syncOpenUart() {
        boolean flg = false;
        // If pos is null or open fails, handleQposDisconnected runs and false is returned. The
        // exist flag records the open outcome.
        if (pos != null) {
            flg = pos.open();
            setPosExistFlag(flg);
            if (flg) {
                // After a successful open, a short delay runs before the method reports success.
                waitShortDelay();
                return true;
            }
        }
        handleQposDisconnected();
        return flg;
    }

    /**
     * Synchronously opens the USB device.
     * 
     * @param usbDevice
     *            the used USB device; when null, the known USB device is used
     * @return true if the device was opened
     */
    public boolean syncOpenUsb(UsbDevice usbDevice) {
        boolean flg = false;
        isUsbDisconnect = true;
        if (pos != null) {
            if (usbDevice == null) {
                // With no device given, the known USB device is looked up. If none is found, the
                // no-device handler runs instead of the disconnect handler.
                usbDevice = getUsbDevice();
                if (usbDevice == null) {
                    setPosExistFlag(false);
                    handleNoQposDetected();
                    return false;
                }
            }
            ((UsbOtgService)this.pos).setUsbDevice(usbDevice);
            // The transport is cast to UsbOtgService and given the device before open, so pos must
            // be that type when this method is used.
            flg = pos.open();
            Tip.w("UsbSerialPort open f: " + flg);
            setPosExistFlag(flg);
            if (flg) {
                waitShortDelay();
                return true;
            }
        }
        // Reached when pos is null or open failed; the exist flag is cleared in both cases.
        setPosExistFlag(false);
        handleQposDisconnected();
        return flg;
    }

    /**
     * Synchronously sends version information to the POS.
     * 
     * @param posStatus
     *            the POS receive status for sending version information
     * @param versionInformationStr
     *            version information content
     * @param timeout
     *            timeout
     */
    @Override
    public void syncPosVersionInfo(QPOSService.FirmwareStatus posStatus, String versionInformationStr, int timeout) {
        if (!checkPos()) {
            return;
        }
        // The inputs are stored in fields and sendCommand3 is started with the SYNC_VERSION_INFO
        // mode; this method returns nothing.
        firmWareStatus = posStatus;
        versionInformation = versionInformationStr;
        retryCount = timeout;
        sendCommand3(BusinessMode.BusinessMode_SYNC_VERSION_INFO);
    }

    /**
     * Synchronously power on the ZR card
     * 
     * @param nType
     *            The soure type of ZR card
     * @param num
     *            The num of ZR card read
     * @param timeout
     *            timeout
     * @return 0 on success, -2 if the device refused, -1 on failure
     */
    public int syncPowerOnZRCard(int nType, int num, int timeout) {
        if (!checkPos()) {
            return -1;
        }
        retryCount = timeout;
        if (!ISconnectedWithRetry(1)) {
            return -1;
        }
        // The payload hex is "0000" followed by nType and then num, each converted with
        // Util.IntToHex and hex-encoded.
        String tmp = "0000";
        tmp += Util.byteArray2Hex(Util.IntToHex(nType));
        tmp += Util.byteArray2Hex(Util.IntToHex(num));
        PosCommand posCmd = new PosCommand(23, 'c', timeout, Util.HexStringToByteArray(tmp));
        pos.sendCommand(posCmd);
        PosResponse pr = pos.readResponse(timeout);
        boolean isSuccess = checkCommandResult(pr);
        Tip.w("QPOSService syncStartPowerWithVender() disConnect()");
        // Disconnect runs before the reply is inspected, so every path after a successful connect
        // disconnects.
        disconnect("syncStartPowerWithVender");
        if (!isSuccess) {
            return -1;
        }
        // -2 marks a reply that passed the check but carries a nonzero result code, as distinct
        // from -1 for a failed check or connection.
        if (pr.getResultCode() == 0) {
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * Synchronously ZR Card reader.
     * 
     * @param type
     *            The type of ZR card
     * @param nType
     *            The read soure type of ZR card
     * @param cardTyle
     *            The value appended at the end of the request
     * @param pass
     *            The pass of ZR card read
     * @param nCycle
     *            The Cycle num of ZR card read
     * @param timeout
     *            timeout
     */
    public String syncReadBusinessCard(String type, String nType, int cardTyle, String pass, int nCycle, int timeout) {
        if (!checkPos()) {
            return "";
        }
        retryCount = timeout;
        // Payload layout in order: "0000", type as given, "02", nCycle via IntToHex2, the pass
        // length byte and the pass, "00", nType, then cardTyle via IntToHex2.
        String temp = "0000";
        temp += type;
        temp += "02";
        temp += Util.byteArray2Hex(Util.IntToHex2(nCycle));
        int PassLength = 0;
        if (pass == null || pass.equals("")) {
            pass = "";
        } else {
            // The pass is hex, so its length is counted in bytes. For example, "112233" gives 3,
            // written as "03".
            PassLength = pass.length() / 2;
        }
        // A null or empty pass gives length byte "00" and no pass bytes. The byte cast keeps only
        // the low eight bits of the length.
        temp += Util.byteArray2Hex(new byte[]{(byte) PassLength}) + pass;
        temp += "00";
        temp += nType;
        temp += Util.byteArray2Hex(Util.IntToHex2(cardTyle));
        // The connection is opened only after the payload is fully built.
        if (!ISconnectedWithRetry(1)) {
            return "";
        }
        PosCommand posCmd = new PosCommand(23, '@', timeout, Util.HexStringToByteArray(temp));
        pos.sendCommand(posCmd);
        PosResponse pr = pos.readResponse(timeout);
        boolean isSuccess = checkCommandResult(pr);
        Tip.w("QPOSService syncReadBusinessCard() disConnect()");
        disconnect("syncReadBusinessCard");
        if (!isSuccess) {
            return "";
        }
        // A nonzero result code gives "", the same as a failed check, so callers cannot tell the
        // two apart.
        if (pr.getResultCode() == 0) {
            temp = Util.byteArray2Hex(pr.getBytes(0, pr.getLength()));
        } else {
            temp = "";
        }
        return temp;
    }

    /**
     * Synchronously read data from flash for once.
     * 
     * @param address_str
     *            flash address of at most eight characters, such as "00000001".
     * @param offSet
     *            number of blocks to read.
     * @param wantReadLength
     *            length of each block, also added to the address after each read.
     * @return information content
     */
    public String syncReadFlash(String address_str, int offSet, String wantReadLength) {
        String offset = "";
        // The address must be non-empty and at most eight characters; otherwise null is returned
        // before any device work.
        if (TextUtils.isEmpty(address_str) || address_str.length() > 8) {
            return null;
        }
        if (!checkPos()) {
            return null;
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (!canStartCommand()) {
            return null;
        }
        try {
            if (!ISconnectedWithRetry(1)) {
                return null;
            }
            String tempOff = address_str;
            // offSet is a block count. Each pass reads wantReadLength at tempOff, then moves
            // tempOff forward by wantReadLength with Util.hexStringSum. An offSet of 0 or less
            // skips the loop and returns an empty string after disconnecting.
            for (int i = 0; i < offSet; i++) {
                // The read timeout is retryCount as left by an earlier command, since this method
                // does not set it.
                offset = cardHandler.readFlash(pos,
                        tempOff, wantReadLength, retryCount);
                // One null block ends the whole read with null, and blocks already collected are
                // discarded.
                if (offset == null) {
                    disconnect("MSG_GET_FLASH_PAM");
                    return null;
                }
                stringBuffer.append(offset);
                tempOff = Util.hexStringSum(tempOff, wantReadLength);
            }
        } catch (Exception e) {
            disconnect("MSG_GET_FLASH_PAM");
            onError(Error.UNKNOWN);
            return null;
        }
        disconnect("MSG_GET_FLASH_PAM");
        Tip.d("syncReadFlash :" + address_str + stringBuffer.toString());
        return stringBuffer.toString();
    }

    /**
     * Synchronously read data from cpu card for once.
     * 
     * @param timeout
     *            timeout
     * @return information contains userCardNO, userCardType, cardAreaAndcardDiv,
     *         randomCode, remainingBalance, randomNum, randomEncrypt
     */
    public Hashtable<String, String> syncReadZRCPUCardDelay(int timeout) {
        if (!checkPos()) {
            return null;
        }
        // Unlike the other card reads, this one does not store the timeout in retryCount.
        if (!ISconnectedWithRetry(1)) {
            return null;
        }
        PosCommand posCmd = new PosCommand(23, '`', timeout);
        pos.sendCommand(posCmd);
        PosResponse pr = pos.readResponse(timeout);
        boolean isSuccess = checkCommandResult(pr);
        Tip.w("QPOSService syncReadZRCPUCardDelay() disConnect()");
        disconnect("syncReadZRCPUCardDelay");
        if (!isSuccess) {
            return null;
        }
        if (pr.getResultCode() == 0) {
            // The reply holds seven length-prefixed fields in a fixed order. Each value is
            // hex-encoded and then passed through removeTrailingFour before being stored under its
            // key.
            int index = 0;
            int len = Util.byteArrayToInt(pr.getBytes(index, 1));
            index += 1;
            String userCardNO = removeTrailingFour(Util.byteArray2Hex(pr.getBytes(index, len)));
            index += len;
            len = Util.byteArrayToInt(pr.getBytes(index, 1));
            index += 1;
            String userCardType = removeTrailingFour(Util.byteArray2Hex(pr.getBytes(index, len)));
            index += len;
            len = Util.byteArrayToInt(pr.getBytes(index, 1));
            index += 1;
            String cardDiv = removeTrailingFour(Util.byteArray2Hex(pr.getBytes(index, len)));
            index += len;
            len = Util.byteArrayToInt(pr.getBytes(index, 1));
            index += 1;
            String ramdomCod = removeTrailingFour(Util.byteArray2Hex(pr.getBytes(index, len)));
            index += len;
            len = Util.byteArrayToInt(pr.getBytes(index, 1));
            index += 1;
            String remainBalance = removeTrailingFour(Util.byteArray2Hex(pr.getBytes(index, len)));
            index += len;
            len = Util.byteArrayToInt(pr.getBytes(index, 1));
            index += 1;
            String randomNum = removeTrailingFour(Util.byteArray2Hex(pr.getBytes(index, len)));
            index += len;
            len = Util.byteArrayToInt(pr.getBytes(index, 1));
            index += 1;
            String randomEnc = removeTrailingFour(Util.byteArray2Hex(pr.getBytes(index, len)));
            Hashtable<String, String> cardInforData = new Hashtable<String, String>();
            cardInforData.put("userCardNO", userCardNO);
            cardInforData.put("userCardType", userCardType);
            cardInforData.put("cardAreaAndcardDiv", cardDiv);
            cardInforData.put("randomCode", ramdomCod);
            cardInforData.put("remainingBalance", remainBalance);
            cardInforData.put("randomNum", randomNum);
            cardInforData.put("randomEncrypt", randomEnc);
            return cardInforData;
        }
        // A nonzero result code returns null, the same as a failed check.
        return null;
    }

    /**
     * Synchronously selects the EMV AID
     * 
     * @param index
     *            index of the EMV application
     * @return status data
     */
    public Hashtable<String, Object> syncSelectEmvApp(int index) {
        // The chosen index is recorded and the trade state set to SET before emvHandler performs
        // the selection with a new status table.
        selectEmvAppIndex(index);
        emvHandler.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> posStatus = new Hashtable<String, Object>();
        return emvHandler.doSelectEmvApp(pos, posStatus);
    }

    /**
     * Synchronously sends APDU commands.
     * 
     * @param apdu
     *            command in hexadecimal
     * @return transmitted response data
     */
    @Override
    public String syncSendApdu(String apdu) {
        // A null or empty APDU reports INPUT_INVALID_FORMAT and returns null without touching the
        // device.
        if (apdu == null || "".equals(apdu)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return null;
        }
        try {
            // A 200 ms pause runs before sending; if interrupted, the method simply continues.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        // A fixed timeout of 30 is used for both the command and the read. No checkPos or connect
        // step comes first, but every path after sending disconnects.
        PosCommand posCmd = new PosCommand(22, 'p', 30, Util.HexStringToByteArray(apdu));
        pos.sendCommand(posCmd);
        PosResponse pr = pos.readResponse(30);
        String result = null;
        if (!checkCommandResult(pr)) {
            disconnect("syncSendApdu");
            return result;
        }
        byte statusBytes[] = new byte[1];
        statusBytes[0] = pr.getByte(0);

        int statusInt = Util.byteArrayToInt(statusBytes);
        // A status byte of 0 returns null.
        if (statusInt == 0) {
            disconnect("syncSendApdu");
            return null;
        }
        byte l2Bytes[] = new byte[1];
        l2Bytes[0] = pr.getByte(1);
        int lenH = Util.byteArrayToInt(l2Bytes);
        byte l1Bytes[] = new byte[1];
        l1Bytes[0] = pr.getByte(2);
        int lenL = Util.byteArrayToInt(l1Bytes);
        int valueLenth = 0;
        // With status 17 or 18 the data length is 255 plus the low length byte. For example,
        // status 17 with lenL 10 gives 265 bytes. Any other status uses lenL alone, so at most 255
        // bytes.
        if (statusInt == 17 || statusInt == 18) {
            valueLenth = 255 + lenL;
        } else {
            valueLenth = lenL;
        }
        // The data begins at offset 3, after the status byte and the two length bytes.
        result = Util.byteArray2Hex(pr.getBytes(3, valueLenth));
        disconnect("syncSendApdu");
        return result;
    }

    /**
     * Synchronously sends APDU commands and acquires data from NFC.
     * 
     * @param apdu
     *            command in hexadecimal
     * @param timeout
     *            timeout
     * @return transmitted response data
     */
    public String syncSendApduByNFC(String apdu, int timeout) {
        if (apdu == null || "".equals(apdu)) {
            onError(Error.INPUT_INVALID_FORMAT);
            return null;
        }
        // The timeout and APDU are stored in fields before sending.
        retryCount = timeout;
        this.apdu = apdu;
        PosCommand posCmd = new PosCommand(23, 0x10, timeout,
                Util.HexStringToByteArray(apdu));
        pos.sendCommand(posCmd);
        PosResponse pr = pos.readResponse(timeout);
        boolean isSuccess = checkCommandResult(pr);
        String result = null;
        if (!isSuccess) {
            disconnect("syncSendApduByNFC");
            return result;
        }
        byte statusBytes[] = new byte[1];
        statusBytes[0] = pr.getByte(0);

        int statusInt = Util.byteArrayToInt(statusBytes);
        if (statusInt == 0) {
            disconnect("syncSendApduByNFC");
            return null;
        }
        Tip.w("Read: " + Util.byteArray2Hex(pr.getRawData()));
        byte l2Bytes[] = new byte[1];
        l2Bytes[0] = pr.getByte(1);
        int lenH = Util.byteArrayToInt(l2Bytes);
        byte l1Bytes[] = new byte[1];
        l1Bytes[0] = pr.getByte(2);
        int lenL = Util.byteArrayToInt(l1Bytes);
        int valueLenth = 0;
        // Only status 17 extends the length here, whereas syncSendApdu also extends it for 18. For
        // example, status 18 with lenL 4 reads 4 bytes.
        if (statusInt == 17) {
            valueLenth = 255 + lenL;
        } else {
            valueLenth = lenL;
        }
        result = Util.byteArray2Hex(pr.getBytes(3, valueLenth));
        disconnect("syncSendApduByNFC");
        return result;
    }

    /**
     * Sync send pin
     * 
     * @param pin
     *            the pin string
     * @return the result of sync send pin
     */
    @Override
    public Hashtable<String, Object> syncSendPin(String pin) {
        // A null or empty PIN is stored as the marker "EMPTYPIN"; emvHandler then sends whatever
        // was stored.
        if (pin == null || "".equals(pin)) {
            setGasData("EMPTYPIN");
        } else {
            setGasData(pin);
        }
        emvHandler.setEmvTradeState(DoEmvApp.EmvTradeState.SET);
        Hashtable<String, Object> posStatus = new Hashtable<String, Object>();
        return emvHandler.doSendPin(pos, posStatus);
    }

    /**
     * for update the Context
     */
    public boolean syncSetConext(Context context) {
        Tip.d("syncSetConext;;;;;;;;;;;;;;;;;;;;;;;;; " + context);
        if (context == null) {
            Tip.w("syncSetConext; context null");
            // A null context throws before the pos check, so this happens even when no device
            // exists.
            throw new IllegalArgumentException("Exception: context cont null");
        }
        if (pos == null) {
            Tip.d("audio---pos null--------------");
            return false;
        }
        // Switching to a different context first closes the current device: audio devices through
        // closeAudio, all others through pos.close.
        if (parentContext != null && !parentContext.equals(context)) {
            if (pos instanceof AudioPosDevice) {
                closeAudio();
            } else {
                pos.close();
            }
        }
        // A ContextMarker is stored as given; any other context is replaced by its application
        // context in the field. pos.setContext always receives the context exactly as passed.
        if (context instanceof ContextMarker) {
            parentContext = context;
        } else {
            parentContext = context.getApplicationContext();
        }
        return pos.setContext(context);
    }

    /**
     * Synchronously sets master key for once.
     * 
     * @param key_str
     *            the encrypted content of master key
     * @param clearKey
     *            The clear text in string format
     * @param keyIndex
     *            key index, from 0 to 4
     * @param timeout
     *            timeout
     * @return a table holding "code" and "errorInfo"
     */
    public Hashtable<String, Object> syncSetMasterKey(String key_str, String clearKey, int keyIndex, int timeout) {
        Hashtable<String, Object> resultMap_default = new Hashtable();
        resultMap_default.put("code", false);
        resultMap_default.put("errorInfo", Error.UNKNOWN);
        retryCount = timeout;
        // A busy device returns the default table with code false and errorInfo UNKNOWN.
        if (!isDeviceIdle()) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()");
            disconnect("syncSetMasterKey");
            return resultMap_default;
        }
        // Indexes of 5 or more are rejected with INPUT_INVALID_FORMAT.
        if (keyIndex >= 5) {
            resultMap_default.put("errorInfo", Error.INPUT_INVALID_FORMAT);
            Tip.w("QPOSService syncSetMasterKey() disConnect()222");
            disconnect("syncSetMasterKey222");
            return resultMap_default;
        }
        // encrypted key + clear key + key index
        setTransactionKey(key_str + clearKey + "0" + keyIndex);
        // The payload is the stored transaction key: encrypted key, clear key, then "0" and the
        // index. For example, index 3 appends "03".
        PosCommand cmd = new PosCommand(
                16, 226,
                timeout,
                Util.HexStringToByteArray(getTransactionKey()));
        pos.sendCommand(cmd);
        PosResponse posResponse = pos.readResponse(timeout);
        // On failure, syncCheckCommandResult writes into the same table, so its errorInfo can
        // replace UNKNOWN.
        boolean isSuccess = syncCheckCommandResult(posResponse, resultMap_default);
        if (!isSuccess) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()333");
            disconnect("syncSetMasterKey333");
            return resultMap_default;
        } else if (posResponse.getResultCode() == 0) {
            resultMap_default.put("code", true);
            Tip.w("QPOSService syncSetMasterKey() disConnect()444");
            disconnect("syncSetMasterKey444");
            return resultMap_default;

        } else if (posResponse.getResultCode() == 8) {
            Tip.w("QPOSService syncSetMasterKey() disConnect()555");
            disconnect("syncSetMasterKey555");
            return resultMap_default;
        }
        Tip.w("QPOSService syncSetMasterKey() disConnect()666");
        disconnect("syncSetMasterKey666");
        return resultMap_default;
    }

    /**
     * Synchronously used for fetching and updating the AID
     * 
     * @param opera
     *            the operator of updating AID, which is defined in
     *            {@link  EMVDataOperation}
     * @param data
     *            the data array to update or delete
     * @return the result of the operation
     */
    @Override
    public String syncUpdateEmvAPPByTlv(EMVDataOperation opera, String data) {
        // The work is fully delegated; the returned string comes from emvDataManager unchanged.
        return emvDataManager.updateEmvAppByTlv(pos, opera, data);
    }

    /**
     * Synchronously updates the EMV configuration.
     * 
     * @param appParam
     *            AID list, appList
     * @param capkParam
     *            CAPK list
     * @return a table holding "code", "errorInfo" and, on success, "content"
     */
    @Override
    public Hashtable<String, Object> syncUpdateEmvConfig(String appParam,
            String capkParam) {
        Hashtable<String, Object> posStatus = new Hashtable<>();
        posStatus.put("code", false);
        posStatus.put("errorInfo", Error.UNKNOWN);
        // A busy device reports DEVICE_BUSY before any input is checked.
        if (!isDeviceIdle()) {
            posStatus.put("errorInfo", Error.DEVICE_BUSY);
            return posStatus;
        }
        // Each parameter must be non-empty hex with an even length. For example, "9F06" is
        // accepted and "9F0" is rejected.
        if (appParam == null || "".equals(appParam) || (appParam.length() % 2 != 0)) {
            posStatus.put("errorInfo", Error.INPUT_INVALID_FORMAT);
            return posStatus;
        }
        if (capkParam == null || "".equals(capkParam) || (capkParam.length() % 2 != 0)) {
            posStatus.put("errorInfo", Error.INPUT_INVALID_FORMAT);
            return posStatus;
        }
        emvConfigData2 = appParam + "," + capkParam;
        if (!ISconnectedWithRetry(1)) {
            return posStatus;
        }
        String[] emv = emvConfigData2.split(",");

        segB = 0;
        // The app segment is saved first. The CAPK segment is saved only if the app save
        // succeeded, and success adds an empty content entry.
        boolean isSuccess = saveCustomParam.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_APP, 0, emv[0]);
        if (isSuccess) {
            segB = 0;
            isSuccess = saveCustomParam.saveParam(pos, SaveCustomParam.CustomParam.CUSTOM_PARAM_SEG_EMV_CAPK, 0, emv[1]);
        }
        if (isSuccess) {
            posStatus.put("code", true);
            posStatus.put("content", "");
        }
        // Disconnect runs after both success and failure once the connection has been made.
        disconnect("syncUpdateEmvConfig");
        return posStatus;
    }

}
