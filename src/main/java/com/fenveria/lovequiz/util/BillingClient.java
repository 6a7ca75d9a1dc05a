/*
 * Wraps the billing service's AIDL interface in a small state machine. startSetup binds the
 * service and records whether billing and subscriptions are supported, and purchases, inventory
 * queries and consumes each check that setup finished. A purchase spans two calls:
 * launchPurchaseFlow stores the request code, item type and listener, and handleActivityResult
 * reads them back to verify and parse the result. Inventory queries and consumes run the blocking
 * service calls on a new thread and post their callbacks through a main-looper Handler. The
 * asyncInProgress flag is set and cleared only in synchronized methods, so only one of these
 * operations runs at a time, and each operation clears it before calling its listener.
 */
package com.fenveria.lovequiz.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for in-app billing v3. It binds the Play Store's billing service
 * (IInAppBillingService) itself in startSetup; every other call needs a finished setup. Only one
 * asynchronous operation (purchase flow, inventory query, consume) may run at a time. All results
 * are delivered on the main thread.
 */
public class BillingClient {

    private static final String TAG = "BillingClient";

    /**
     * Billing API version passed to every service call; setup fails unless the service reports
     * inapp support for it.
     */
    private static final int API_VERSION = 3;

    /**
     * Item type strings sent to the service and stored on each Entitlement; consume accepts only
     * the inapp type, and the subs type is used only when setup found it supported.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // Response codes of the billing service
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    /**
     * Public, unlike the other codes, so callers can recognise this code; startSetup reports it
     * when bindService fails or asInterface gives no service.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Codes of this client
    private static final int CLIENT_REMOTE_EXCEPTION = -1001;
    /**
     * Client codes are negative, apart from the service's codes 0 to 8 above, and
     * getResponseMessage gives each of them a text.
     */
    private static final int CLIENT_BAD_RESPONSE = -1002;
    private static final int CLIENT_VERIFICATION_FAILED = -1003;
    private static final int CLIENT_SEND_INTENT_FAILED = -1004;
    private static final int CLIENT_USER_CANCELLED = -1005;
    private static final int CLIENT_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * Raised by consume when the purchase has an empty token, before any service call.
     */
    private static final int CLIENT_MISSING_TOKEN = -1007;
    private static final int CLIENT_UNKNOWN_ERROR = -1008;
    private static final int CLIENT_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    /**
     * Raised by consume for a purchase whose type is not inapp.
     */
    private static final int CLIENT_INVALID_CONSUMPTION = -1010;

    // Keys of the service's bundles and of the purchase result intent
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Set on a getPurchases page when more owned items follow; queryPurchases sends it back to
     * fetch the next page and stops when it is empty or absent.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    /**
     * Key under which querySkuDetails sends the SKU list; the answers come back under
     * DETAILS_LIST.
     */
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /**
     * Receives startSetup's single outcome; the code is OK only after setupDone has been set.
     */
    public interface BillingSetupListener {
        void onPurchaseUpdated(ApiResult result);
    }

    /**
     * Result of a purchase flow. The purchase is null unless the result is a success.
     */
    public interface PurchaseResult {
        void onConsumeFinished(ApiResult result, Entitlement purchase);
    }

    /**
     * Gets back the purchase that was passed to consumeAsync, together with the outcome, on the
     * main thread.
     */
    public interface ConsumeListener {
        void onPurchaseConsumed(Entitlement purchase, ApiResult result);
    }

    /**
     * The inventory is null unless the result is a success.
     */
    public interface InventoryCallback {
        void onInventoryLoaded(ApiResult result, DataStore inventory);
    }

    /**
     * Application context; startSetup binds the service on it.
     */
    private final Context context;
    private final String packageName;
    private final String base64PublicKey;
    /**
     * Posts worker-thread results back to the main looper for queryInventoryAsync and
     * consumeAsync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set in onServiceConnected and nulled in onServiceDisconnected; every service call after
     * setup goes through this reference.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Becomes true only when inapp billing is supported and both support checks returned without a
     * RemoteException; checkSetupDone gates purchases, inventory and consumes on it, and
     * startSetup refuses to run once it is set.
     */
    private boolean setupDone;
    /**
     * Decided once during setup; when false, subscription purchases fail early with -1009 and
     * inventory queries skip the subs type.
     */
    private boolean subscriptionsSupported;

    /**
     * Single-operation lock, read and written only in synchronized methods, because worker threads
     * clear it while the main thread may start the next operation.
     */
    private boolean asyncInProgress;
    /**
     * Name of the running operation, used only in the message of the exception thrown when a
     * second operation is started.
     */
    private String asyncOperation = "";

    // The purchase flow in progress
    private int requestCode;
    /**
     * Item type of the pending purchase, given to the Entitlement that handleActivityResult
     * builds, so that a later consume can tell whether it may be consumed.
     */
    private String purchasingItemType;
    /**
     * Set just before the purchase screen is launched; handleActivityResult clears it before
     * calling back, so a second delivery of the same result is ignored.
     */
    private PurchaseResult purchaseListener;

    /**
     * The key is the app's Base64-encoded RSA public key from the Play Console. Purchases whose
     * signature does not verify with it are rejected.
     */
    public BillingClient(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
        this.packageName = this.context.getPackageName();
        // Kept in Base64 and decoded on each verifyPurchase call; an empty key makes every
        // verification fail.
        this.base64PublicKey = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports billing v3. The listener gets a
     * failure when the device has no billing service (no Play Store) or it does not support v3.
     */
    public void startSetup(final BillingSetupListener listener) {
        // Setup runs once per client; a second call after success throws.
        if (setupDone) {
            throw new IllegalStateException("Billing client is already set up.");
        }

        // Setup finishes in this callback rather than in startSetup, so the listener is called
        // later, once the service connects, except when binding fails at once.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface wraps the binder in a proxy; a null result is reported as billing
                // unavailable (3).
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    listener.onPurchaseUpdated(new ApiResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                    return;
                }

                try {
                    // A non-OK code is handed to the listener unchanged, e.g. 3, which
                    // getResponseMessage shows as "3:Billing Unavailable".
                    int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onPurchaseUpdated(new ApiResult(response,
                                "Error checking for billing v3 support."));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only leaves
                    // subscriptionsSupported false, and setup still succeeds.
                    subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName,
                            ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                    // Set before the success callback, so the listener can start operations
                    // straight from it without tripping checkSetupDone.
                    setupDone = true;
                } catch (RemoteException e) {
                    listener.onPurchaseUpdated(new ApiResult(CLIENT_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing."));
                    return;
                }

                listener.onPurchaseUpdated(new ApiResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the proxy is dropped; setupDone and subscriptionsSupported keep their
                // values.
                service = null;
            }
        };

        // Explicit intent aimed at the Play Store package; bindService rejects implicit service
        // intents from Android 5.0 on.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // False means nothing was bound and the connection callback will not run, so the failure
        // has to be reported here.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            listener.onPurchaseUpdated(new ApiResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Shortcut for one-time or consumable products, which use the inapp item type.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseResult listener) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    /**
     * Fails through the listener with -1009 when setup found no subscription support.
     */
    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
                                               PurchaseResult listener) {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Opens the Play purchase screen. Its result must be passed to handleActivityResult with the
     * same request code, which completes the flow.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
                                    PurchaseResult listener) {
        // Setup is checked before the lock is taken, so a failed check leaves no operation marked
        // as in progress.
        checkSetupDone("launchPurchaseFlow");
        startAsyncOperation("launchPurchaseFlow");

        if (itemType.equals(ITEM_TYPE_SUBS) && !subscriptionsSupported) {
            endAsyncOperation();
            listener.onConsumeFinished(new ApiResult(CLIENT_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available."), null);
            return;
        }

        try {
            // The empty last argument is the developer payload.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, sku, itemType, "");
            int response = getResponseCode(buyIntentBundle);
            // A code such as 7 (item already owned) ends the flow here, releasing the lock without
            // opening any screen.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                endAsyncOperation();
                listener.onConsumeFinished(new ApiResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before launching so handleActivityResult can match the result; the launching
            // Activity must pass its onActivityResult arguments to handleActivityResult.
            this.requestCode = requestCode;
            this.purchaseListener = listener;
            this.purchasingItemType = itemType;
            // The screen's result returns to the activity under requestCode, and the async lock
            // stays held until handleActivityResult runs.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            endAsyncOperation();
            listener.onConsumeFinished(new ApiResult(CLIENT_SEND_INTENT_FAILED,
                    "Failed to send intent."), null);
        } catch (RemoteException e) {
            endAsyncOperation();
            listener.onConsumeFinished(new ApiResult(CLIENT_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Completes a purchase flow. Results for other request codes, or with no flow running, are
     * ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code leaves the lock and the pending flow untouched.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return;
        }

        // The lock is released and the listener cleared before any callback, so the listener can
        // start a new operation from within its callback.
        endAsyncOperation();
        PurchaseResult listener = purchaseListener;
        purchaseListener = null;

        if (data == null) {
            listener.onConsumeFinished(new ApiResult(CLIENT_BAD_RESPONSE, "Null data in purchase result"), null);
            return;
        }

        // A missing RESPONSE_CODE extra counts as OK in getResponseCode, so success also depends
        // on resultCode.
        int responseCode = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        // RESULT_OK with code 0 needs data, a signature that verifies and parseable JSON;
        // RESULT_OK with another code, e.g. 7, reports that code; RESULT_CANCELED gives -1005
        // whatever the service code was.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onConsumeFinished(new ApiResult(CLIENT_UNKNOWN_ERROR,
                        "Purchase data or signature missing."), null);
                return;
            }

            // Data is verified before it is parsed, so an unverified purchase never reaches the
            // listener as an Entitlement.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onConsumeFinished(new ApiResult(CLIENT_VERIFICATION_FAILED,
                        "Signature verification failed."), null);
                return;
            }

            Entitlement purchase;
            try {
                // Uses the type stored by launchPurchaseFlow; the item type is not read from the
                // result intent.
                purchase = new Entitlement(purchasingItemType, purchaseData);
            } catch (JSONException e) {
                listener.onConsumeFinished(new ApiResult(CLIENT_BAD_RESPONSE,
                        "Failed to parse purchase data."), null);
                return;
            }
            listener.onConsumeFinished(new ApiResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onConsumeFinished(new ApiResult(responseCode, "Problem purchasing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onConsumeFinished(new ApiResult(CLIENT_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onConsumeFinished(new ApiResult(CLIENT_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response."), null);
        }
    }

    /**
     * Loads the owned items of both types (subscriptions only where supported) together with
     * their SKU details, on a worker thread.
     */
    public void queryInventoryAsync(final InventoryCallback listener) {
        checkSetupDone("queryInventory");
        startAsyncOperation("refresh inventory");

        // The service calls block, so they run on a new thread and the result is posted back to
        // the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResult result = new ApiResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                DataStore inventory = null;
                try {
                    inventory = queryInventory();
                } catch (ApiException e) {
                    result = e.getResult();
                }

                // Released on the worker thread before the post, so another operation may already
                // have started by the time the callback runs.
                endAsyncOperation();

                final ApiResult finalResult = result;
                final DataStore finalInventory = inventory;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the inventory is null and the result carries the
                        // ApiException's code.
                        listener.onInventoryLoaded(finalResult, finalInventory);
                    }
                });
            }
        }, "BillingInventory").start();
    }

    /**
     * Consumes an "inapp" purchase on a worker thread, so it can be bought again.
     */
    public void consumeAsync(final Entitlement purchase, final ConsumeListener listener) {
        checkSetupDone("consume");
        startAsyncOperation("consume");

        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiResult result;
                try {
                    // Any non-OK service answer or a RemoteException arrives as an ApiException,
                    // whose result replaces the success result.
                    consume(purchase);
                    result = new ApiResult(BILLING_RESPONSE_RESULT_OK,
                            "Successful consume of sku " + purchase.getProductId());
                } catch (ApiException e) {
                    result = e.getResult();
                }

                endAsyncOperation();

                final ApiResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchaseConsumed(purchase, finalResult);
                    }
                });
            }
        }, "BillingConsume").start();
    }

    /**
     * Synchronized with startAsyncOperation, so a release made on a worker thread is seen by the
     * main thread.
     */
    public synchronized void endAsyncOperation() {
        asyncInProgress = false;
        asyncOperation = "";
    }

    /**
     * A second operation is rejected, not queued: queryInventoryAsync during a purchase flow
     * throws "Can't start async operation (refresh inventory) because another async operation
     * (launchPurchaseFlow) is in progress."
     */
    private synchronized void startAsyncOperation(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncInProgress = true;
        asyncOperation = operation;
    }

    /**
     * Throws IllegalStateException instead of reporting through a listener, so a call made before
     * setup fails at the caller.
     */
    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing client is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Describes a response code, e.g. "3:Billing Unavailable".
     */
    public static String getResponseMessage(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "8:Item not owned";
            case CLIENT_REMOTE_EXCEPTION:
                return "-1001:Remote exception during initialization";
            case CLIENT_BAD_RESPONSE:
                return "-1002:Bad response received";
            case CLIENT_VERIFICATION_FAILED:
                return "-1003:Purchase signature verification failed";
            case CLIENT_SEND_INTENT_FAILED:
                return "-1004:Send intent failed";
            case CLIENT_USER_CANCELLED:
                return "-1005:User cancelled";
            case CLIENT_UNKNOWN_PURCHASE_RESPONSE:
                return "-1006:Unknown purchase response";
            case CLIENT_MISSING_TOKEN:
                return "-1007:Missing token";
            case CLIENT_UNKNOWN_ERROR:
                return "-1008:Unknown error";
            case CLIENT_SUBSCRIPTIONS_NOT_AVAILABLE:
                return "-1009:Subscriptions not available";
            case CLIENT_INVALID_CONSUMPTION:
                return "-1010:Invalid consumption attempt";
            default:
                // Codes not listed keep their number, e.g. 12 gives "12:Unknown".
                return code + ":Unknown";
        }
    }

    /**
     * Each type's purchases are loaded before its SKU details, because querySkuDetails asks only
     * about SKUs already in the inventory. The first non-OK step aborts the whole refresh, and its
     * code becomes the ApiException's result.
     */
    private DataStore queryInventory() throws ApiException {
        DataStore inventory = new DataStore();
        try {
            int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new ApiException(response, "Error refreshing inventory (querying owned items).");
            }
            response = querySkuDetails(inventory, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new ApiException(response, "Error refreshing inventory (querying prices of items).");
            }

            if (subscriptionsSupported) {
                response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new ApiException(response, "Error refreshing inventory (querying owned subscriptions).");
                }
                response = querySkuDetails(inventory, ITEM_TYPE_SUBS);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new ApiException(response, "Error refreshing inventory (querying prices of subscriptions).");
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures are mapped to client codes -1001 and -1002, keeping the
            // cause.
            throw new ApiException(CLIENT_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new ApiException(CLIENT_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    /**
     * Adds the owned items of one type, page by page. Items whose signature does not verify are
     * left out.
     */
    private int queryPurchases(DataStore inventory, String itemType) throws RemoteException, JSONException {
        // A null token asks for the first page.
        String continueToken = null;
        do {
            Bundle ownedItems = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
            int response = getResponseCode(ownedItems);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            // All three lists must be present even when the code is OK; otherwise the page counts
            // as a bad response (-1002).
            if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
                    || !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST)) {
                return CLIENT_BAD_RESPONSE;
            }

            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // The two lists are read in parallel by index: the i-th signature belongs to the i-th
            // purchase data string.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                String purchaseData = purchaseDataList.get(i);
                if (verifyPurchase(purchaseData, signatureList.get(i))) {
                    inventory.putEntitlement(new Entitlement(itemType, purchaseData));
                } else {
                    // A purchase that fails verification is logged and skipped rather than failing
                    // the query, which still returns OK.
                    Log.w(TAG, "Purchase signature verification failed, item not added: " + purchaseData);
                }
            }

            // getString gives null when the key is absent; TextUtils.isEmpty treats null and ""
            // alike, so either ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Adds the SKU details of the owned items of one type.
     */
    private int querySkuDetails(DataStore inventory, String itemType) throws RemoteException, JSONException {
        // The SKUs come from the inventory built so far, which is why queryPurchases runs first;
        // with none, no service call is made.
        List<String> skus = inventory.keysFor(itemType);
        if (skus.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle skuDetails = service.getSkuDetails(API_VERSION, packageName, itemType, querySkus);

        // Without a details list the response code decides: a non-OK code is returned as is, while
        // OK or no code still means a bad response, e.g. a bundle with RESPONSE_CODE 0 but no
        // DETAILS_LIST gives -1002; a null bundle also gives -1002.
        if (skuDetails == null || !skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
            int response = getResponseCode(skuDetails);
            return response != BILLING_RESPONSE_RESULT_OK ? response : CLIENT_BAD_RESPONSE;
        }

        ArrayList<String> detailsList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        for (String json : detailsList) {
            // Each JSON entry becomes one SkuDetails of this type; malformed JSON aborts with a
            // JSONException that queryInventory turns into -1002.
            inventory.putSetting(new SkuDetails(itemType, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    private void consume(Entitlement purchase) throws ApiException {
        // A subs purchase fails with -1010 before any service call.
        if (!ITEM_TYPE_INAPP.equals(purchase.getType())) {
            throw new ApiException(CLIENT_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getType() + "' can't be consumed.");
        }

        String token = purchase.getPurchaseToken();
        // Entitlement stores "" for a missing token, which isEmpty catches here.
        if (TextUtils.isEmpty(token)) {
            throw new ApiException(CLIENT_MISSING_TOKEN,
                    "Purchase is missing its token for sku " + purchase.getProductId());
        }

        try {
            int response = service.consumePurchase(API_VERSION, packageName, token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new ApiException(response, "Error consuming sku " + purchase.getProductId());
            }
        } catch (RemoteException e) {
            throw new ApiException(CLIENT_REMOTE_EXCEPTION,
                    "Remote exception while consuming sku " + purchase.getProductId(), e);
        }
    }

    /**
     * A missing response code counts as OK, as some service versions leave it out. A missing
     * bundle or a code of another type is a bad response.
     */
    private static int getResponseCode(Bundle bundle) {
        if (bundle == null) {
            return CLIENT_BAD_RESPONSE;
        }
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            // Narrowed with a cast, which keeps the low 32 bits of the Long.
            return (int) ((Long) code).longValue();
        }
        return CLIENT_BAD_RESPONSE;
    }

    /**
     * Checks the service's SHA1withRSA signature of the purchase data against the app's public
     * key. Any failure, including an unusable key, counts as not verified.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; a malformed key throws into the catch
            // below, so the purchase is not verified.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed", e);
            return false;
        }
    }
}
