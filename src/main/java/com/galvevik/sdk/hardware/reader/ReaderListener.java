/*
 * Declares the callbacks a reader handler reports through: connection and lifecycle changes, card
 * insertion and removal, display messages, battery level and transaction outcomes. Two callbacks
 * hand a value back to the caller: requestInput returns text for a prompt, and selectApplication
 * returns an int choice. TransactionResult maps each outcome to a numeric code.
 */
package com.galvevik.sdk.hardware.reader;

import java.util.List;

import devices.ReaderInfo;

public interface ReaderListener {
    void onConnectionChanged(boolean connected, String message);

    void onReady();

    void onStarted();

    void onCancelled();

    void onStopped();

    void onError(String message);

    void onWarning(String message);

    void onReaderEvent(ReaderEvent event);

    void onTimeout();

    void onTransactionResult(TransactionResult result, String data);

    void onCardInserted();

    void onCardRead(boolean success, ReaderInfo info);

    void onCardRemoved();

    String requestInput( String prompt);

    void onPinRequested();

    /**
     * The list is raw, so the compiler does not check its element type.
     */
    int selectApplication(List applications);

    void onDisplayMessage( String message);

    void onMessageUpdate( String title,  String message);

    void onStatusChanged( String status, boolean active);

    void onBatteryLevel(int level);

    void onCardPresence(boolean present);

    public static enum ReaderEvent {
        BAD_SWIPE,
        LOW_BATTERY,
        CARD_TIMEOUT,
        TAP_AGAIN,
        TRY_ANOTHER_INTERFACE,
        SEE_PHONE;

        private ReaderEvent() {
        }
    }

    /**
     * The codes form separate groups: -4 to -1, 1 for approval, 20, 30 to 43, and 2001 to 2014. No
     * two constants share a code, so fromInt matches at most one constant.
     */
    public static enum TransactionResult {
        BLOCKLISTED(-4),
        NFC_LIMIT_EXCEEDED(-3),
        NFC_NOT_SUPPORTED(-2),
        EMV_NOT_ALLOWED(-1),
        ERROR(20),
        APPROVED(1),
        TERMINATED(30),
        DECLINED(31),
        CONDITION_NOT_SATISFIED(32),
        CANCEL(33),
        CAPK_FAIL(34),
        NOT_ICC(35),
        MISSING_MANDATORY_DATA(36),
        INVALID_ICC_DATA(37),
        NO_EMV_APPS(38),
        CARD_BLOCKED(39),
        APPLICATION_BLOCKED(40),
        DEVICE_ERROR(41),
        CARD_NOT_SUPPORTED(42),
        SELECT_APP_FAIL(43),
        CMD_NOT_AVAILABLE(2001),
        TIMEOUT(2002),
        DEVICE_RESET(2003),
        DEVICE_BUSY(2004),
        INPUT_OUT_OF_RANGE(2005),
        INPUT_INVALID_FORMAT(2006),
        INPUT_ZERO_VALUES(2007),
        INPUT_INVALID(2008),
        CASHBACK_NOT_SUPPORTED(2009),
        CRC_ERROR(2010),
        COMM_ERROR(2011),
        ZERO_TRAN_EMV(2012),
        CARD_SCHEME_NOT_MATCHED(2013),
        ICC_CARD_REMOVED(2014);

        /**
         * Assigned only in the constructor, so each constant keeps the code given in its
         * declaration.
         */
        private int mValue;

        private TransactionResult(int value) {
            this.mValue = value;
        }
        // Returns null when no result has the given code
        public static TransactionResult fromInt(int i) {
            // A linear scan over values(): for example, fromInt(31) returns DECLINED, while
            // fromInt(0) matches no constant.
            for (TransactionResult typ : TransactionResult.values()) {
                if (typ.getValue() == i) {
                    return typ;
                }
            }
            return null;
        }
        public int getValue() { return mValue; }
    }
    public static enum PinPadKeyCode {
        KEY_NUM,
        KEY_CANCEL,
        KEY_OK
    }
}
