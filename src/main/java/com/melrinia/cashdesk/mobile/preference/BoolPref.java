/*
 * Names each boolean setting by the key it is stored under in shared preferences and the value
 * returned when that key is absent; PreferenceAccessor.getBool and setBool read and write through
 * these fields.
 */
package com.melrinia.cashdesk.mobile.preference;

/**
 * This enum providing easier way to get SharedPreference boolean members.
 */

public enum BoolPref {
    HIDE_RECEIPT_PAYMENT_TYPE ("hide_receipt_payment_type", false),
    HIDE_RECEIPT_PAYMENT_TYPE_SELL ("hide_receipt_payment_type_sell", false),
    KEEP_KKT_CONNECTION_TYPE ("keep_kkt_connection_type", false),
    ENABLE_APP_INTEGRATION ("enable_app_integration", false),
    LOAD_NOMENCLATURES_IMAGES ("load_nomenclatures_images", true),
    SLIP_RECEIPT ("slip_receipt", true),
    DIALOG_FOR_QUANTITY_NOMENCLATURE ("dialog_for_quantity_nomenclature", false),
    IGNORE_NEWEST_VERSION ("ignore_newest_version", true),
    HIDE_RECEIPT_CORRECTION ("hide_receipt_correction", false),
    PRINT_LOGO("print_logo", false),
    SORT_NOMENCLATURES ("sort_nomenclatures", false),
    RECEIPT_TOTAL_ROUNDING("receipt_total_rounding", false),
    CONTROL_PAYMENT_TYPES_QUANTITY ("control_payment_types_quantity", false),
    FLASHLIGHT ("flashlight", false),
    GEOLOCATION ("geolocation", false),
    OTHER_PAYMENT_TYPES ("other_payment_types", false),
    PAYMENT_WHEN_ADDING_MODE ("payment_when_adding_mode", false),
    NETWORK_JOURNAL ("network_journal", false),
    AUTO_ENCASHMENT ("auto_encashment", false),
    GROUP_RECIPIENT_ITEMS ("group_recipient_items", true),
    USE_RANDOM_KKM ("use_random_kkm", false),
    /**
     * The key differs from the constant name, so reads and writes use "session_alarm_checkbox";
     * changing the key string would leave values saved under the old key unread.
     */
    SESSION_CLOSE_ALARM ("session_alarm_checkbox", false)
    ;

    /**
     * Package-private, so classes in this package such as PreferenceAccessor read it directly
     * without a getter.
     */
    String key;

    boolean defaultValue;

    BoolPref(String key, boolean defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
