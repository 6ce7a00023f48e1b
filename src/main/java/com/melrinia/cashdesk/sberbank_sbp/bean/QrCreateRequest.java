package com.melrinia.cashdesk.sberbank_sbp.bean;

/**
 * Gson source for the QR create request sent through registerQr: the create request's keys, with
 * the SBP member id left unset (null fields are left out of the JSON).
 */
public class QrCreateRequest extends SbpCreateRequest {
}
