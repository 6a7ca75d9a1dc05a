/*
 * Runs the premium screen: the constructor finds the views, builds three non-cancelable dialogs
 * and sets up the features bottom sheet, and setupBilling either shows the already-premium view or
 * creates the BillingHelper and product list. onPurchaseSuccess starts loadProducts, which fetches
 * the backend product list, hands its store ids to the helper and asks for SKU details;
 * onDetailsLoaded then copies store prices onto those products and fills the adapter. A product
 * click launches the store purchase; onPurchased consumes the entitlement, records revenue and
 * sends the purchase token to the backend, which leads either to PremiumPurchased or to an error
 * dialog showing a two-part code. billingHelper stays null until setupBilling runs for a
 * non-premium user, which the guards in refreshBilling and onActivityResult allow for.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.PremiumPurchased;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.BillingHelper;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.ProductAdapter;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.PurchaseProduct;
import com.fenveria.lovequiz.util.ApiResult;
import com.fenveria.lovequiz.util.DelayedProgress;
import com.fenveria.lovequiz.util.Entitlement;
import com.fenveria.lovequiz.util.SkuDetails;

import java.util.ArrayList;

public class PremiumController implements BillingHelper.PurchaseUpdateListener,BillingHelper.SkuDetailsListener,BillingHelper.PurchaseCallback,ProductAdapter.ProductClickListener,BillingHelper.InventoryListener,View.OnClickListener {

    private ApiClient api = ApiClient.getInstance();

    private BillingHelper      billingHelper;
    private ProductAdapter     productAdapter;
    private BottomSheetBehavior featuresSheet;
    private Toolbar            toolbar;

    private AlertDialog processingDialog;
    private AlertDialog purchaseFailedDialog;
    private AlertDialog generalErrorDialog;

    /**
     * Set in onPurchased and cleared only once the backend confirms the purchase on the UI thread.
     */
    private Entitlement pendingRequest;
    /**
     * Remembered on product click so onPurchased can choose the revenue event type and price.
     */
    private PurchaseProduct selectedProduct;

    /**
     * products and productIds are filled together in loadProducts, so index i of each refers to
     * the same product; the ids become the SKU list, and products are matched back by findProduct.
     */
    private ArrayList<PurchaseProduct> products = new ArrayList<>();
    private ArrayList<String>          productIds = new ArrayList<>();

    private DelayedProgress  loader;
    private View             subscribedView;
    private View             purchaseFailedView;
    private View             failedView;
    private RecyclerView     productsRecycler;
    private Button           featuresButton;
    private ProgressBar      progress;
    private TextView         purchaseFailedCode;
    private TextView         generalErrorCode;
    private Activity         activity;
    private Context context;

    /**
     * The context must be an Activity because of the cast below, and intent may be null, in which
     * case the sheet keeps its default state.
     */
    public PremiumController(Context context, Intent intent) {

        this.context = context;
        this.activity = (Activity) context;
        this.subscribedView = activity.findViewById(R.id.premium_teaser_already_premium);
        this.progress = activity.findViewById(R.id.premium_activity_progress_loader);
        this.productsRecycler = activity.findViewById(R.id.premium_teaser_app_products_recycler);
        this.featuresButton = activity.findViewById(R.id.premium_teaser_features);
        this.failedView = activity.findViewById(R.id.premium_teaser_products_failed);
        featuresButton.setOnClickListener(this);

        loader = new DelayedProgress(this.context, progress);
        // With setCancelable(false) the back button cannot close this dialog, so it stays up until
        // a purchase result or an error dialog dismisses it in code.
        processingDialog = new AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setView(R.layout.dialog_processing_purchase)
                .create();
        processingDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);

        LayoutInflater inflater = LayoutInflater.from(this.context);

        // Each error dialog has its own inflated view so its error-code TextView can be rewritten
        // before each show.
        purchaseFailedView = inflater.inflate(R.layout.dialog_purchase_failed, null);
        purchaseFailedCode = purchaseFailedView.findViewById(R.id.dialog_purchase_failed_user_error_code);
        // This button ends in onClick, which dismisses all three dialogs.
        purchaseFailedView.findViewById(R.id.premium_purchase_failed_button).setOnClickListener(this);
        purchaseFailedDialog = new AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setView(purchaseFailedView)
                .create();
        purchaseFailedDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);

        View errorView = inflater.inflate(R.layout.dialog_purchase_genral_error, null);
        generalErrorCode = errorView.findViewById(R.id.dialog_purchase_general_user_error_code);
        errorView.findViewById(R.id.premium_purchase_general_error_button).setOnClickListener(this);
        generalErrorDialog = new AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setView(errorView)
                .create();
        generalErrorDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);

        featuresSheet = BottomSheetBehavior.from(
                activity.findViewById(R.id.activity_premium_teaser_bottom_sheet_features)
        );
        if (intent != null) {
            // The sheet opens expanded only when the "features" extra is present and true.
            if (intent.hasExtra("features") && intent.getBooleanExtra("features", false)) {
                featuresSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }
        toolbar = activity.findViewById(R.id.premium_features_sheet_toolbar);
        // The toolbar's navigation icon finishes the whole activity, while the sheet's hide button
        // only collapses the sheet.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                activity.finish();
            }
        });

        activity.findViewById(R.id.premium_features_sheet_hide).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // Both error-dialog buttons dismiss all three dialogs, whichever of them is showing.
        switch (id) {

            case R.id.premium_teaser_features:
                featuresSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;

            case R.id.premium_purchase_failed_button:
                processingDialog.dismiss();
                purchaseFailedDialog.dismiss();
                generalErrorDialog.dismiss();
                break;

            case R.id.premium_purchase_general_error_button:
                processingDialog.dismiss();
                purchaseFailedDialog.dismiss();
                generalErrorDialog.dismiss();
                break;

            case R.id.premium_features_sheet_hide:
                // The sheet is collapsed only when it is fully expanded; any other state is left
                // alone.
                if (isSheetExpanded()) {
                    setSheetExpanded(false);
                }
                break;
        }
    }

    private void loadProducts() {

        ApiParams params = new ApiParams();
        // The product list is requested without parameters; on success every entry is appended to
        // products and its store id to productIds.
        api.sendAsync(ApiEndpoint.GET_PRODUCTS, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {

                JsonNode body = result.getBody();
                JsonNode productArray = body.get("products");
                for (int i = 0; i < productArray.size(); i++) {
                    JsonNode productNode = productArray.get(i);
                    PurchaseProduct product = new PurchaseProduct(productNode);
                    products.add(product);
                    productIds.add(product.getPlayProductId());
                }
                // The SKU list is set and the details query started before startSetup, which runs
                // on the UI thread together with hiding the failure view.
                billingHelper.setSkuList(productIds);
                // querySkuDetails reports back through onDetailsLoaded or onDetailsFailed on this
                // controller.
                billingHelper.querySkuDetails(PremiumController.this);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (failedView.getVisibility() == View.VISIBLE) {
                            failedView.setVisibility(View.GONE);
                        }
                        billingHelper.startSetup();
                    }
                });
            }

            @Override
            public void onTimeout(Exception e) {

                // On timeout or error the failure view is shown and the loader hidden, and no SKU
                // query or billing setup is started.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        failedView.setVisibility(View.VISIBLE);
                    }
                });
                loader.hide();
            }

            @Override
            public void onError(Exception e) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        failedView.setVisibility(View.VISIBLE);
                    }
                });
                loader.hide();
            }
        });
    }

    public void refreshBilling() {

        // Before setupBilling, or for premium users, there is no helper and this does nothing.
        if (billingHelper != null) {
            billingHelper.disconnect();
        }
    }

    public void setupBilling() {

        // Premium users get no BillingHelper or adapter, only the already-premium view, so
        // billingHelper stays null for them.
        if (!LoveQuiz.getUserProfile().isPremium()) {
            loader.show();
            LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            productsRecycler.setLayoutManager(layoutManager);
            // The helper gets its purchase callback and inventory listener before connect is
            // called with this controller.
            billingHelper = new BillingHelper(context);
            billingHelper.setPurchaseCallback(this);
            billingHelper.setInventoryListener(this);
            billingHelper.connect(this);
            productAdapter = new ProductAdapter(context);
            productAdapter.setListener(this);
            productsRecycler.setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());
            productsRecycler.setAdapter(productAdapter);
        }
        else {
            productsRecycler.setVisibility(View.GONE);
            subscribedView.setVisibility(View.VISIBLE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results arriving before a helper exists, such as on a premium user's screen, are
        // dropped.
        if (billingHelper == null) return;
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPurchaseSuccess(ApiResult result) {

        // A reported success here leads to loading the backend product list, which then drives the
        // SKU query and billing setup.
        loadProducts();
    }

    @Override
    public void onDetailsFailed(Exception e) {

        loader.hide();
        // Shows the general error dialog with code "GP" and 1, the same pair used when the
        // inventory query fails.
        showGeneralError("GP", 1);
    }

    public boolean isSheetExpanded() {

        return (featuresSheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
    }

    private void applyPurchaseRecords(ArrayList<SkuDetails> skuDetailsList) {

        // For each store detail the backend product with the same store id gets the price in
        // micros with its type and the currency code; details with no matching product are
        // skipped.
        for (int i = 0; i < skuDetailsList.size(); i++) {
            SkuDetails skuDetail = skuDetailsList.get(i);
            PurchaseProduct product = findProduct(skuDetail.getProductId());
            if (product != null) {
                product.setPrice(skuDetail.getPriceAmountMicros(), skuDetail.getType());
                product.setCurrency(skuDetail.getPriceCurrencyCode());
            }
        }
    }

    public void setSheetExpanded(boolean isExpanded) {

        int state = isExpanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED;
        featuresSheet.setState(state);
    }

    @Override
    public void onPurchaseFailure(ApiResult result) {

        // Shows the product failure view and hides the loader on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                failedView.setVisibility(View.VISIBLE);
                loader.hide();
            }
        });
    }

    @Override
    public void onPurchased(Entitlement entitlement) {

        // The processing dialog opens first and stays until the backend result path or an error
        // dialog dismisses it.
        processingDialog.show();
        pendingRequest = entitlement;
        // The entitlement is consumed before the backend registration below is sent.
        billingHelper.consumePurchase(entitlement);
        if (entitlement != null) {
            // Revenue is recorded only when a product was clicked earlier, as a subscription or
            // single-purchase event with that product's price.
            if (selectedProduct != null) {
                if (selectedProduct.isSubscription()) {
                    Tracker.trackRevenue(
                            Tracker.TrackingEvent.PURCHASE_SUBSCRIPTION,
                            selectedProduct.getPrice(),
                            "EUR",
                            entitlement.getOrderId()
                    );
                }
                else {
                    Tracker.trackRevenue(
                            Tracker.TrackingEvent.PURCHASE_SINGLE,
                            selectedProduct.getPrice(),
                            "EUR",
                            entitlement.getOrderId()
                    );
                }
            }


            ApiParams params = new ApiParams();
            // The backend receives the store product id and purchase token to register the
            // purchase.
            params.addParam("product_id", entitlement.getProductId());
            params.addParam("token", entitlement.getPurchaseToken());

            api.sendAsync(ApiEndpoint.PURCHASE_PRODUCT, params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse result) {

                    JsonNode body = result.getBody();
                    String success = "success";
                    // Success needs a true "success" field and a live activity; only then is the
                    // dialog closed, pendingRequest cleared and PremiumPurchased started.
                    if (
                            body.has(success) &&
                                    body.get(success).asBoolean() &&
                            activity != null &&
                            !activity.isDestroyed()
                    ) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                processingDialog.dismiss();
                                pendingRequest = null;
                                Intent success = new Intent(context, PremiumPurchased.class);
                                activity.startActivity(success);
                            }
                        });
                    }
                }

                @Override
                public void onTimeout(Exception e) {

                    if (activity != null && !activity.isDestroyed()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processingDialog.dismiss();
                            }
                        });
                        // A timeout is reported as "RQ" 99, and only while the activity is still
                        // alive.
                        showPurchaseFailed("RQ", 99);
                    }
                }

                @Override
                public void onError(Exception e) {

                    // Error codes: "RQ" 1 for a PURCHASE_FAILED ApiException with a live activity,
                    // "RQ" 2 for any other ApiException or a destroyed activity, and "RQ" 3 for
                    // any other exception.
                    if (e instanceof ApiException) {
                        if (((ApiException) e).getType() == ApiException.ApiErrorType.PURCHASE_FAILED) {
                            if (activity != null && !activity.isDestroyed()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        processingDialog.dismiss();
                                    }
                                });
                                showPurchaseFailed("RQ", 1);
                                return;
                            }
                        }
                        showPurchaseFailed("RQ", 2);
                        return;
                    }
                    showPurchaseFailed("RQ", 3);
                }
            }).signRequest();
        }
    }

    /**
     * Fills the general error text from a shared template with a string code and a number, for
     * example "GP" and 1, shows the dialog if it is hidden and closes the processing dialog;
     * nothing happens once the activity is destroyed.
     */
    private void showGeneralError(final String errorCode, final int userErrorCode) {

        if (!activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (generalErrorDialog != null) {
                        generalErrorCode.setText(
                                String.format(
                                        context.getResources().getString(R.string.premium_activity_dialog_purchase_failed_default_error_code_template),
                                        errorCode,
                                        userErrorCode
                                )
                        );
                        if (!generalErrorDialog.isShowing()) generalErrorDialog.show();
                        if (processingDialog.isShowing()) processingDialog.dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onPurchaseFailed(Entitlement entitlement, Exception e) {

        // A failure reported by the billing helper is shown as "CP" 1 in the purchase-failed
        // dialog.
        showPurchaseFailed("CP", 1);
    }

    @Override
    public void onDetailsLoaded(ArrayList<SkuDetails> skuDetailsList) {

        // Store prices are applied before the list goes to the adapter, so the rows are bound with
        // prices already set.
        applyPurchaseRecords(skuDetailsList);
        productAdapter.setProducts(products);
        loader.hide();
    }

    @Override
    public void onInventoryReady(ArrayList<SkuDetails> skuDetailsList, ArrayList<Entitlement> entitlements) {

        // Every entitlement in the inventory is consumed, one consumePurchase call each.
        for (int i = 0; i < entitlements.size(); i++) {
            Entitlement entitlement = entitlements.get(i);
            billingHelper.consumePurchase(entitlement);
        }
    }

    @Override
    public void onInventoryFailed(Exception e) {

        e.printStackTrace();
        showGeneralError("GP", 1);
    }

    @Override
    public void onProductClick(PurchaseProduct product) {

        // selectedProduct is set here and read later by onPurchased for revenue tracking.
        billingHelper.launchPurchase(product);
        selectedProduct = product;
    }

    private PurchaseProduct findProduct(String productId) {

        // Linear search that returns the first product whose store id equals productId, or null if
        // none does; productId must not be null because equals is called on it.
        for (int i = 0; i < products.size(); i++) {
            PurchaseProduct product = products.get(i);
            if (productId.equals(product.getPlayProductId())) {
                return product;
            }
        }
        return null;
    }

    private void showPurchaseFailed(final String errorCode, final int userErrorCode) {

        if (!activity.isDestroyed()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (purchaseFailedDialog != null) {
                        // Makes sure the code line is visible before new text is written into it.
                        if (purchaseFailedCode.getVisibility() == View.GONE) {
                            purchaseFailedCode.setVisibility(View.VISIBLE);
                        }
                        purchaseFailedCode.setText(
                                String.format(
                                        context.getResources().getString(R.string.premium_activity_dialog_purchase_failed_default_error_code_template),
                                        errorCode,
                                        userErrorCode
                                )
                        );
                        // The purchase-failed dialog replaces the processing and general error
                        // dialogs, so only it stays visible.
                        if (!purchaseFailedDialog.isShowing()) purchaseFailedDialog.show();
                        if (processingDialog.isShowing()) processingDialog.dismiss();
                        if (generalErrorDialog.isShowing()) generalErrorDialog.dismiss();
                    }
                }
            });
        }
    }
}
