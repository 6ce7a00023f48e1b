package com.melrinia.cashdesk.mobile.kkt.bean.srra;

import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;

/**
 * Info of an SRRA register; it adds nothing to the common KKT info.
 */
public class SRRAKktInfo extends KktInfo {
}
