package com.melrinia.cashdesk.mobile.kkt.bean;

/**
 * Registration data of a fiscal register; no driver reports any yet.
 */
public class KktRegInfo {
}
