/*
 * String and bool resource ids as public static int fields: two hex literals, stringIdA and
 * stringIdB, then fields copied from R at class initialization. Most fields read R.string, but
 * crashHandlerEnabled and fiscalProcessingUseTestServer read R.bool. The fields are not final, so
 * code may reassign them and switch case labels cannot use them.
 */
package app.resources;

import resources.R;

public abstract class StringIds {
    /**
     * Fixed numbers that keep their values whatever the generated R contains.
     */
    public static int stringIdA = 0x7f050003;
    public static int stringIdB = 0x7f050005;
    /**
     * Each R field must exist at compile time, so removing a string resource breaks this class
     * before any place that uses it.
     */
    public static int bluetooth = R.string.bluetooth;
    public static int app_version = R.string.app_version;
    /**
     * This is a bool resource id even though the class holds strings; read it with
     * Resources.getBoolean, not as text.
     */
    public static int crashHandlerEnabled = R.bool.crashHandlerEnabled;
    public static int e_network = R.string.e_network;
    public static int e_network_slow = R.string.e_network_slow;
    public static int rationaleBluetooth = R.string.rationaleBluetooth;
    public static int rationaleCamera = R.string.rationaleCamera;
    public static int rationaleLocation = R.string.rationaleLocation;
    public static int rationaleStorage = R.string.rationaleStorage;
    public static int afterConfigurationProcessUser = R.string.afterConfigurationProcessUser;
    public static int printerSettingsSaved = R.string.printerSettingsSaved;
    /**
     * requiredField and error_empty_field below are separate entries, so editing the text of one
     * does not change the other.
     */
    public static int requiredField = R.string.requiredField;
    public static int sbpTitle = R.string.sbpTitle;
    public static int screenSettings = R.string.screenSettings;
    public static int youCanAlwaysCheckYourSettings = R.string.youCanAlwaysCheckYourSettings;
    public static int confirmCloseShift = R.string.confirmCloseShift;
    public static int confirmPrintXReport = R.string.confirmPrintXReport;
    public static int containsCardPaymentsWantToGenerateReport = R.string.containsCardPaymentsWantToGenerateReport;
    public static int decryptErrorMessage = R.string.decryptErrorMessage;
    public static int deleteAllItemsOfThisCheck = R.string.deleteAllItemsOfThisCheck;
    public static int imageCaptureError = R.string.imageCaptureError;
    public static int kkt_operations_report_subtitle = R.string.kkt_operations_report_subtitle;
    public static int kkt_operations_report_title = R.string.kkt_operations_report_title;
    public static int move_data_msg = R.string.move_data_msg;
    public static int openNextShift = R.string.openNextShift;
    public static int operationCompleted = R.string.operationCompleted;
    public static int pinSubtitle = R.string.pinSubtitle;
    public static int removeAccountMessage = R.string.removeAccountMessage;
    public static int screenReports = R.string.screenReports;
    public static int successfullyRestoredPassword = R.string.successfullyRestoredPassword;
    /**
     * bluetoothNotEnabled, bluetoothNotSupported, bluetoothEnableFailed and bluetoothUnavailable
     * each read their own R.string entry.
     */
    public static int bluetoothNotEnabled = R.string.bluetoothNotEnabled;
    public static int bluetoothNotSupported = R.string.bluetoothNotSupported;
    public static int emptyResponse = R.string.emptyResponse;
    public static int loginCompleted = R.string.loginCompleted;
    public static int noPairedDevices = R.string.noPairedDevices;
    public static int operationError = R.string.operationError;
    public static int sberbank_upos_title = R.string.sberbank_upos_title;
    public static int select_operation_error_no_network = R.string.select_operation_error_no_network;
    public static int settingsUpdated = R.string.settingsUpdated;
    public static int settlementDone = R.string.settlementDone;
    public static int terminalNotConnected = R.string.terminalNotConnected;
    public static int title_activity_mercurius = R.string.title_activity_mercurius;
    public static int typeRequired = R.string.typeRequired;
    public static int vtbTitle = R.string.vtbTitle;
    public static int bluetoothEnableFailed = R.string.bluetoothEnableFailed;
    public static int bluetoothUnavailable = R.string.bluetoothUnavailable;
    public static int defaultPhone = R.string.defaultPhone;
    public static int inn_format = R.string.inn_format;
    public static int invalidHostPort = R.string.invalidHostPort;
    public static int noDevicesFound = R.string.noDevicesFound;
    public static int printerSettingsTitle = R.string.printerSettingsTitle;
    public static int receiptNotFound = R.string.receiptNotFound;
    public static int receiptSendError = R.string.receiptSendError;
    public static int receipt_title = R.string.receipt_title;
    public static int receipt_title_format = R.string.receipt_title_format;
    public static int syncErrorDefault = R.string.syncErrorDefault;
    public static int syncSuccess = R.string.syncSuccess;
    public static int unknown_user = R.string.unknown_user;
    public static int correction_title = R.string.correction_title;
    public static int error_empty_field = R.string.error_empty_field;
    public static int error_invalid_amount = R.string.error_invalid_amount;
    /**
     * This is a bool resource id, like crashHandlerEnabled; read it with Resources.getBoolean.
     */
    public static int fiscalProcessingUseTestServer = R.bool.fiscalProcessingUseTestServer;
    public static int kkt_parameters_subtitle = R.string.kkt_parameters_subtitle;
    public static int kkt_parameters_title = R.string.kkt_parameters_title;
}
