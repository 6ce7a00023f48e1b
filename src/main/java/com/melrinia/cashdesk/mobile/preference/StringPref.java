package com.melrinia.cashdesk.mobile.preference;

public enum StringPref {
    /**
     * Numeric choices are kept as strings, such as "1", and callers parse them.
     */
    TYPE_OF_CASHIER_NAME_IN_CASHDESK ("type_of_cashier_name_in_cashdesk", "1"),
    APP_NEWEST_VERSION ("app_newest_version", "3.32"),
    /**
     * A null default makes getString return null when nothing is stored.
     */
    CURRENT_USER_ID ("current_user_id", null),
    CURRENT_TO ("current_to", null),
    CURRENT_KEY ("current_key", null),
    CURRENT_GROUP ("current_group", null),
    CURRENT_DEVICE_TOKEN ("current_device_token", null),
    /**
     * Same key as IntPref.SLIP_RECEIPT_WAITING_TIME. The default "5" matches the int default of 5.
     */
    SLIP_RECEIPT_WAITING_TIME ("slip_receipt_waiting_time", "5"),
    FCM_PUSH_KEY ("fcm_push_key", null),
    SCALES_DEVICE ("scales_device", null),
    FNS_EMAIL ("fns_email", null),
    SESSION_CLOSE_TIME_ALARM ("session_alarm_time", null),
    /**
     * An empty default, unlike the null defaults of the other entries.
     */
    EXPIRED_DIALOG_LAST_TIME_SHOW ("expired_dialog_last_time_show", ""),
    PLU_CODE_TEMPLATE ("plu_code_template", "2XCCCCCWWWWWS"),
    FAST_PAYMENT_TYPE ("fast_payment_type", "0"),
    DEFAULT_CUSTOMER_EMAIL("default_customer_email", "none"),
    TYPE_OF_OUTPUT_RECEIPT_QR("type_of_output_receipt_qr", "3"),
    TYPE_OF_PRINT_RECEIPT ("type_of_print_receipt", "1"),
    TYPE_OF_PRINT_TRANSPORT_NAME ("type_of_print_transport_name", "1"),
    PRINTER_SETTINGS ("printer_settings", null),
    TICKET_COUNTER ("ticket_counter", "1"),
    SESSION_EXPIRE_TIME ("session_expire_time", null),
    RECEIPT_COUNTER ("receipt_counter", "1"),
    /**
     * Base address of the backend (e.g. "http://127.0.0.1:8080"); null keeps the built-in hosts.
     */
    SERVER_URL ("server_url", null),
    /**
     * Base address of the fiscal processing service, ending in "/"; null keeps the built-in one.
     */
    FISCAL_PROCESSING_URL ("fiscal_processing_url", null),
    /**
     * Address of the iBox dispatcher, ending in "/"; null keeps the built-in ones.
     */
    IBOX_DISPATCH_URL ("ibox_dispatch_url", null)
    ;

    String key;

    String defaultValue;

    StringPref(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

}
