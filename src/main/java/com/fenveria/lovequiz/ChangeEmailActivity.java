/*
 * Shows the change-email form under a toolbar whose Up arrow acts like Back, and hands the form to
 * ChangeEmailController, which is created once the layout is set. The controller's polling is
 * stopped when the activity is destroyed.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.ChangeEmailController;

/**
 * Form for a new email address, driven by ChangeEmailController.
 */
public class ChangeEmailActivity extends BaseActivity {
    private ChangeEmailController emailController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        Toolbar toolbar = findViewById(R.id.change_email_toolbar);
        // setSupportActionBar must run first, or the getSupportActionBar calls below return null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The controller looks up its views and attaches its listener in the constructor.
        emailController = new ChangeEmailController(this);
    }

    @Override
    protected void onDestroy() {
        if (emailController != null) {
            // emailController is null only if onCreate never reached the assignment.
            emailController.stopPolling();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's Up arrow. Routing it to onBackPressed returns to the
        // previous screen, and true marks the item as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
