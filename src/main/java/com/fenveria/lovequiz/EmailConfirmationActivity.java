/*
 * Hands all its work to an EmailVerificationController and maps the lifecycle onto it: setUp once
 * in onCreate, startPolling on every onResume, stopTimers on every onStop and detach in onDestroy.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenveria.lovequiz.ui.EmailVerificationController;

public class EmailConfirmationActivity extends AppCompatActivity {
    private EmailVerificationController confirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_confirmation);
        this.confirmation = new EmailVerificationController(this);
        this.confirmation.setUp();
    }

    @Override
    protected void onDestroy() {
        this.confirmation.detach();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Polling restarts on each return to the foreground, since onStop halts it.
        this.confirmation.startPolling();
        super.onResume();
    }

    @Override
    protected void onStop() {
        this.confirmation.stopTimers();
        super.onStop();
    }
}
