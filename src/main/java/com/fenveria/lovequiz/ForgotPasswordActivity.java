/*
 * Password-reset screen whose work lives in ForgotPasswordController, which onCreate creates and
 * initialises after the layout and toolbar are set up. Back and the up arrow share onBackPressed.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.ui.ForgotPasswordController;
import com.fenveria.lovequiz.util.ScreenRouter;

public class ForgotPasswordActivity extends AppCompatActivity {
    private ForgotPasswordController passwordController;

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Unlike the favorites screen, a root-task instance restarts at the splash screen rather
        // than the main screen.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToSplash(this);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        try {
            Toolbar toolbar = findViewById(R.id.forgot_password_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // Created after setContentView and the toolbar setup, so the layout already exists when
        // init runs.
        this.passwordController = new ForgotPasswordController(this);
        this.passwordController.init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The up arrow reuses the back logic, including the root-task restart.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
