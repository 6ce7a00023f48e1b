/*
 * Supported register models, each with a numeric code and a string resource id for its name. The
 * codes are neither in declaration order nor contiguous, so findByCode scans all the constants and
 * returns null for an unknown code such as 1.
 */
package com.melrinia.cashdesk.mobile.kkt.bean;

import app.resources.ResourceIds;

public enum KktType {

    EMULATOR(3, ResourceIds.kkt_emulator),
    AZUR_POS(14, ResourceIds.kkt_azur_pos),
    ATOL(0, ResourceIds.kkt_atol),
    PRINETEC(5, ResourceIds.kkt_prinetec),
    MSPOS(6, ResourceIds.kkt_mspos),
    RETAIL(12, ResourceIds.kkt_retail),
    RR_ELECTRO(4, ResourceIds.kkt_rr_electro),
    BELNERIX(15, ResourceIds.kkt_belnerix),
    SHTRIH_M(13, ResourceIds.kkt_shtrih_m),
    SALUT(17, ResourceIds.kkt_salut),
    FISCAL_PROCESSING(18, ResourceIds.kkt_fiscal_processing);


    public int code;
    public int nameResId;

    KktType(int code, int nameResId) {
        this.code = code;
        this.nameResId = nameResId;
    }


    /**
     * Linear search; for example, 14 returns AZUR_POS.
     */
    public static KktType findByCode(int code) {
        for (KktType pt : values()) {
            if (pt.code == code) {
                return pt;
            }
        }
        return null;
    }

    public int getNameResId() {
        return nameResId;
    }
}
