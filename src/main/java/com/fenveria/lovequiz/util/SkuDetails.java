/*
 * Parses a product-listing JSON string once and keeps the product id, type, price in micros and
 * currency code, plus the raw JSON for toString.
 */
package com.fenveria.lovequiz.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an in-app product's listing details.
 */
public class SkuDetails {
    private final String rawJson;
    private final String productId;
    private final String type;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String json) throws JSONException {
        // Delegates to the two-argument constructor with the item type "inapp".
        this("inapp", json);
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + rawJson;
    }

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.rawJson = jsonSkuDetails;
        // Throws JSONException only when the string is not a JSON object; missing keys become ""
        // for strings and 0 for the price.
        JSONObject o = new JSONObject(rawJson);
        this.productId = o.optString("productId");
        this.type = o.optString("type");
        o.optString("price");
        // The price is in millionths of the currency unit: 1990000 means 1.99.
        this.priceAmountMicros = o.optLong("price_amount_micros");
        this.priceCurrencyCode = o.optString("price_currency_code");
        o.optString("title");
        o.optString("description");
    }
}
