/*
 * Extends QPOSService with the terminal-side steps around a trade: result notifiers, a blocking
 * send-and-wait helper, a splitter that turns configuration lines into HostConfig records, two
 * interpreters of device response ids, a Bluetooth connect path and a trade starter.
 * checkCommandResult turns a response id into listener callbacks and disconnects on any id outside
 * its accepted set. syncCheckCommandResult maps the same kind of ids into the last* fields and a
 * caller's result table, and does not disconnect. Both use the static cancelTradeFlag,
 * forceCvmFlag, resetState and posExistFlag to decide whether a missing response is reported as a
 * timeout, and both end by passing their outcome to setTradeFlag.
 */
package com.gardazo.xpos;
import android.text.TextUtils;
import com.gardazo.xpos.bean.HostConfig;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public final class MPOSService extends QPOSService {

    /**
     * Static and volatile, so one value is seen by every instance and thread. When set, a null
     * response is only logged, never reported as a timeout, and ids 32 and 40 go on to call
     * initCancelTrade.
     */
    private static volatile boolean cancelTradeFlag;

    /**
     * Read directly by both response checkers. A null response is reported as TIMEOUT only while
     * this is true and cancelTradeFlag is false.
     */
    private boolean forceCvmFlag;
    /**
     * Consumed once on response id 32: when set, that cancel produces no callback and the flag is
     * cleared.
     */
    private boolean bypassPin;
    /**
     * Consulted and cleared by checkCommandResult on ids 32 and 40 to decide whether a cancel or
     * reset callback is sent.
     */
    protected boolean posCheckRequested;
    /**
     * Cleared at the start of every checkCommandResult call and set again only for response ids 32
     * and 40, so it reflects only the latest response.
     */
    private boolean autoReconnect2;
    private boolean cancelPending;

    private int maxRetries = 5;
    private int retryCount2;
    private int customSegB;
    private int cardSlot;

    private String bitStringValue;
    private String pendingData;
    /**
     * Starts empty and is overwritten with each non-empty address that connectBluetooth accepts.
     */
    private String amountValue = "";
    private String pendingAddress;

    /**
     * Filled by syncCheckCommandResult. It never clears them, so a value from an earlier response
     * stays until an id that writes the same field arrives.
     */
    protected QPOSService.Error lastError;
    protected QPOSService.Display lastDisplay;
    protected QPOSService.TransactionResult lastTransactionResult;
    protected QPOSService.DoTradeResult lastDoTradeResult;

    private AmountChecker amountChecker;

    protected PinRequestHandler tradeHelper;
    public Vpos pos;
    /**
     * While this is RESETING, a null response is neither logged as an interrupted trade nor
     * reported as a timeout; it still disconnects.
     */
    protected ResetState resetState;

    protected enum ResetState {
        INIT, RESETING, RESETED
    }

    /**
     * Status type handed to the listener by notifyPowerOnFelicaResult.
     */
    public enum FelicaStatusCode {
        NFC_FELICA_SUCCESS, NFC_FELICA_PARAM_ERROR, NFC_FELICA_POLL_ERROR, NFC_FELICA_OPERATION_ERROR, NFC_FELICA_RAW_TRANS_ERROR, NFC_FELICA_TIMEOUT, NFC_FELICA_ERROR_END
    }

    /**
     * Unlike the other notifiers here, this one does not disconnect before forwarding the result.
     */
    protected void notifyReadBusinessCardResult(boolean result, String info) {
        if (listener != null) {
            listener.onReadBusinessCardResult(result, info);
        } else {
            Tip.e("onReadBusinessCardResult; listener is null");
        }
    }

    @Override
    protected void notifyReturnRsaResult(String randomKey) {
        // Like the notifiers below, disconnect runs first and runs even when no listener is set;
        // the result then goes to the listener or, without one, only to the error log.
        disconnect("onReturnRSAResult");
        if (listener != null) {
            listener.onReturnRSAResult(randomKey);
        } else {
            Tip.e("onReturnRSAResult; listener is null");
        }
    }

    protected void notifySetParamsResult(boolean b, Hashtable<String, Object> map) {
        this.disconnect("onSetParamsResult");
        if (this.listener != null) {
            this.listener.onSetParamsResult(b, map);
        } else {
            Tip.e("onSetParamsResult; listener is null");
        }
    }

    protected void notifyPowerOnFelicaResult(MPOSService.FelicaStatusCode status) {
        this.disconnect("onReturnPowerOnFelicaResult");
        if (this.listener != null) {
            this.listener.onReturnPowerOnFelicaResult(status);
        } else {
            Tip.e("onReturnPowerOnFelicaResult; listener is null");
        }

    }

    protected void notifyRequestSignatureResult(byte[] data) {
        this.disconnect("onRequestSignatureResult");
        if (this.listener != null) {
            this.listener.onRequestSignatureResult(data);
        } else {
            Tip.e("onRequestSignatureResult; listener is null");
        }

    }

    protected void notifyCertificateInfoResult(List<String> certInfoList) {
        this.disconnect("onQposCertificateInfoResult");
        if (this.listener != null) {
            this.listener.onQposCertificateInfoResult(certInfoList);
        } else {
            Tip.e("onQposCertificateInfoResult; listener is null");
        }
    }

    protected void notifyBatchWriteMifareCardResult(String message, Hashtable<String, List<String>> hashtable) {
        this.disconnect("onBatchWriteMifareCardResult");
        if (this.listener != null) {
            this.listener.onBatchWriteMifareCardResult(message, hashtable);
        } else {
            Tip.e("onBatchWriteMifareCardResult; listener is null");
        }
    }

    protected void notifyMifareCardVersion(Hashtable<String, String> map) {
        this.disconnect("getMifareCardVersion");
        if (this.listener != null) {
            this.listener.getMifareCardVersion(map);
        } else {
            Tip.e("getMifareCardVersion; listener is null");
        }
    }

    protected void notifyTradeLog(String tradeLog, String orderID) {
        this.disconnect("onQposDoGetTradeLog");
        if (this.listener != null) {
            this.listener.onQposDoGetTradeLog(tradeLog, orderID);
        } else {
            Tip.e("onQposDoGetTradeLog; listener is null");
        }
    }

    protected void notifySignatureAndCertificatesResult(String signature, String publicKey, String rand) {
        this.disconnect("onReturnSignatureAndCertificatesResult");
        if (this.listener != null) {
            this.listener.onReturnSignatureAndCertificatesResult(signature, publicKey, rand);
        } else {
            Tip.e("onReturnSignatureAndCertificatesResult; listener is null");
        }
    }

    /**
     * Queues the command, then blocks on pos.d for a reply. Commands 32 and 40 wait 10 and every
     * other command waits 30, in whatever unit pos.d uses. This wait is separate from
     * commandTimeout, which travels inside the PosCommand.
     */
    protected PosResponse sendCommandAndReceive(Vpos pos, int command, int commandTimeout) {
        pos.a(new PosCommand(command, 0, 0, commandTimeout));
        int timeout;
        PosResponse response;
        if (command != 32 && command != 40) {
            timeout = 30;
            response = pos.d(timeout);
        } else {
            timeout = 10;
            response = pos.d(timeout);
        }
        // Runs after the wait whatever the response turned out to be, and the response is returned
        // unchecked.
        pos.e(false);
        return response;
    }

    /**
     * Each line that contains "host" starts a section that runs up to the next such line, or to
     * the end of the list for the last one. Each section longer than two lines becomes one
     * HostConfig. Example: lines ["host a","x","host b","y","z","w"] give indexes [0,2]. Section
     * 0..2 has length 2 and is held back, then section 2..6 has length 4 and is built from 0 to 6,
     * so one record covers all six lines.
     */
    protected List<HostConfig> parseHostRecords(ArrayList<String> lines) {
        // A null list gives null, not an empty list. A list with no "host" line gives an empty
        // list.
        if (lines == null) {
            return null;
        } else {
            List<HostConfig> records = new ArrayList();
            List<Integer> hostIndexes = new ArrayList();

            int index;
            for(index = 0; index < lines.size(); ++index) {
                // Empty or null entries are skipped. The match is a case-sensitive substring
                // anywhere in the line, and lines before the first match belong to no section.
                if (!TextUtils.isEmpty(lines.get(index))) {
                    if (lines.get(index).contains("host")) {
                        hostIndexes.add(index);
                    }
                }
            }

            int start = 0;
            // a section of two lines or fewer is joined to the section that follows it
            int pendingStart = -1;

            for(index = 0; index < hostIndexes.size(); ++index) {
                int end;
                if (index == hostIndexes.size() - 1) {
                    start = (Integer)hostIndexes.get(index);
                    end = lines.size();
                } else {
                    start = (Integer)hostIndexes.get(index);
                    end = (Integer)hostIndexes.get(index + 1);
                }

                // A section needs more than two lines, counting its own "host" line, to stand
                // alone.
                if (end - start > 2) {
                    HostConfig record;
                    if (pendingStart != -1) {
                        // The record starts at the held-back short section and ends where this
                        // section ends.
                        record = this.buildHostConfig(pendingStart, end, lines);
                    } else {
                        record = this.buildHostConfig(start, end, lines);
                    }

                    Tip.d("实体类:" + record);
                    records.add(record);
                    pendingStart = -1;
                } else {
                    // A later short section overwrites an earlier one, so when several run in a
                    // row only the last is joined. A short section at the very end is never built.
                    pendingStart = start;
                }
            }

            return records;
        }
    }

    @Override
    protected boolean checkCommandResult(PosResponse uc) {
        Tip.i("checkCmdId;");
        autoReconnect2 = false;
        boolean flag = true;
        // A null response means no reply arrived.
        if (uc == null) {
            Tip.w("QPOSService checkCmdId disConnect() uc == null");
            if (resetState != ResetState.RESETING && posExistFlag) {
                // An interrupted trade is reported as TIMEOUT only while forceCvmFlag is true and
                // no cancel is pending. Otherwise it is just logged.
                if (cancelTradeFlag || !forceCvmFlag) {
                    Tip.w("checkCmdId; resetState=" + resetState + ", posExistFlag is true, trade interrupted!");
                } else {
                    Tip.d("checkCmdId; onError(Error.TIMEOUT);");
                    onError(QPOSService.Error.TIMEOUT);
                }
            }
            disconnect("checkCmdId disConnect() uc == null");
            flag = false;
        } else {
            Tip.d("============== checkCmdID: " + uc.b());
            Tip.d("============== cmd uc resut: " + Util.byteArray2Hex(uc.c()));
            // Accepted ids: 36, 136, 65, 66, 67, 83, 73, 137, 82, 102, 112, 105 and 113. Of these,
            // only 65, 66, 82 and 112 also send a display prompt.
            if (uc.b() == 36) {
                flag = true;
            } else if (uc.b() == 136) {
                flag = true;
            } else if (uc.b() == 65) {
                // The first data byte picks the PIN prompt: 0 gives INPUT_PIN_ING, 1 gives
                // INPUT_LAST_OFFLINE_PIN, and any other value gives INPUT_OFFLINE_PIN_ONLY. A
                // response with no data falls back to INPUT_PIN_ING.
                if (uc.e() > 0) {
                    if (uc.a(0) == 0) {
                        notifyRequestDisplay(QPOSService.Display.INPUT_PIN_ING);
                    } else if (uc.a(0) == 1) {
                        notifyRequestDisplay(QPOSService.Display.INPUT_LAST_OFFLINE_PIN);
                    } else {
                        notifyRequestDisplay(QPOSService.Display.INPUT_OFFLINE_PIN_ONLY);
                    }
                } else {
                    notifyRequestDisplay(QPOSService.Display.INPUT_PIN_ING);
                }

                flag = true;
            } else if (uc.b() == 66) {
                notifyRequestDisplay(QPOSService.Display.MAG_TO_ICC_TRADE);
                flag = true;
            } else if (uc.b() == 67) {
                flag = true;
            } else if (uc.b() == 83) {
                flag = true;
            } else if (uc.b() == 73) {
                flag = true;
            } else if (uc.b() == 137) {
                flag = true;
            } else if (uc.b() == 82) {
                notifyRequestDisplay(QPOSService.Display.MSR_DATA_READY);
                flag = true;
            } else if (uc.b() == 102) {
                flag = true;
            } else if (uc.b() == 112) {
                notifyRequestDisplay(QPOSService.Display.NFC_CLOSRD);
                flag = true;
            } else if (uc.b() == 105) {
                flag = true;
            } else if (uc.b() == 113) {
                flag = true;
            } else {
                // Disconnecting happens before the mapping below, so every callback from this
                // branch is sent after the link has been asked to close.
                Tip.w("QPOSService checkCmdId disConnect() 22");
                disconnect("checkCmdId disConnect()222");
                flag = false;
                if (uc.b() == 38) {
                    notifyTransactionResult(QPOSService.TransactionResult.DEVICE_ERROR);
                } else if (Util.byteToInt(uc.b()) == 240) {
                    onError(QPOSService.Error.RECEIVE_PLAINT_IN_ENCRYPTION_MODE);
                } else if (Util.byteToInt(uc.b()) == 241) {
                    onError(QPOSService.Error.RECEIVE_CIPHER_IN_NONENCRYPTION_MODE);
                } else if (Util.byteToInt(uc.b()) == 242) {
                    onError(QPOSService.Error.DECRYPT_FAIL_IN_ENCRYPTION_MODE);
                } else if (uc.b() == 37) {
                    onError(QPOSService.Error.CMD_TIMEOUT);
                } else if (uc.b() == 58) {
                    onError(QPOSService.Error.ICC_EXISTS_ERROR);
                } else if (uc.b() == 104) {
                    notifyTransactionResult(QPOSService.TransactionResult.MULTIPLE_CARDS);
                } else if (uc.b() == 106) {
                    notifyRequestDisplay(QPOSService.Display.NOT_ALLOWED_LOW_TRADE);
                } else if (uc.b() == 81) {
                    Tip.i("card_removed");
                    notifyTransactionResult(QPOSService.TransactionResult.CARD_REMOVED);
                } else if (uc.b() == 40) {
                    PeripheralController.cancelRequested = true;
                    if (posCheckRequested) {
                        notifyRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                        notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
                        if (cancelTradeFlag) {
                            initCancelTrade();
                        }
                    }

                    posCheckRequested = false;
                    autoReconnect2 = true;
                } else if (uc.b() == 97) {
                    notifyTransactionResult(QPOSService.TransactionResult.CONTACTLESS_TRANSACTION_NOT_ALLOW);
                } else if (uc.b() == 98) {
                    notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED);
                } else if (uc.b() == 99) {
                    notifyTransactionResult(QPOSService.TransactionResult.APP_BLOCKED);
                } else if (uc.b() == 41) {
                    onError(QPOSService.Error.MAC_ERROR);
                } else if (uc.b() == 103) {
                    onError(QPOSService.Error.MAC_ERROR);
                } else if (uc.b() == 52) {
                    // The response data, from offset 0 over its full length, is passed on as hex
                    // before the DECLINED result.
                    notifyEmvIccException(Util.byteArray2Hex(uc.a(0, uc.e())));
                    notifyTransactionResult(QPOSService.TransactionResult.DECLINED);
                } else if (uc.b() == 51) {
                    notifyRequestDisplay(QPOSService.Display.TRANSACTION_TERMINATED);
                    notifyEmvIccException(Util.byteArray2Hex(uc.a(0, uc.e())));
                    notifyTransactionResult(QPOSService.TransactionResult.TERMINATED);
                } else if (uc.b() == 72) {
                    notifyTransactionResult(QPOSService.TransactionResult.NFC_TERMINATED);
                } else if (uc.b() == 87) {
                    notifyTransactionResult(QPOSService.TransactionResult.TRANSACTION_NOT_ALLOWED_AMOUNT_EXCEED);
                } else if (uc.b() == 53) {
                    onError(QPOSService.Error.CMD_NOT_AVAILABLE);
                } else if (uc.b() == 0) {
                    onError(QPOSService.Error.CMD_NOT_AVAILABLE);
                } else if (uc.b() == 58) {
                    onError(QPOSService.Error.ICC_EXISTS_ERROR);
                } else if (uc.b() == 32) {
                    autoReconnect2 = true;
                    Tip.i("getCancelTrade " + isInitialized());
                    if (posCheckRequested && isInitialized()) {
                        posCheckRequested = false;
                        notifyTradeCancelled();
                    } else if (bypassPin) {
                        Tip.i("no callback");
                        bypassPin = false;
                    } else if (posCheckRequested) {
                        posCheckRequested = false;
                        onError(QPOSService.Error.DEVICE_RESET);
                    }

                    if (cancelTradeFlag) {
                        initCancelTrade();
                    }
                } else if (uc.b() == 49) {
                    Tip.e("CmdId.CMDID_ICC_POWER_ON_ERROR,49");
                    notifyDoTradeResult(QPOSService.DoTradeResult.NOT_ICC, null);
                } else if (uc.b() == 57) {
                    onError(QPOSService.Error.WR_DATA_ERROR);
                } else if (uc.b() == 55) {
                    onError(QPOSService.Error.EMV_APP_CFG_ERROR);
                } else if (uc.b() == 56) {
                    onError(QPOSService.Error.EMV_CAPK_CFG_ERROR);
                } else if (uc.b() == 64) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY, null);
                } else if (uc.b() == 68) {
                    notifyTransactionResult(QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS);
                } else if (uc.b() == 69) {
                    notifyTransactionResult(QPOSService.TransactionResult.SELECT_APP_FAIL);
                } else if (uc.b() == 70) {
                    notifyTransactionResult(QPOSService.TransactionResult.CAPK_FAIL);
                } else if (uc.b() == 71) {
                    notifyTransactionResult(QPOSService.TransactionResult.FALLBACK);
                } else if (uc.b() == 96) {
                    notifyTransactionResult(QPOSService.TransactionResult.TRANS_TOKEN_INVALID);
                } else if (uc.b() == 86) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.TRY_ANOTHER_INTERFACE, null);
                } else if (uc.b() == 100) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.CARD_NOT_SUPPORT, null);
                } else if (uc.b() == 101) {
                    notifyDoTradeResult(QPOSService.DoTradeResult.PLS_SEE_PHONE, null);
                    // These two ids have already disconnected above, yet still return true.
                    flag = true;
                } else if (uc.b() == 107) {
                    notifyRequestDisplay(QPOSService.Display.PlEASE_TAP_CARD_AGAIN);
                    flag = true;
                } else if (uc.b() == 42) {
                    onError(QPOSService.Error.DEVICE_IN_BOOT_STATE);
                } else if (uc.b() == 114) {
                    onError(QPOSService.Error.AID_NOT_FOUND);
                } else if (uc.b() == 48) {
                    Tip.e("CmdId.CMDID_ICC_INIT_ERROR,48");
                    onError(QPOSService.Error.UNKNOWN);
                } else if (uc.b() == 50) {
                    Tip.e("CmdId.CMDID_ICC_TRADE_ERROR,50");
                    onError(QPOSService.Error.UNKNOWN);
                } else {
                    Tip.e("uc command id = " + uc.b());
                    onError(QPOSService.Error.UNKNOWN);
                }
            }
        }

        Tip.d("checkCmdId rf = " + flag);
        // The final outcome is passed to setTradeFlag on every path, including the null response.
        setTradeFlag(flag);
        return flag;
    }

    /**
     * Sends command 16 and waits for the reply, using the same timeout for the command and for the
     * wait.
     */
    private PosResponse pollResponse(Vpos vpos, int timeout) {
        vpos.a(new PosCommand(16, 0, timeout));
        return vpos.d(timeout);
    }

    /**
     * Blocking counterpart of checkCommandResult. Outcomes go into lastError, lastDisplay,
     * lastTransactionResult and lastDoTradeResult, and some into the result table, instead of
     * listener calls, and the link is left open. Only ids 36, 65, 66, 67 and 32 return true.
     * Example: id 51 sets TERMINATED, puts "code"=false and the hex data under "errorInfo", and
     * returns false.
     */
    protected boolean syncCheckCommandResult(PosResponse uc, Hashtable<String, Object> result) {
        Tip.d("synccheckCmdId;");
        // A pending cancel raises DEVICE_RESET through the listener straight away, but the
        // response is still examined and its outcome returned.
        if (cancelTradeFlag) {
            Tip.w("synccheckCmdId; cancel trade");
            onError(QPOSService.Error.DEVICE_RESET);
        }

        boolean flag = false;
        // The result table is written on this path and for ids 40, 51, 52 and 69, so it must be
        // non-null whenever one of them can occur.
        if (uc == null) {
            if (resetState != ResetState.RESETING && posExistFlag) {
                if (cancelTradeFlag || !forceCvmFlag) {
                    Tip.w("synccheckCmdId; resetState=" + resetState + ", posExistFlag is true, trade interrupted!");
                } else {
                    Tip.d("synccheckCmdId; onError(Error.TIMEOUT);");
                    // The error is both stored and put under "errorInfo"; the "code" key is not
                    // set here.
                    result.put("errorInfo", this.lastError = QPOSService.Error.TIMEOUT);
                }
            }
        } else if (uc.b() == 36) {
            flag = true;
        } else if (uc.b() == 65) {
            // Unlike the asynchronous check, any nonzero first byte gives INPUT_OFFLINE_PIN_ONLY;
            // there is no separate last-PIN prompt.
            if (uc.e() > 0) {
                if (uc.a(0) == 0) {
                    this.lastDisplay = QPOSService.Display.INPUT_PIN_ING;
                } else {
                    this.lastDisplay = QPOSService.Display.INPUT_OFFLINE_PIN_ONLY;
                }
            } else {
                this.lastDisplay = QPOSService.Display.INPUT_PIN_ING;
            }

            flag = true;
        } else if (uc.b() == 66) {
            this.lastDisplay = QPOSService.Display.MAG_TO_ICC_TRADE;
            flag = true;
        } else if (uc.b() == 67) {
            flag = true;
        } else if (uc.b() == 38) {
            this.lastTransactionResult = QPOSService.TransactionResult.DEVICE_ERROR;
        } else if (uc.b() == 37) {
            this.lastError = QPOSService.Error.CMD_TIMEOUT;
        } else if (uc.b() == 40) {
            PeripheralController.cancelRequested = true;
            this.lastDisplay = QPOSService.Display.TRANSACTION_TERMINATED;
            this.lastTransactionResult = QPOSService.TransactionResult.CANCEL;
            result.put("code", false);
            result.put("TransactionResult", this.lastTransactionResult);
        } else if (uc.b() == 41) {
            this.lastError = QPOSService.Error.MAC_ERROR;
        } else if (uc.b() == 52) {
            result.put("code", false);
            result.put("errorInfo", "onEmvICCExceptionData:" + Util.byteArray2Hex(uc.a(0, uc.e())));
            this.lastTransactionResult = QPOSService.TransactionResult.DECLINED;
        } else if (uc.b() == 51) {
            this.lastDisplay = QPOSService.Display.TRANSACTION_TERMINATED;
            result.put("code", false);
            result.put("errorInfo", "onEmvICCExceptionData:" + Util.byteArray2Hex(uc.a(0, uc.e())));
            this.lastTransactionResult = QPOSService.TransactionResult.TERMINATED;
        } else if (uc.b() == 53) {
            this.lastError = QPOSService.Error.CMD_NOT_AVAILABLE;
        } else if (uc.b() == 0) {
            this.lastError = QPOSService.Error.CMD_NOT_AVAILABLE;
        } else if (uc.b() == 32) {
            // A device reset is stored as an error, yet the method returns true.
            this.lastError = QPOSService.Error.DEVICE_RESET;
            flag = true;
        } else if (uc.b() == 49) {
            Tip.e("CmdId.CMDID_ICC_POWER_ON_ERROR,49");
            this.lastDoTradeResult = QPOSService.DoTradeResult.NOT_ICC;
        } else if (uc.b() == 57) {
            this.lastError = QPOSService.Error.WR_DATA_ERROR;
        } else if (uc.b() == 55) {
            this.lastError = QPOSService.Error.EMV_APP_CFG_ERROR;
        } else if (uc.b() == 56) {
            this.lastError = QPOSService.Error.EMV_CAPK_CFG_ERROR;
        } else if (uc.b() == 64) {
            this.notifyDoTradeResult(QPOSService.DoTradeResult.NO_UPDATE_WORK_KEY, null);
        } else if (uc.b() == 68) {
            this.lastTransactionResult = QPOSService.TransactionResult.CARD_BLOCKED_OR_NO_EMV_APPS;
        } else if (uc.b() == 69) {
            result.put("errorInfo", this.lastTransactionResult = QPOSService.TransactionResult.SELECT_APP_FAIL);
        } else if (uc.b() == 70) {
            this.lastTransactionResult = QPOSService.TransactionResult.CAPK_FAIL;
        } else if (uc.b() == 71) {
            this.lastTransactionResult = QPOSService.TransactionResult.FALLBACK;
        } else {
            if (uc.b() == 48) {
                Tip.e("CmdId.CMDID_ICC_INIT_ERROR,48");
            } else if (uc.b() == 50) {
                Tip.e("CmdId.CMDID_ICC_TRADE_ERROR,50");
            } else {
                Tip.e("uc command id = " + uc.b());
            }
            this.lastError = QPOSService.Error.UNKNOWN;
        }

        Tip.d("checkCmdId rf = " + flag);
        this.setTradeFlag(flag);
        return flag;
    }

    /**
     * Returns true once a non-empty address is set on a Bluetooth link and the trade flag is
     * raised. On any failure it returns false.
     */
    private boolean connectBluetooth(boolean whitelistFlag, int autoFlag, String address) {
        Tip.d("QPOSService connectBT blueToothAddress: " + address + "auto: " + whitelistFlag + "bondtime" + autoFlag);
        // Without a link object, it returns false and sends no callback.
        if (this.pos == null) {
            return false;
        } else if (this.isForceCvmFlag()) {
            Tip.d("connectBluetoothisTradeFlag");
            onError(QPOSService.Error.DEVICE_BUSY);
            return false;
        } else {
            // Both options are applied to the link before its type is checked, so they stay
            // applied even when the type check fails.
            this.pos.d(whitelistFlag);
            this.pos.f(autoFlag);
            // Only the three Bluetooth link classes are accepted. Any other link type reports
            // UNKNOWN and clears the trade flag.
            if (!(pos instanceof Bluetooth2Link)
                    && !(pos instanceof VPosBluetooth_4mode)
                    && !(pos instanceof BluetoothLink)) {
                Tip.i("connectBT: is not VPosBluetooth");
                onError(QPOSService.Error.UNKNOWN);
                this.setTradeFlag(false);
                return false;
            }
            // A null or empty address is still passed to the link, then handled as a disconnect.
            if (address == null || "".equals(address)) {
                this.pos.c(address);
                this.handleQposDisconnected();
                return false;
            } else {
                amountValue = address;
                // The link's address is replaced only when it has none or it differs from the
                // requested one, so reconnecting to the same device keeps it as is.
                if (this.pos.g() != null && !this.pos.g().equals("")) {
                    if (!address.equals(this.pos.g())) {
                        Tip.w(">>>>>>>>>>>>>two buletooth");
                        this.pos.c(address);
                    }
                } else {
                    Tip.w("++++++++++++++++++++++++++");
                    this.pos.c(address);
                }

                // The trade flag is raised before the delayed update is scheduled, and true is
                // returned without waiting for the connection.
                this.setTradeFlag(true);
                this.runDelayedUpdate(30011);
                return true;
            }
        }
    }

    /**
     * Fills the four middle string arguments of buildWorkKeys with empty strings and passes
     * everything else through.
     */
    private void startTrade(String maxTimeoutStr, String timeoutStr, int keyIndex, int keyType, int timeoutSeconds, String checkValue, String extraData) {
        // A six-character value is padded with ten zero characters, so "123456" becomes
        // "1234560000000000". Other lengths pass unchanged, and a null value throws here.
        if (timeoutStr.length() == 6) {
            timeoutStr = timeoutStr + "0000000000";
        }

        buildWorkKeys(maxTimeoutStr, timeoutStr, "", "", "", "", keyIndex, keyType, timeoutSeconds, checkValue, extraData);
    }
}
