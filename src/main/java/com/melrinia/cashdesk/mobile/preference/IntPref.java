package com.melrinia.cashdesk.mobile.preference;

public enum IntPref {

    /**
     * Shares its key with StringPref.SLIP_RECEIPT_WAITING_TIME. getInt parses the stored string
     * when the value was saved as text.
     */
    SLIP_RECEIPT_WAITING_TIME ("slip_receipt_waiting_time", 5),
    EMULATOR_DOC_COUNTER("emulator_doc_counter", 0),
    START_ALCO ("start_time_of_alco", 8),
    END_ALCO ("end_time_of_alco", 23);

    String key;

    int defaultValue;

    IntPref(String key, int defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

}
