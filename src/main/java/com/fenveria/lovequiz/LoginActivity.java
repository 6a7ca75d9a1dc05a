package com.fenveria.lovequiz;

import android.os.Bundle;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.main.LoginFormController;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * The login screen. All form work happens in LoginFormController; this class only sets the layout
 * and wires the controller.
 */
public class LoginActivity extends BaseActivity {
    private LoginFormController loginController;

    @Override
    public void onBackPressed() {
        // Opened as the task's root (from a link), back leads to the splash screen rather than out
        // of the app.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToSplash(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The controller looks its views up at once, so the layout must be set first.
        this.loginController = new LoginFormController(this);
        this.loginController.attachListeners();
    }
}
