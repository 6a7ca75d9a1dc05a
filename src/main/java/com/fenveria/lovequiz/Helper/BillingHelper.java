/*
 * Wraps the in-app billing service and a BillingClient so that screens can load product details,
 * run purchase and subscription flows, consume purchases and read the user's inventory, with
 * results passed to listeners the caller supplies. connect binds the billing service, and once it
 * is connected the binder interface goes into a static field and client setup starts with this
 * helper as its listener. setSkuList fills a static product-id list that both querySkuDetails and
 * onInventoryLoaded read, so call it before either of them. Both static fields are shared by every
 * instance of the helper.
 */
package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.fenveria.lovequiz.model.PurchaseProduct;
import com.fenveria.lovequiz.util.ApiException;
import com.fenveria.lovequiz.util.ApiResult;
import com.fenveria.lovequiz.util.BillingClient;
import com.fenveria.lovequiz.util.DataStore;
import com.fenveria.lovequiz.util.Entitlement;
import com.fenveria.lovequiz.util.SkuDetails;

import java.util.ArrayList;

public class BillingHelper implements BillingClient.BillingSetupListener,
        BillingClient.PurchaseResult,
        BillingClient.ConsumeListener,
        BillingClient.InventoryCallback {

    /**
     * Shared by all helpers. It is set when the service connects and cleared on disconnect or
     * service loss, and QueryDetailsTask reads it directly, so querySkuDetails needs a live
     * connection.
     */
    private static IInAppBillingService billingService;

    private Activity activity;

    /**
     * Static product ids that setSkuList replaces. QueryDetailsTask reads them when it gets no ids
     * of its own, and onInventoryLoaded uses them to choose which inventory entries to report.
     */
    private static ArrayList<String> pendingSkus = new ArrayList<>();
    private PurchaseCallback purchaseCallback;
    private PurchaseUpdateListener purchaseListener;
    private InventoryListener inventoryListener;
    private Context context;
    private BillingClient billingClient;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The interface must be stored before setup starts, because setup and later detail
                // queries go through this static field.
                billingService = IInAppBillingService.Stub.asInterface(service);
                    billingClient.startSetup(BillingHelper.this);
            } catch (IllegalStateException e) {
                // A setup failure here is only logged, and no listener hears about it.
                Log.e("BillingHelper", e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes disconnect skip the unbind call, and it makes detail
            // queries fail until the service reconnects.
            billingService = null;
        }
    };

    public interface PurchaseCallback {
        void onPurchased(Entitlement entitlement);

        void onPurchaseFailed(Entitlement entitlement, Exception error);
    }

    public interface InventoryListener {
        void onInventoryReady(ArrayList<SkuDetails> settings, ArrayList<Entitlement> purchases);

        void onInventoryFailed(Exception error);
    }

    public interface PurchaseUpdateListener {
        void onPurchaseSuccess(ApiResult result);

        void onPurchaseFailure(ApiResult result);
    }

    public interface SkuDetailsListener {
        void onDetailsLoaded(ArrayList<SkuDetails> settings);

        void onDetailsFailed(Exception error);
    }

    /**
     * Runs two getSkuDetails queries off the main thread, in-app first and then subscriptions, and
     * joins their results. Because the class is static, it holds no reference to the helper.
     */
    private static class QueryDetailsTask extends
            AsyncTask<Void, Void, ArrayList<SkuDetails>> {

        private ArrayList<String> skuIds;
        private SkuDetailsListener detailsListener;

        @Override
        protected ArrayList<SkuDetails> doInBackground(Void... voids) {

            try {

                ArrayList<SkuDetails> result = new ArrayList<>();

                Bundle queryBundle = new Bundle();
                // The same id list is sent to both queries. With ids [a, b], where a is in-app and
                // b is a subscription, the result is [a, b], with the in-app entries first.
                queryBundle.putStringArrayList("ITEM_ID_LIST", skuIds);
                Bundle details = null;
                    details = billingService.getSkuDetails(3, "com.fenveria.lovequiz",
                            "inapp", queryBundle);
                // If the response code is not zero, this half adds nothing, but the subscription
                // query still runs.
                int response = details.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> skuList = details
                            .getStringArrayList("DETAILS_LIST");
                    if (skuList != null) {
                        for (int i = 0; i < skuList.size(); i++) {
                            SkuDetails detailsObj = new SkuDetails(skuList.get(i));

                            result.add(detailsObj);
                        }
                    }
                }

                queryBundle = new Bundle();
                queryBundle.putStringArrayList("ITEM_ID_LIST", skuIds);
                    details = billingService.getSkuDetails(3, "com.fenveria.lovequiz",
                            "subs", queryBundle);
                response = details.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> skuList = details
                            .getStringArrayList("DETAILS_LIST");
                    if (skuList != null) {
                        for (int i = 0; i < skuList.size(); i++) {
                            SkuDetails detailsObj = new SkuDetails(skuList.get(i));
                            result.add(detailsObj);
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                // Any exception, such as billingService being null, is reported here on the
                // background thread. The empty list returned below then reaches onPostExecute, so
                // the listener receives onDetailsFailed followed by onDetailsLoaded with no items.
                if (detailsListener != null)
                    detailsListener.onDetailsFailed(e);
            }

            return new ArrayList<>();
        }

        private QueryDetailsTask(ArrayList<String> skuIds,
                                 SkuDetailsListener l) {

            this.skuIds = skuIds;
            // This keeps a reference to the shared list rather than a copy, so a setSkuList call
            // while the task is running changes what it queries.
            if (skuIds == null)
                this.skuIds = BillingHelper.pendingSkus;
            detailsListener = l;
        }

        @Override
        protected void onPostExecute(ArrayList<SkuDetails> result) {

            if (detailsListener != null) {
                // This runs on the main thread, so listeners can update views directly.
                detailsListener.onDetailsLoaded(result);
            }
        }
    }

    public BillingHelper(Context c) {
        context = c;
        // The Context must be an Activity, because bindService, the purchase flows and
        // unbindService all go through it.
        activity = (Activity)context;
        try {
            billingClient = new BillingClient( context,"YOUR_BASE64_ENCODED_PUBLIC_KEY");
        }catch (Exception ex){
            // If construction fails, billingClient stays null. Later calls then throw, and most of
            // them catch the exception and report it to a listener.
            Log.e("BillingHelper", ex.getMessage(), ex);
        }
    }

    public void startSetup(){
        try {
            // Loads inventory asynchronously, and the result arrives in onInventoryLoaded. Set the
            // inventory listener first, or a synchronous failure here is dropped.
            billingClient.queryInventoryAsync(this);
        }catch (Exception ex){
            if (inventoryListener!=null)
                inventoryListener.onInventoryFailed(new Exception(ex.getMessage()));
        }
    }

    public void connect(PurchaseUpdateListener l) {

        // The listener is stored before binding, so the unavailable-service path below can already
        // report to it.
        purchaseListener = l;

        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The explicit package restricts the bind intent to the store's billing service.
        if (!activity.bindService(serviceIntent, serviceConnection,
                Context.BIND_AUTO_CREATE))
            // No billing service on this device (no Play Store), so setup fails.
            onPurchaseUpdated(new ApiResult(BillingClient.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
    }


    public void setSkuList(ArrayList<String> skuList) {

        // The helpers share this list. A null argument throws in addAll after the clear, which
        // leaves the list empty.
        pendingSkus.clear();
        pendingSkus.addAll(skuList);
    }

    public void setPurchaseCallback(PurchaseCallback callback) {
        purchaseCallback = callback;
    }

    public void setInventoryListener(InventoryListener l) {
        inventoryListener = l;
    }

    /**
     * The product's subscription flag picks the flow: "subs" for subscriptions, "inapp" otherwise.
     */
    public void launchPurchase(PurchaseProduct setting) {

        try {

            switch (setting.isSubscription() ? "subs" : "inapp") {
                case "inapp":
                        // Both flows use request code 2455, and the result only completes when the
                        // activity passes it on through handleActivityResult.
                        billingClient.launchPurchaseFlow(activity, setting.getPlayProductId(), 2455, this);
                    break;

                case "subs":
                        billingClient.launchSubscriptionPurchaseFlow(activity, setting.getPlayProductId(), 2455, this);
                    break;
            }
        } catch (Exception e) {
            // When a flow fails to start, onPurchaseFailed is called with a null entitlement,
            // because no purchase exists yet.
            if (purchaseCallback != null)
                purchaseCallback.onPurchaseFailed(null, e);
        }
    }

    public void consumePurchase(Entitlement purchase) {

        try {
                // The result arrives in onPurchaseConsumed.
                billingClient.consumeAsync(purchase, BillingHelper.this);
        } catch (Exception e) {
            // The same null entitlement is used here, even though the purchase being consumed is
            // known.
            if (purchaseCallback != null)
                purchaseCallback.onPurchaseFailed(null, e);
        }
    }

    public void querySkuDetails(SkuDetailsListener l) {
        // Passing null ids makes the task query the shared list set by setSkuList.
        QueryDetailsTask qd = new QueryDetailsTask(null, l);
        qd.execute();
    }

    public void disconnect() {
        try {
            // Unbinding only happens while a service is held. If it throws, both references are
            // dropped, and the null connection then makes every later disconnect skip the unbind.
            if (billingService != null && serviceConnection != null) {
                    activity.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            serviceConnection = null;
            billingService = null;
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The hosting activity's onActivityResult must call this so the client can finish a
        // purchase flow it started.
        billingClient.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onPurchaseUpdated(ApiResult result) {

        // A listener is called only when isSuccess and isFailure disagree. A result where both are
        // true, or both false, reaches neither one.
        if (result.isSuccess() && !result.isFailure()){
            if (purchaseListener != null)
                purchaseListener.onPurchaseSuccess(result);
        }

        if (!result.isSuccess() && result.isFailure()){
            if (purchaseListener != null)
                purchaseListener.onPurchaseFailure(result);
        }
    }

    @Override
    public void onPurchaseConsumed(Entitlement purchases, ApiResult result) {

    }

    @Override
    public void onConsumeFinished(ApiResult result, Entitlement data) {

        // A successful consume is what triggers onPurchased, and it carries the consumed
        // entitlement.
        if (result.isSuccess() && !result.isFailure()) {
            if (purchaseCallback != null)
                purchaseCallback.onPurchased(data);
        }

        if (!result.isSuccess() && result.isFailure()) {
            if (purchaseCallback != null)
                purchaseCallback.onPurchaseFailed(data, new ApiException(result));
        }

        // The client is told the async operation has finished, whatever the outcome.
        if (billingClient!=null)
        billingClient.endAsyncOperation();
    }

    @Override
    public void onInventoryLoaded(ApiResult result, DataStore inventory) {

        // Only ids in pendingSkus are reported. With pendingSkus [x, y], details for x and an
        // entitlement for y, the result is settings [x] and purchases [y], and inventory entries
        // for other ids are ignored.
        if (result.isSuccess() && !result.isFailure()) {

            if (inventoryListener != null) {
                ArrayList<SkuDetails> settings = new ArrayList<>();
                ArrayList<Entitlement> purchases = new ArrayList<>();

                try {
                    for (int i = 0; i < pendingSkus.size(); i++) {
                        String sku = pendingSkus.get(i);
                        if (sku != null) {
                            if (inventory.hasSetting(sku))
                                settings.add(inventory.getSetting(sku));
                            if (inventory.hasEntitlement(sku))
                                purchases.add(inventory.getEntitlement(sku));
                        }
                    }
                } catch (Exception e) {
                    // After the failure callback, onInventoryReady still runs below with whatever
                    // entries were collected, so the listener can get both calls.
                    Log.e("BillingHelper", e.getMessage(), e);
                    if (inventoryListener != null)
                        inventoryListener.onInventoryFailed(e);
                }

                if (inventoryListener != null)
                    inventoryListener.onInventoryReady(settings, purchases);
            }
        }

        if (!result.isSuccess() && result.isFailure()) {
            if (inventoryListener != null)
                inventoryListener.onInventoryFailed(new Exception(result.getMessage()));
        }
    }
}
