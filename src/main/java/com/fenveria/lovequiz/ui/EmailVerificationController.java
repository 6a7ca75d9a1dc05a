/*
 * Runs an email-confirmation screen that waits for the server to mark the address verified and
 * lets the user resend to a changed address. setUp must run before any dialog shows: it fills the
 * address from the launching intent, schedules polling on the constructor's timer and builds three
 * dialogs sharing one button listener. VerificationPollTask polls every five seconds and, once the
 * address is verified, opens MainActivity. Each resend starts a 61-second CooldownTask countdown
 * that blocks further resends. Every network state change stops both timers, and a reconnect
 * restarts them.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;

import java.util.Timer;
import java.util.TimerTask;

public class EmailVerificationController implements View.OnClickListener,
											 NetworkMonitor.NetworkStateListener, DialogInterface.OnClickListener {
	private Context             context;
	private Activity            activity;
	private TextView            resendButton;
	private TextView            subTitle;
	private ApiClient           client = ApiClient.getInstance();
	private Timer               verifyTimer;
	/**
	 * Registered as a listener in the constructor; detach removes it again.
	 */
	private NetworkMonitor      monitor = NetworkMonitor.getInstance();
	private Timer               cooldownTimer;
	/**
	 * Seconds left before another resend is allowed; startCooldown sets it, CooldownTask
	 * decrements it on its timer thread, and resendEmail refuses while it is above zero.
	 */
	private int                 cooldownSeconds;
	private AlertDialog         connectionDialog;
	private AlertDialog         confirmDialog;
	private AlertDialog         lockedDialog;
	private LayoutInflater      inflater;
	private View                dialogView;
	private EditText            emailInput;

	public EmailVerificationController(Context context) {
		this.context = context;
		this.activity = (Activity) context;
		this.resendButton = (TextView) this.activity.findViewById(R.id.email_confirmation_change_email);
		this.resendButton.setOnClickListener(this);
		this.subTitle = (TextView) this.activity.findViewById(R.id.email_confirmation_sub_title);
		monitor.addListener(this);
		this.inflater = LayoutInflater.from(this.context);
		// Inflated once with no parent and reused by confirmDialog, so its email field keeps its
		// text between openings.
		this.dialogView = inflater.inflate(R.layout.dialog_verification_change_email, null);
		this.emailInput = (EditText) dialogView.findViewById(R.id.email_confirmation_dialog_email_address);
		// Created unscheduled here; setUp schedules the first poll on it, and startPolling only
		// makes a new timer when this field is null.
		this.verifyTimer = new Timer();
		Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_VERIFICATION);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.email_confirmation_change_email) {
			// confirmDialog is created in setUp, so a click before setUp has run would find it
			// null.
			this.confirmDialog.show();
		}
		if (id == R.id.email_confirmation_user_email) {
			// Forwards to the change button, whose listener is this controller, so the same
			// confirm dialog opens.
			this.resendButton.performClick();
		}
	}

	private void resendEmail() {

		// Ignores the request while a cooldown is counting, for example 30 seconds into the
		// 61-second cooldown.
		if (this.cooldownSeconds > 0) {
			return;
		}

		this.resendButton.setEnabled(false);
		// The cooldown starts before the request is sent, so resends stay blocked whichever
		// callback fires.
		this.startCooldown(false);
		ApiParams params = new ApiParams();
		params.addParam("email", this.emailInput.getText().toString());

		this.client.sendAsync(ApiEndpoint.E_MAIL_VERIFICATION_CHANGE_EMAIL, params, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				// Both checks in startPolling usually find their timers already set here, so this
				// only restarts what a network change stopped.
				startPolling();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!activity.isDestroyed() && !lockedDialog.isShowing()) {
							lockedDialog.show();
						}
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				if (ex instanceof ApiException) {
					ApiException exception = (ApiException) ex;
					if (exception.getType() == ApiException.ApiErrorType.EMAIL_VERIFY_EXCEPTION) {

					}
				}
				// The button is enabled again at once, but cooldownSeconds still makes resendEmail
				// return early until the countdown ends.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resendButton.setEnabled(true);
					}
				});
			}

			@Override
			public void onTimeout(Exception ex) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resendButton.setEnabled(true);
					}
				});
			}
		});
	}

	/**
	 * Starts polling for email verification and cooldown if needed
	 */
	public void startPolling() {
		// Each timer is created only when missing and while the activity is alive, so repeated
		// calls don't stack timers.
		if (this.verifyTimer == null && this.activity != null && !this.activity.isDestroyed()) {
			this.verifyTimer = new Timer();
			this.verifyTimer.scheduleAtFixedRate(new VerificationPollTask(), 5000, 5000);
		}
		if (this.cooldownTimer == null && this.activity != null && !this.activity.isDestroyed()) {
			// Passing true keeps the remaining cooldownSeconds, so a countdown interrupted by a
			// network drop resumes where it stopped; at zero, the first tick just re-enables the
			// button.
			this.startCooldown(true);
		}
	}

	/**
	 * Stops polling for email verification and cooldown if needed
	 */
	public void stopTimers() {
		// Cancelling and nulling both fields lets startPolling recreate them later.
		if (this.verifyTimer != null) {
			this.verifyTimer.cancel();
			this.verifyTimer = null;
		}
		if (this.cooldownTimer != null) {
			this.cooldownTimer.cancel();
			this.cooldownTimer = null;
		}
	}

	/**
	 * Stops the verification timer and removes the network listener
	 */
	public void detach() {
		// Leaves the cooldown timer running; stopTimers is the call that cancels both.
		if (this.verifyTimer != null) {
			this.verifyTimer.cancel();
			this.verifyTimer = null;
		}
		monitor.removeListener(this);
	}

	public void setUp() {
		Intent intent = this.activity.getIntent();
		if (intent != null && intent.hasExtra("email")) {
			final String email = intent.getStringExtra("email");
			this.emailInput.setText(email);
			this.subTitle.setText(String.format(
					this.activity.getResources().getString(R.string.email_confirmation_activity_sub_title),
					email));
		}

		// Skipped when the field is null, for example after stopTimers has run.
		if (this.verifyTimer != null) {
			this.verifyTimer.scheduleAtFixedRate(new VerificationPollTask(), 5000, 5000);
		}

		this.connectionDialog =
				new AlertDialog.Builder(this.context)
						.setTitle(this.context.getResources().getString(R.string.common_dialog_title_error))
						.setMessage(this.context.getResources().getString(R.string.common_app_no_connection))
						.setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_settings), this)
						.setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_exit), this)
						.create();

		this.confirmDialog =
				new AlertDialog.Builder(this.context)
						.setView(this.dialogView).setCancelable(false)
						.setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_okay), this)
						.setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_cancel), this)
						.create();


		this.lockedDialog = new AlertDialog.Builder(this.context)
				.setTitle(this.context.getResources().getString(R.string.email_locked_send_confirmation_title))
				.setMessage(this.context.getResources().getString(R.string.email_locked_send_confirmation_message))
				.setCancelable(true)
				.setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_okay), this)
				.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// All three dialogs share this listener, so the dialog reference decides which branch
		// handles the press.
		if (dialog.equals(this.connectionDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				this.connectionDialog.dismiss();
				try {
					// Opens the system settings so the user can restore connectivity; if no
					// activity handles the intent, the press only dismisses the dialog.
					this.activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
				} catch (ActivityNotFoundException exception) {
					// nothing
				}
			}
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				this.connectionDialog.dismiss();
				this.activity.finish();
			}
		}

		if (dialog.equals(this.confirmDialog)) {
			// An empty address never triggers a resend.
			if (which == DialogInterface.BUTTON_POSITIVE && this.emailInput.getText().length() > 0) {
				this.confirmDialog.dismiss();
				this.resendEmail();
			}
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				this.confirmDialog.dismiss();
			}
		}

		if (dialog.equals(this.lockedDialog)) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				this.lockedDialog.dismiss();
			}
		}
	}

	@Override
	public void onConnectionStateChanged(NetworkMonitor.ConnectionState state) {
		if (state == NetworkMonitor.ConnectionState.DISCONNECTED) {
			this.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Shown only while the activity is alive and the dialog isn't already up.
					if (!activity.isDestroyed() && !connectionDialog.isShowing()) {
						connectionDialog.show();
					}
				}
			});
		}

		// Runs for every state, so any change resets both timers, and only CONNECTED starts them
		// again.
		this.stopTimers();

		if (state == NetworkMonitor.ConnectionState.CONNECTED) {
			this.startPolling();
		}
	}

	/**
	 * Verification timer
	 */
	private class VerificationPollTask extends TimerTask {
		@Override
		public void run() {
			// Skips the request while offline; the timer keeps ticking and tries again next
			// period.
			if (NetworkMonitor.isConnected()) {
				ApiParams params = new ApiParams();

				client.sendAsync(ApiEndpoint.E_MAIL_VERIFICATION_CHECK_VERIFIED, params, new ApiClient.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						JsonNode body = response.getBody();

						if (body.get("verified").asBoolean()) {
							// The field is nulled before cancelling, so a later startPolling
							// creates a fresh timer instead of reusing the cancelled one.
							Timer timer = verifyTimer;
							verifyTimer = null;
							if (timer != null) {
								timer.cancel();
							}
							Tracker.trackEvent(Tracker.TrackingEvent.ONBORADING_EMAIL_VERIFIED);
							Intent intent = new Intent(activity, MainActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(0, R.anim.fade_out);
							activity.finish();
							// finishAffinity closes this activity and the ones below it in the
							// same task, leaving MainActivity for the user.
							activity.finishAffinity();
						}
					}

					@Override
					public void onError(Exception ex) {
					}

					@Override
					public void onTimeout(Exception ex) {
					}
				});
			}
		}
	}

	/**
	 * Resend timer
	 *
	 * @param alreadyCooling if false, the countdown is reset to 61 seconds
	 */
	private void startCooldown(boolean alreadyCooling) {
		// A running cooldown is never restarted; the seconds are reset to 61 only for a fresh
		// resend.
		if (this.cooldownTimer == null) {
			this.cooldownTimer = new Timer();
			if (!alreadyCooling) {
				this.cooldownSeconds = 61;
			}
			// Ticks immediately, then once per second.
			this.cooldownTimer.scheduleAtFixedRate(new CooldownTask(), 0, 1000);
		}
	}

	/**
	 * Resend timer thread
	 */
	private class CooldownTask extends TimerTask {
		@Override
		public void run() {
			// Decrements before displaying, so the first tick shows 60; after 61 ticks the count
			// reaches zero, and the next tick, about 61 seconds in, re-enables the button and
			// cancels the timer.
			if (cooldownSeconds > 0) {
				cooldownSeconds -= 1;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resendButton.setText(String.format("Bitte warte %s Sekunden", cooldownSeconds));
					}
				});
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						resendButton.setEnabled(true);
						resendButton.setText(context.getResources().getString(R.string.email_confirmation_activity_button));
					}
				});
				// Nulling the field lets the next startCooldown create a new timer.
				Timer timer = cooldownTimer;
				cooldownTimer = null;
				if (timer != null) {
					timer.cancel();
				}
			}
		}
	}
}
