/*
 * Shows the change-password form under a toolbar whose Up arrow acts like Back, and hands the form
 * to ChangePasswordController.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.ChangePasswordController;

/**
 * Form for a new password, driven by ChangePasswordController.
 */
public class ChangePasswordActivity extends BaseActivity {
    private ChangePasswordController passwordController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Toolbar toolbar = findViewById(R.id.change_password_toolbar);
        // This must precede getSupportActionBar, which returns null until a toolbar is set.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        passwordController = new ChangePasswordController(this);
        // Constructing the controller does not attach its listeners; bindListeners must be called
        // after the constructor.
        passwordController.bindListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back to the previous screen rather than to a parent activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
