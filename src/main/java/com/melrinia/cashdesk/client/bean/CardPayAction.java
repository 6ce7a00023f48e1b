package com.melrinia.cashdesk.client.bean;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;

/**
 * A card terminal action stored as JSON in the receipt history. Its fields are kept as read, in
 * their order and with their exact values, so logging it again writes the same content.
 */
public class CardPayAction extends LinkedHashMap<String, JsonElement> {
}
