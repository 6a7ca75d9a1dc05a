/*
 * Sends logged-out users to the splash screen; for everyone else it sets up the toolbar and lets a
 * FavoritesController load the first page. Back and the up arrow share one path, which either
 * restarts at the main screen or simply finishes.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.FavoritesController;
import com.fenveria.lovequiz.util.ScreenRouter;

public class FavoritesActivity extends BaseActivity {

    private FavoritesController favoritesController;

    @Override
    public String getScreenName() {
        return "Favorites";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the default back handling, a screen that ScreenRouter reports as the task root
        // restarts the main screen instead of only finishing.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToMain(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView; the early return means neither the layout nor the
        // controller is created for a logged-out user.
        if (ScreenRouter.isLoggedOut()) {
            ScreenRouter.restartToSplash(this);
            return;
        }

        setContentView(R.layout.activity_favorites);

        // A null action bar throws inside the try and is only printed, leaving the screen without
        // the up arrow.
        try {
            Toolbar toolbar = findViewById(R.id.favorites_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        this.favoritesController = new FavoritesController(this);
        this.favoritesController.loadFirstPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Routed through onBackPressed so the up arrow follows the same root-task rule as
                // the back key.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
