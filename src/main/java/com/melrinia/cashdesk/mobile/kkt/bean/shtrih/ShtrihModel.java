/*
 * Lists device model variants, each paired with the string resource id used to show its name and
 * the register type it belongs to; every constant here, OTHER included, maps to KktType.SHTRIH_M.
 */
package com.melrinia.cashdesk.mobile.kkt.bean.shtrih;

import com.melrinia.cashdesk.mobile.kkt.bean.KktType;

import app.resources.ResourceIds;

public enum ShtrihModel {

  F01(ResourceIds.shtrih_f01, KktType.SHTRIH_M),
  F02(ResourceIds.shtrih_f02, KktType.SHTRIH_M),
  LIGHT(ResourceIds.shtrih_light, KktType.SHTRIH_M),
  MOBILE(ResourceIds.shtrih_mobile, KktType.SHTRIH_M),
  NANO(ResourceIds.shtrih_nano, KktType.SHTRIH_M),
  SMARTPOS(ResourceIds.shtrih_smartpos, KktType.SHTRIH_M),
  CARDF(ResourceIds.shtrih_cardf, KktType.SHTRIH_M),
  ONLINE(ResourceIds.shtrih_online, KktType.SHTRIH_M),
  POScenter(ResourceIds.shtrih_poscenter, KktType.SHTRIH_M),
  POScenterBank(ResourceIds.shtrih_poscenter_bank, KktType.SHTRIH_M),
  OTHER(ResourceIds.other, KktType.SHTRIH_M);

  /**
   * An int resource id rather than the text itself, so showing the name needs a resource lookup.
   */
  public int nameResId;
  public KktType kktType;

  ShtrihModel(int nameResId, KktType kktType) {
    this.nameResId = nameResId;
    this.kktType = kktType;
  }
}
