package com.fenveria.lovequiz.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it, with its item type ("inapp" or "subs").
 */
public class Entitlement {
    private final String type;
    private final String orderId;
    private final String productId;
    private final String purchaseToken;

    /**
     * Only malformed JSON throws. Missing keys give "" (the token is read from "token" or, failing
     * that, "purchaseToken").
     */
    public Entitlement(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.type = itemType;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        this.orderId = o.optString("orderId");
        this.productId = o.optString("productId");
        this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getType() {
        return type;
    }

    /**
     * The SKU, which is the key DataStore keeps the entitlement under.
     */
    public String getId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
