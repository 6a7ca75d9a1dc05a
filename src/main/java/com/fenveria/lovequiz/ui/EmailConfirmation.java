/*
 * Runs the email-verification lock screen: it shows the address and greeting from the launching
 * intent, lets the user resend the verification mail or edit the address in a dialog, and polls
 * the server until the account is unlocked. loadIntentData must run after the constructor and
 * before any click or network event, because it builds the three dialogs those handlers show. A
 * successful resend and each CONNECTED event start a five-second polling timer, and DISCONNECTED
 * stops it and shows a no-connection dialog. When a poll reports the account unlocked, the main
 * screen opens and this activity finishes.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiClient.ApiCallback;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is the click listener for the screen's views, the listener for network changes and
 * the listener for the buttons of all three dialogs, and it tells them apart by view id or by
 * dialog instance.
 */
public class EmailConfirmation implements View.OnClickListener, NetworkMonitor.NetworkStateListener, DialogInterface.OnClickListener {
    private ApiClient apiClient;
    private NetworkMonitor connectionHelper;

    private Context context;
    private Activity activity;

    /**
     * Null while polling is stopped; startTimer and stopTimer rely on that null check, so at most
     * one polling timer exists.
     */
    private Timer timer;
    private TextView userEmailView;
    private TextView userNameView;
    private Button sendAgainButton;
    private ImageView changeEmailView;
    private LayoutInflater inflater;
    private AlertDialog changeEmailDialog;
    private AlertDialog noConnectionDialog;
    private AlertDialog confirmationSentDialog;
    /**
     * Inflated once in the constructor and reused as the content of changeEmailDialog, so
     * emailInput keeps its text between openings.
     */
    private View dialogView;
    private EditText emailInput;

    public EmailConfirmation(Context context) {
        this.apiClient = ApiClient.getInstance();
        this.connectionHelper = NetworkMonitor.getInstance();

        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;

        this.sendAgainButton = (Button)this.activity.findViewById(R.id.email_confirmation_send_again);
        this.sendAgainButton.setOnClickListener(this);

        this.changeEmailView = (ImageView)this.activity.findViewById(R.id.email_confirmation_change_email);
        this.changeEmailView.setOnClickListener(this);

        this.userEmailView = (TextView)this.activity.findViewById(R.id.email_confirmation_user_email);
        this.userNameView = (TextView)this.activity.findViewById(R.id.email_locked_user_name);
        // A tap on the shown address acts like a tap on the change-email icon (see onClick).
        this.userEmailView.setOnClickListener(this);

        // onConnectionStateChanged uses noConnectionDialog, so loadIntentData should run before
        // the first state change is reported.
        this.connectionHelper.addListener(this);

        this.inflater = LayoutInflater.from(this.context);
        // Inflated without a parent because the dialog takes it through setView.
        this.dialogView = this.inflater.inflate(R.layout.dialog_verification_change_email, null);
        this.emailInput = (EditText) this.dialogView.findViewById(R.id.email_confirmation_dialog_email_address);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.email_confirmation_send_again) {
            // An address of fewer than 3 characters, or the placeholder text that loadIntentData
            // sets when no email extra exists, counts as no address, and the change-email dialog
            // opens instead of sending. For example, "a@" (2 characters) opens the dialog.
            if (this.userEmailView.getText().length() < 3 || "Nicht angegeben".contentEquals(this.userEmailView.getText())) {
                this.changeEmailDialog.show();
                return;
            }

            this.sendVerificationEmail();
        }
        if (id == R.id.email_confirmation_change_email) {
            this.changeEmailDialog.show();
        }
        if (id == R.id.email_confirmation_user_email) {
            this.changeEmailView.performClick();
        }
    }

    private void sendVerificationEmail() {
        // Stays disabled until one of the three callbacks below re-enables it on the UI thread,
        // which blocks duplicate sends while a request is pending.
        this.sendAgainButton.setEnabled(false);
        ApiParams params = new ApiParams();
        // Sends whatever address the view currently shows, which may be one edited through
        // changeEmailDialog rather than the intent's original.
        params.addParam("email", this.userEmailView.getText().toString());

        this.apiClient.sendAsync(ApiEndpoint.E_MAIL_VERIFICATION_CHANGE_EMAIL, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Polling starts only after the server accepted a send, and startTimer ignores the
                // call if a timer already runs.
                startTimer();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendAgainButton.setEnabled(true);
                        // Skipped when the activity is destroyed or the dialog is already open, so
                        // repeated sends don't stack dialogs or show one on a dead window.
                        if (!activity.isDestroyed() && !confirmationSentDialog.isShowing()) {
                            confirmationSentDialog.show();
                        }
                    }
                });
            }

            @Override
            public void onTimeout(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendAgainButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendAgainButton.setEnabled(true);
                    }
                });
            }
        });
    }

    public void startTimer() {
        if (this.timer == null) {
            this.timer = new Timer();
            // The first check runs after 5000 ms and then every 5000 ms on the Timer's own thread,
            // with one CheckVerificationTask instance per timer.
            this.timer.scheduleAtFixedRate(new CheckVerificationTask(), 5000, 5000);
        }
    }

    public void stopTimer() {
        if (this.timer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and the next
            // startTimer creates a fresh one.
            this.timer.cancel();
            this.timer = null;
        }
    }

    public void loadIntentData() {
        Intent data = this.activity.getIntent();
        if (data != null) {
            // With no intent at all, only the email placeholder is set and the greeting keeps its
            // layout text.
            if (data.hasExtra("email")) {
                String email = data.getStringExtra("email");
                this.userEmailView.setText(email);
                // Pre-fills the change-email field so the dialog opens with the current address.
                this.emailInput.setText(email);
            } else {
                this.userEmailView.setText("Nicht angegeben");
            }
            if (data.hasExtra("username")) {
                String username = data.getStringExtra("username");
                this.userNameView.setText(String.format("Hallo %s", username));
            } else {
                this.userNameView.setText("Hallo");
            }
        } else {
            this.userEmailView.setText("Nicht angegeben");
        }

        this.noConnectionDialog = new AlertDialog.Builder(context)
                .setTitle(this.context.getResources().getString(R.string.common_dialog_title_error))
                .setMessage(this.context.getResources().getString(R.string.common_app_no_connection))
                .setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_settings), this)
                .setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_cancel), this)
                .create();
        this.changeEmailDialog = new AlertDialog.Builder(this.context)
                .setView(this.dialogView)
                .setCancelable(false)
                .setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_okay), this)
                .setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_cancel), this)
                .create();
        this.confirmationSentDialog = new AlertDialog.Builder(this.context)
                .setTitle(this.context.getResources().getString(R.string.email_locked_send_confirmation_title))
                .setMessage(this.context.getResources().getString(R.string.email_locked_send_confirmation_message))
                .setCancelable(true)
                .setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_okay), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // One handler serves all three dialogs and dispatches on which dialog instance was
        // clicked.
        if (dialog.equals(noConnectionDialog)) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                // Opens the system settings so the user can restore the connection.
                this.activity.startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
            }
            if (which == AlertDialog.BUTTON_NEGATIVE) {
                this.noConnectionDialog.dismiss();
                // Cancelling while offline closes the lock screen entirely.
                this.activity.finish();
            }
        }
        if (dialog.equals(this.changeEmailDialog)) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                // An empty field leaves the shown address unchanged. A new address is sent only
                // when the user next taps send again, since sendVerificationEmail reads it from
                // userEmailView.
                if (this.emailInput.getText().length() > 0) {
                    this.userEmailView.setText(this.emailInput.getText().toString());
                    this.changeEmailDialog.dismiss();
                }
            }
            if (which == AlertDialog.BUTTON_NEGATIVE) {
                this.changeEmailDialog.dismiss();
            }
        }
        if (dialog.equals(this.confirmationSentDialog)) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                this.confirmationSentDialog.dismiss();
            }
        }
    }

    @Override
    public void onConnectionStateChanged(NetworkMonitor.ConnectionState state) {
        if (state == NetworkMonitor.ConnectionState.DISCONNECTED) {
            // Guarded like the confirmation dialog, so repeated DISCONNECTED events don't reopen
            // it or show it on a destroyed activity.
            if (!this.activity.isDestroyed() && !this.noConnectionDialog.isShowing()) {
                this.noConnectionDialog.show();
            }
            // Polling pauses while offline and resumes through startTimer on the next CONNECTED
            // event.
            this.stopTimer();
        }
        if (state == NetworkMonitor.ConnectionState.CONNECTED) {
            this.startTimer();
        }
    }

    // Polls the server and opens the main screen once the account is no longer locked
    private class CheckVerificationTask extends TimerTask {
        @Override
        public void run() {
            // Ticks while offline send nothing, and the timer keeps running until stopTimer is
            // called.
            if (NetworkMonitor.isConnected()) {
                ApiParams params = new ApiParams();

                EmailConfirmation.this.apiClient.sendAsync(ApiEndpoint.E_MAIL_VERIFICATION_CHECK_VERIFIED, params, new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // Only a "locked" value of false moves on; any other result leaves the
                        // timer polling.
                        if (!response.getBody().get("locked").asBoolean()) {
                            // Stopped first so that no further tick runs once the activity is
                            // finishing.
                            EmailConfirmation.this.stopTimer();

                            Intent mainActivity = new Intent(EmailConfirmation.this.activity, MainActivity.class);
                            EmailConfirmation.this.activity.startActivity(mainActivity);
                            EmailConfirmation.this.activity.overridePendingTransition(0, R.anim.fade_out);
                            EmailConfirmation.this.activity.finish();
                            // finishAffinity also finishes the activities below this one in the
                            // task that share its affinity.
                            EmailConfirmation.this.activity.finishAffinity();
                        }
                    }

                    // Failed polls are ignored, and the next tick simply tries again.
                    @Override
                    public void onTimeout(Exception e) {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            }
        }
    }
}
