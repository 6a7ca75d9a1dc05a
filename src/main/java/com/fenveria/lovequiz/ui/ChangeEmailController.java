/*
 * Drives a change-email form and also a background check of the account's email status. A click on
 * the send button checks the input length and posts the new address with ApiClient.sendAsync, and
 * its callbacks update the layout or status text through runOnUiThread. startPolling runs
 * StatusPollTask on a Timer every five seconds. Each reply adds status labels to the shared
 * statuses list, and polling cancels itself once AccountStatus.CHANGED is in that list;
 * stopPolling can also end it from outside.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.AccountStatus;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ChangeEmailController implements View.OnClickListener {
	private Context                  context;
	private Activity                 activity;
	private ApiClient                client   = ApiClient.getInstance();
	private TextInputEditText        emailInput;
	private TextInputLayout          emailLayout;
	private Button                   sendButton;
	/**
	 * Set only by startPolling and stays null until then, which is why stopPolling checks it.
	 */
	private Timer                    statusTimer;
	private TextView                 statusText;
	/**
	 * Distinct statuses collected across all polls; never cleared, so a status seen once stays
	 * counted for later polls.
	 */
	private ArrayList<AccountStatus> statuses = new ArrayList<>();

	/**
	 * The context must be an Activity, since it is cast to one and used to look up every view; the
	 * send button listener is registered here, so no separate bind call is needed.
	 */
	public ChangeEmailController(Context context) {
		this.context = context;
		activity = ((Activity) context);
		this.sendButton = (Button) activity.findViewById(R.id.activity_change_email_send_button);
		this.emailInput = (TextInputEditText) activity.findViewById(R.id.activity_change_email_input_email);
		this.emailLayout = (TextInputLayout) activity.findViewById(R.id.activity_change_email_layout);
		this.statusText = (TextView) activity.findViewById(R.id.activity_change_email_status_text);
		this.sendButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.activity_change_email_send_button) {
			// Fewer than three characters counts as empty: "a@" (2) shows the empty-email error
			// and sends nothing, while "a@b" (3) is posted.
			if (this.emailInput.getText().length() >= 3) {
				ApiParams params = new ApiParams();
				params.addParam("email", this.emailInput.getText().toString());
				this.client.sendAsync(ApiEndpoint.SETTINGS_CHANGE_E_MAIL, params, new ApiClient.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						ChangeEmailController.this.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Clears any error left from an earlier failed attempt before
								// showing the success text, which embeds the address still in the
								// input.
								emailLayout.setError(null);
								statusText.setText(String.format(context.getResources().getString(R.string.change_email_activity_send_success),
										emailInput.getText().toString()));
								statusText.setVisibility(View.VISIBLE);
							}
						});
					}

					@Override
					public void onError(Exception ex) {
						// Only the three email error types set a message. Other errors leave the
						// form unchanged.
						if (ex instanceof ApiException) {
							ApiException exception = (ApiException) ex;
							if (exception.getType() == ApiException.ApiErrorType.EMAIL_IN_USE) {
								showError(emailLayout, context.getResources().getString(R.string.registration_error_email_in_use));
							}
							if (exception.getType() == ApiException.ApiErrorType.EMAIL_BLOCKED) {
								showError(emailLayout, context.getResources().getString(R.string.registration_error_email_blocked));
							}
							if (exception.getType() == ApiException.ApiErrorType.EMAIL_INVALID) {
								showError(emailLayout, context.getResources().getString(R.string.registration_error_email_invalid));
							}
						}
					}

					// A timeout always shows the no-connection message, unlike onError, which
					// stays silent for non-email errors.
					@Override
					public void onTimeout(Exception ex) {
						showError(emailLayout, context.getResources().getString(R.string.common_app_no_connection));
					}
				});
			} else {
				this.emailLayout.setError(this.context.getResources().getString(R.string.registration_error_empty_email));
			}
		}
	}

	/**
	 * Each run sends one status request and returns; the reply arrives later in the callback, so
	 * runs don't wait for each other.
	 */
	private class StatusPollTask extends TimerTask {
		@Override
		public void run() {
			ApiParams params = new ApiParams();
			client.sendAsync(ApiEndpoint.SETTINGS_GET_E_MAIL_STATUS, params, new ApiClient.ApiCallback() {
				@Override
				public void onSuccess(ApiResponse response) {
					JsonNode body = response.getBody();
					// A body without "status" is skipped, and the next tick tries again.
					if (body.has("status")) {
						JsonNode statusArray = body.get("status");
						for (int i = 0; i < statusArray.size(); i++) {
							// Labels are mapped to enum values and added only if not yet present;
							// replies ["A"] then ["A","B"] leave the list as [A, B].
							AccountStatus status = AccountStatus.findByLabel(statusArray.get(i).asText());
							if (!statuses.contains(status)) {
								statuses.add(status);
							}
						}
						// isAbsent returns false once CHANGED is in the list, so this stops the
						// timer after the first poll that reports it.
						if (!isAbsent(AccountStatus.CHANGED, statuses)) {
							stopPolling();
						}
					}
				}

				// Errors and timeouts are ignored; the fixed-rate timer simply retries five
				// seconds later.
				@Override
				public void onError(Exception ex) {

				}

				@Override
				public void onTimeout(Exception ex) {

				}
			});
		}
	}

	public void startPolling() {
		this.statusTimer = new Timer();
		// The first request fires after 5000 ms, then every 5000 ms until stopPolling cancels the
		// timer.
		this.statusTimer.scheduleAtFixedRate(new StatusPollTask(), 5000, 5000);
	}

	public void stopPolling() {
		if (this.statusTimer != null) {
			this.statusTimer.cancel();
		}
	}

	/**
	 * Posts the error to the UI thread, so it can be called from API callbacks.
	 */
	private void showError(final TextInputLayout layout, final String message) {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				layout.setError(message);
			}
		});
	}

	/**
	 * Linear identity scan: an empty list yields true, and a single match anywhere makes the
	 * result false.
	 */
	private boolean isAbsent(AccountStatus status, ArrayList<AccountStatus> statuses) {
		boolean result = true;

		for (int i = 0; i < statuses.size(); i += 1) {
			if (statuses.get(i) == status) {
				result = false;
			}
		}

		return result;
	}
}
