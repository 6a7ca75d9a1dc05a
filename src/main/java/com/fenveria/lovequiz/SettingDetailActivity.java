package com.fenveria.lovequiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.SettingsController;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * One settings page, picked by the SettingsItem in the "data" extra (SettingsController). The
 * pickers its pages open return here: 2453 a notification option, 1281 a place.
 */
public class SettingDetailActivity extends BaseActivity {
    private SettingsController settingsController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged-out users go to the splash screen before any view or controller is created.
        if (ScreenRouter.isLoggedOut()) {
            ScreenRouter.restartToSplash(this);
            return;
        }

        setContentView(R.layout.activity_settings_detail);

        Toolbar toolbar = findViewById(R.id.settings_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        settingsController = new SettingsController(this, getIntent(), getSupportActionBar());
        settingsController.showSettingsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == 2453) {
            settingsController.handleNotificationSetting(data);
        }

        if (requestCode == 1281) {
            settingsController.handleCoreSetting(data);
        }
    }

    @Override
    public void onBackPressed() {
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
