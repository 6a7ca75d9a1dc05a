package com.fenveria.lovequiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.PremiumController;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * The premium offer: the products from the server with their store prices, and a sheet listing
 * the premium features (opened at once with a true "features" extra). PremiumController does the
 * billing.
 */
public class PremiumTeaserActivity extends BaseActivity {
    private PremiumController premiumController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged-out users go to the splash screen before any view or controller is created.
        if (ScreenRouter.isLoggedOut()) {
            ScreenRouter.restartToSplash(this);
            return;
        }

        setContentView(R.layout.activity_premium_teaser);

        Toolbar toolbar = findViewById(R.id.premium_teaser_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        premiumController = new PremiumController(this, getIntent());
        premiumController.setupBilling();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The store's purchase flow reports back here.
        if (premiumController != null) {
            premiumController.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (premiumController != null) {
            premiumController.refreshBilling();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (premiumController != null && premiumController.isSheetExpanded()) {
            premiumController.setSheetExpanded(false);
            return;
        }

        // When this screen is the task's root (opened from a link), back leads to the main
        // screen rather than out of the app.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToMain(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
