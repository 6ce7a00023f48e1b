/*
 * Wraps operations on the connected reader held in pos, all following one path: open the link with
 * connectWithRetry, then, only if it opened, hand pos and state kept in this object's fields to a
 * helper object. Fields such as apduCommand, maxRetries and dataLength must be set before the
 * matching operation runs. A failed open is reported by connectWithRetry itself, so callers just
 * return. cancelSafetyMode runs its check on a worker thread and reads the result back through a
 * field. isValidAmount checks an amount string and reports rejections through onError.
 */
package com.gardazo.xpos;

public final class MPOSService extends QPOSService {

    public Vpos pos;                      // VPos调用类

    /**
     * Written by the worker thread in cancelSafetyMode and read by the caller only after join,
     * which makes the write visible.
     */
    private boolean safeModeResult;

    /**
     * Sent by readCardData together with maxRetries.
     */
    private String apduCommand;
    private int maxRetries = 5;
    private DataFormat dataFormat = DataFormat.OLD;

    private int cardSlot;
    private String cachedCode;

    private String cachedText;

    private String cachedValue = "";

    private String appDataTemp = "";

    protected boolean busy2;

    private String pendingData;


    private boolean connectedFlag2;

    private int timeoutSeconds;
    private int pollCount;

    /**
     * Passed as is to cardHandler.sendData by sendTransactionData.
     */
    private String dataLength;

    private int retryCount4;

    private PosReceiver receiver = null;

    private VPosBluetoothBLE bluetoothBle;

    private EmvDataManager emvDataManager;

    private ApduBatchSender apduBatchSender;

    private DeviceConfig deviceConfig;

    protected DeviceCommandHandler cardHandler;

    private void nfcWriteBlock(int index) {
        if (!connectWithRetry(1)) {
            return;
        }

        // Runs only on an open link; the block index goes through unchanged with the current
        // transaction key.
        emvDataManager.writeBlock(pos, getTransactionKey(),index);
    }

    private void runOperation() {
        if (!connectWithRetry(1)) {
            return;
        }

        deviceConfig.apply(pos);

    }

    private void nfcAuthBlock(int index) {
        if (!connectWithRetry(1)) {
            return;
        }

        emvDataManager.authenticateBlock(pos,getTransactionKey(),index);
    }

    private void sendTransactionData() {
        if (!connectWithRetry(1)) {
            return;
        }
        cardHandler.sendData(pos,dataLength);
    }

    private void connectBluetooth() {
        boolean initResult;
        try {
            initResult = connectWithRetry(1);
            Tip.d("connect bluetooth end");
            // The trade flag is cleared whether or not the open succeeded.
            setTradeFlag(false);
            if (initResult) {
                setPosExistFlag(true);
                waitShortDelay();
            }
        } catch (Exception ex) {
            // Any exception from the connect sequence is reported as UNKNOWN rather than thrown.
            onError(QPOSService.Error.UNKNOWN);
        }
    }

    private void readCardData() {
        if (!connectWithRetry(1)) {
            return;
        }

        apduBatchSender.send(pos,apduCommand,maxRetries);

    }

    private void nfcReadBlock(int index) {

        if (!connectWithRetry(1)) {
            return;
        }

        emvDataManager.readBlock(pos,getTransactionKey(), index);
    }

    private void nfcValueOperation(int cmd) {

        if (!connectWithRetry(1)) {
            return;
        }

        emvDataManager.valueOperation(pos,getTransactionKey(), cmd);
    }

    private boolean cancelSafetyMode() {

        // If the reader is not ready, no thread is started and the result is false.
        if(!ensurePosReady()) return false;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                safeModeResult = checkSecureMode();
                disconnect("doCancelSafetyMode");
            }

        });

        thread.start();

        try {
            thread.join(); // 确保线程执行完毕后获取结果
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Restores the interrupt flag so callers can still see it, and gives up with false.
            return false;
        }

        return safeModeResult;
    }

    // An exception while opening ends the attempts at once
    private boolean connectWithRetry(int paramInt) {

        boolean initResult=false;
        if (pos!=null){
            // The attempt count comes from pos; with pos null the loop never runs and the result
            // stays false.
            paramInt=pos.getConnectRetryCount();
        }
        int currentInt = 0;
        while (currentInt < paramInt&&pos!=null) {
            try {
                Tip.d("connect (i): " + currentInt);
                pos.setConnectIndex(currentInt);
                initResult = pos.open();
                if (initResult) {
                    break;
                }
            } catch (Exception e) {
                Tip.d("open exception" + e.toString());
                // An exception ends all attempts, unlike a plain false from open, which moves on
                // to the next attempt.
                break;
            }
            currentInt++;
            if (pos!=null) {
                // Each failed attempt closes the link before the next one, so every attempt starts
                // from a closed state.
                pos.close();
            }
            // Waits one second between attempts only when more than one attempt is allowed.
            if (paramInt > 1) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

            }
        }

        if (!initResult) {
            // Failure is reported unless pos is a SerialLink that is both inactive and pending;
            // for example, an inactive, pending serial link returns false without calling
            // handleNoQposDetected.
            if (!(pos instanceof SerialLink)||(((SerialLink) pos).isActive()||!pos.isPending())) {
                handleNoQposDetected();
                Tip.d("bollean open false");
                setTradeFlag(false);
            }
        }
        return initResult;
    }

    /**
     * Maps a two-character status code to its name; matching is exact, so "0e" or any unlisted
     * code gives null.
     */
    private String getNfcErrorMessage(String code) {
        switch (code) {
            case "00": return "SUCCESS";
            case "01": return "NFC_MIFARE_PARAM_ERROR";
            case "02": return "NFC_MIFARE_TIMEOUT_ERROR";
            case "03": return "NFC_MIFARE_CRC_ERROR";
            case "04": return "NFC_MIFARE_NACK_ERROR";
            case "05": return "NFC_MIFARE_POLL_ERROR";
            case "06": return "NFC_MIFARE_OPERATION_ERROR";
            case "07": return "NFC_MIFARE_ERROR_END";
            case "0E": return "NFC_ERR_ERROR";
            case "0F": return "NFC_ERR_BLOCK_ADDR";
            case "10": return "NFC_ERR_READ_FAIL";
            case "FF": return "NFC_ERR_WRITE_FAIL";
            default: return null;
        }
    }

    private boolean isValidAmount(String amount) {

        boolean result = false;

        if (amount == null || "".equals(amount)) {
            Tip.d("amount format error");
            onError(Error.INPUT_INVALID_FORMAT);

        } else if (amount.length() > 8 || amount.startsWith("0") || amount.startsWith("-")) {
            onError(Error.INPUT_INVALID);

        } else {
            try {
                // A value such as "12a" passes the length and prefix checks but fails here and is
                // reported as INPUT_INVALID_FORMAT.
                Integer.parseInt(amount); // 检查amount是否可转为整数，如果不可，抛出异常
                result = true;
            } catch (NumberFormatException ignored) {
                Tip.d("amount format error");
                onError(Error.INPUT_INVALID_FORMAT);
            }
        }

        return result;
    }
}
