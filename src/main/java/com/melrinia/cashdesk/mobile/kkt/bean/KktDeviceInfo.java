package com.melrinia.cashdesk.mobile.kkt.bean;

/**
 * Device data of a fiscal register beyond KktInfo; no driver reports any yet.
 */
public class KktDeviceInfo {
}
