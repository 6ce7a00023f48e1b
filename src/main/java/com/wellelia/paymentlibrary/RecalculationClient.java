package com.wellelia.paymentlibrary;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks the caller's recalculation service for the amount: POSTs "amount=...&card_hash=..." to
 * the URL and reads the new amount as the reply text.
 */
class RecalculationClient implements AmountCalculator {

    private final HttpService httpService;
    private final String url;

    RecalculationClient(HttpService httpService, String url) {
        this.httpService = httpService;
        this.url = url;
    }

    @Override
    public String recalculate(String amount, String cardHash) throws Exception {
        String form = "amount=" + URLEncoder.encode(amount, "UTF-8")
                + "&card_hash=" + URLEncoder.encode(cardHash == null ? "" : cardHash, "UTF-8");
        byte[] reply = httpService.post(url, form.getBytes(StandardCharsets.UTF_8), HttpService.formContentType, null, null);
        String text = new String(reply, StandardCharsets.UTF_8).trim();
        Double.parseDouble(text);
        return text;
    }
}
