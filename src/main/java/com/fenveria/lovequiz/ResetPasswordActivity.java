package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.ResetPasswordController;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * New password for a reset link; the intent carries the "token" and "username" extras, which
 * ResetPasswordController reads.
 */
public class ResetPasswordActivity extends BaseActivity {
    private ResetPasswordController passwordController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        Toolbar toolbar = findViewById(R.id.reset_password_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        passwordController = new ResetPasswordController(this);
        passwordController.bindViews();
    }

    @Override
    public void onBackPressed() {
        // Opened from a link this screen is the task's root, so back leads to the splash screen
        // rather than out of the app.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToSplash(this);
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
