/*
 * Tests the premium screen under Robolectric, with `BillingServiceStandIn` bound as the billing
 * service and loaded with the server's products. `playStore` registers each product and the bind,
 * and each test calls it before opening the screen so the screen's bind finds the store. `teaser`
 * opens the screen and waits for three product rows. `buyFirstProduct` taps row 0, passes the
 * store's answer back through `onActivityResult` and waits for the purchase-failed dialog. Both
 * tests expect the same error code and a member left unpaid with no recorded purchase.
 */
package com.fenveria.lovequiz.premium;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.BillingServiceStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.PremiumPurchased;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.auth.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import backend.Member;
import backend.ProductHandlers;
import backend.SettingsModule;

/** The premium screen: the products with their store prices, and buying through the store's billing service. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /** The Play Store's billing service, with the server's products listed, bound as the system would bind it. */
    private static BillingServiceStandIn playStore() {
        Application app = RuntimeEnvironment.getApplication();
        BillingServiceStandIn store = new BillingServiceStandIn(app);
        for (JsonNode p : ProductHandlers.products()) {
            // The subscription flag selects the product type, "subs" or "inapp". Prices are in
            // micros (millionths of a unit), so 4990000 micros is shown as 4,99 €.
            store.addProduct(p.path("play_product_id").asText(), p.path("subscription").asBoolean() ? "subs" : "inapp",
                    p.path("price_micros").asLong(), p.path("currency").asText(), p.path("productname").asText());
        }
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // The shadow hands `store` to any later `bindService` whose intent equals `bind`, so the
        // action and package must match what the billing client sends.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /** The premium screen once it lists the products. */
    private static PremiumTeaserActivity teaser() throws InterruptedException {
        PremiumTeaserActivity teaser = Robolectric.buildActivity(PremiumTeaserActivity.class).setup().get();
        RecyclerView products = teaser.findViewById(R.id.premium_teaser_app_products_recycler);
        // The check waits for the third holder as well as the count, because the click below needs
        // a bound view holder and not only an adapter item.
        Accounts.await("the products", () -> products.getAdapter().getItemCount() == 3
                && products.findViewHolderForAdapterPosition(2) != null);
        return teaser;
    }

    /** Taps the first product (one week, bought once) and hands the store's purchase screen's answer back. */
    private static TextView buyFirstProduct(PremiumTeaserActivity teaser, BillingServiceStandIn store) throws InterruptedException {
        RecyclerView products = teaser.findViewById(R.id.premium_teaser_app_products_recycler);
        products.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The click launches the store's purchase screen through an IntentSender. The shadow
        // records it, and its request code routes the answer back to the right handler.
        ShadowActivity.IntentSenderRequest purchaseScreen = shadowOf(teaser).getLastIntentSenderRequest();
        assertNotNull(purchaseScreen);
        // Both the result code and the data come from the store, which decides paid or unpaid
        // through `payNextPurchase`.
        Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
        shadowOf(teaser).callOnActivityResult(purchaseScreen.requestCode, answer.getResultCode(), answer.getResultData());
        // `getLatestDialog` can return an earlier dialog, so the wait also requires it to be
        // showing and to hold the error-code view.
        Accounts.await("the purchase-failed dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase_failed_user_error_code) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_purchase_failed_user_error_code);
    }

    @Test
    public void theProductsShowTheirPricesAndAnUnpaidPurchaseLeavesTheMemberUnpaid() throws Exception {
        BillingServiceStandIn store = playStore();
        Member me = Accounts.member("Mila");
        Accounts.login(me);
        PremiumTeaserActivity teaser = teaser();
        // Currency formatting can separate amount and symbol with a no-break space (U+00A0).
        // Replacing it lets the plain-space literals below match. The joined text doubles as the
        // failure message.
        String texts = String.join("|", Screens.texts(teaser)).replace('\u00a0', ' ');
        assertTrue(texts, texts.contains("4,99 €"));
        assertTrue(texts, texts.contains("29,99 €"));

        TextView code = buyFirstProduct(teaser, store);
        assertEquals("Fehlercode: CP (1)", code.getText().toString());
        // The backend's member object is read directly, so this checks server state rather than
        // what the screen shows.
        assertFalse(me.hasPaid);
        assertTrue(SettingsModule.of(Accounts.store()).purchasesOf(me).isEmpty());
    }

    /**
     * The store's paid answer carries purchase data signed with the store's key for this app. The
     * app checks it against the public key it was built with; this build has none (a placeholder),
     * so the check fails, nothing is confirmed with the server and the member stays unpaid.
     */
    @Test
    public void aPaidPurchaseMustPassTheAppsSignatureCheckBeforeItIsConfirmed() throws Exception {
        BillingServiceStandIn store = playStore();
        Member me = Accounts.member("Nora");
        Accounts.login(me);
        PremiumTeaserActivity teaser = teaser();

        store.payNextPurchase();
        TextView code = buyFirstProduct(teaser, store);
        assertEquals("Fehlercode: CP (1)", code.getText().toString());
        // This log line shows the purchase was rejected by the app's own check, not by the store.
        assertTrue(ShadowLog.getLogsForTag("BillingClient").stream().anyMatch(l -> l.msg.equals("Signature verification failed")));
        // The pause gives any confirmation sent on another thread time to land before the test
        // asserts that none did.
        Thread.sleep(300);
        assertFalse(me.hasPaid);
        assertTrue(SettingsModule.of(Accounts.store()).purchasesOf(me).isEmpty());
        // The loop drains every activity the screen started. Intents without a component count as
        // null, so only an explicit start of `PremiumPurchased` fails.
        for (Intent started; (started = shadowOf(teaser).getNextStartedActivity()) != null; ) {
            assertFalse(started.toString(), PremiumPurchased.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
        }
    }
}
