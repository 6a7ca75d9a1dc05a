// Stand-in for the Play Store's in-app billing service (not served): its product listing, buy intents, purchase screen answer, owned purchases and consumption; a purchase is not paid unless a test lets the next one be.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The billing service (v3) as the Play Store binds it for the action
 * "com.android.vending.billing.InAppBillingService.BIND": the host hands an instance to the app the
 * way the system would bind the Play Store's service. Products are set up with
 * {@link #addProduct}, as in the store's console. A buy intent opens the store's purchase screen;
 * {@link #answerPurchaseScreen()} is that screen's answer to the app: "not paid" (response 6), or,
 * only after {@link #payNextPurchase()}, the paid purchase with its data signed by the store's own
 * key for this app.
 */
public class BillingServiceStandIn extends IInAppBillingService.Stub {
    /** The action of the store's purchase screen that a buy intent opens. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR = 6;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final class Product {
        final String sku;
        final String type;
        final long priceMicros;
        final String currency;
        final String title;

        Product(String sku, String type, long priceMicros, String currency, String title) {
            this.sku = sku;
            this.type = type;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.title = title;
        }
    }

    private static final class Owned {
        final String type;
        final String sku;
        final String token;
        final String data;
        final String signature;

        Owned(String type, String sku, String token, String data, String signature) {
            this.type = type;
            this.sku = sku;
            this.token = token;
            this.data = data;
            this.signature = signature;
        }
    }

    private static final class Order {
        final String packageName;
        final Product product;
        final String developerPayload;

        Order(String packageName, Product product, String developerPayload) {
            this.packageName = packageName;
            this.product = product;
            this.developerPayload = developerPayload;
        }
    }

    private final Context context;
    private final KeyPair storeKey;
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final List<Owned> owned = new ArrayList<>();
    private Order pendingOrder;
    private boolean payNext;

    public BillingServiceStandIn(Context context) {
        this.context = context.getApplicationContext();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            storeKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lists a product: type "inapp" or "subs", the price in micros (4990000 = 4.99) and its currency. */
    public synchronized void addProduct(String sku, String type, long priceMicros, String currency, String title) {
        products.put(sku, new Product(sku, type, priceMicros, currency, title));
    }

    /** Lets the next purchase be paid. Only a test calls this; otherwise no purchase is ever paid. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /**
     * The purchase screen's answer to the last buy intent: RESULT_OK with RESPONSE_CODE 6 (not
     * paid), or after payNextPurchase RESPONSE_CODE 0 with the purchase data and its signature.
     */
    public synchronized Instrumentation.ActivityResult answerPurchaseScreen() {
        if (pendingOrder == null) {
            throw new IllegalStateException("No purchase screen is open.");
        }
        Order order = pendingOrder;
        pendingOrder = null;
        Intent answer = new Intent();
        if (!payNext) {
            answer.putExtra("RESPONSE_CODE", RESULT_ERROR);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, answer);
        }
        payNext = false;
        String token = UUID.randomUUID().toString().replace("-", "");
        String data;
        try {
            data = new JSONObject()
                    .put("orderId", "GPA." + token.substring(0, 4) + "-" + token.substring(4, 8) + "-" + token.substring(8, 12))
                    .put("packageName", order.packageName)
                    .put("productId", order.product.sku)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("developerPayload", order.developerPayload == null ? "" : order.developerPayload)
                    .put("purchaseToken", token)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String signature = sign(data);
        owned.add(new Owned(order.product.type, order.product.sku, token, data, signature));
        answer.putExtra("RESPONSE_CODE", RESULT_OK);
        answer.putExtra("INAPP_PURCHASE_DATA", data);
        answer.putExtra("INAPP_DATA_SIGNATURE", signature);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, answer);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle out = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            out.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return out;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            Product p = products.get(sku);
            if (p != null && p.type.equals(type)) {
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.GERMANY);
                format.setCurrency(Currency.getInstance(p.currency));
                try {
                    details.add(new JSONObject()
                            .put("productId", p.sku)
                            .put("type", p.type)
                            .put("price", format.format(p.priceMicros / 1_000_000.0))
                            .put("price_amount_micros", p.priceMicros)
                            .put("price_currency_code", p.currency)
                            .put("title", p.title)
                            .put("description", p.title)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putStringArrayList("DETAILS_LIST", details);
        return out;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                            String developerPayload) {
        Bundle out = new Bundle();
        Product p = products.get(sku);
        if (p == null || !p.type.equals(type)) {
            out.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
            return out;
        }
        for (Owned o : owned) {
            if (o.sku.equals(sku)) {
                out.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
                return out;
            }
        }
        pendingOrder = new Order(packageName, p, developerPayload);
        Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("sku", sku);
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return out;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Owned o : owned) {
            if (o.type.equals(type)) {
                items.add(o.sku);
                data.add(o.data);
                signatures.add(o.signature);
            }
        }
        Bundle out = new Bundle();
        out.putInt("RESPONSE_CODE", RESULT_OK);
        out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return out;
    }

    /** Uses up an owned one-time product so it can be bought again; subscriptions can't be consumed. */
    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Iterator<Owned> it = owned.iterator(); it.hasNext(); ) {
            Owned o = it.next();
            if (o.token.equals(purchaseToken) && "inapp".equals(o.type)) {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    /** SHA1withRSA over the purchase data with the store's key, Base64. */
    private String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(storeKey.getPrivate());
            signer.update(data.getBytes());
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
