/*
 * Shows the locked layout and delegates to an EmailConfirmation controller: loadIntentData once in
 * onCreate, startTimer after each onResume and stopTimer after each onStop. This pairs the timer
 * with the visible span of the screen.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenveria.lovequiz.ui.EmailConfirmation;

public class EmailLockedActivity extends AppCompatActivity {
    private EmailConfirmation lockedController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_locked);
        this.lockedController = new EmailConfirmation(this);
        this.lockedController.loadIntentData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.lockedController.startTimer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.lockedController.stopTimer();
    }
}
