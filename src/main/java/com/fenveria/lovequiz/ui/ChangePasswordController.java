/*
 * Handles a change-password screen in two server steps. onTextChanged mirrors the typed text into
 * the password field. A save click then runs submitPassword, which first asks the validate-field
 * endpoint to check the password and sends the change request only on a successful reply. On
 * success it shows a toast, stores the new password in the AuthHelper session and finishes the
 * activity; errors appear on the input layout through runOnUiThread. bindListeners must be called
 * after construction, because the constructor registers neither the click listener nor the text
 * watcher.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.util.CustomToast;

public class ChangePasswordController implements View.OnClickListener, TextWatcher {
	private ApiClient    client = ApiClient.getInstance();
	private AuthHelper   session      = AuthHelper.getInstance();
	private TextInputLayout passwordLayout;
	private EditText     passwordInput;
	private Context      context;
	private Activity     activity;
	private Button       saveButton;
	/**
	 * Kept current by onTextChanged and sent to both endpoints; it stays null until the watcher
	 * has seen any text.
	 */
	private String       password;

	/**
	 * The context is cast to Activity, so only an Activity may be passed.
	 */
	public ChangePasswordController(Context context) {
		this.context = context;
		this.activity = ((Activity) context);
		this.passwordInput = (EditText) activity.findViewById(R.id.change_password_password_input);
		this.passwordLayout = (TextInputLayout) activity.findViewById(R.id.change_password_password_input_layout);
		this.saveButton = (Button) activity.findViewById(R.id.change_password_save_button);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.change_password_save_button) {
			this.submitPassword();
		}
	}

	@Override
	public void onTextChanged(CharSequence sequence, int start, int before, int count) {
		// Copies the whole text on every edit, so the field holds the latest full value rather
		// than the changed span.
		this.password = sequence.toString();
	}

	@Override
	public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable sequence) {

	}

	private void submitPassword() {

		// Checks the widget text, not the password field, so an empty box is rejected even if no
		// text event arrived.
		if (this.passwordInput.getText().toString().length() < 1) {
			this.passwordLayout.setError(context.getResources().getString(R.string.change_password_activity_error_empty_password));
			return;
		}

		// The input is locked while validation is pending and unlocked by whichever of the three
		// validation callbacks fires.
		this.passwordInput.setEnabled(false);

		ApiParams params = new ApiParams();
		params.addParam("field", "password");
		params.addParam("value", password);

		this.client.sendAsync(ApiEndpoint.REGISTRATION_VALIDATE_FIELD, params, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {

				// Only a reply that reports success moves on to the change request; a non-success
				// reply falls through to unlocking the input.
				if (response.isSuccess()) {
					ApiParams params = new ApiParams();
					params.addParam("password", password);

					client.sendAsync(ApiEndpoint.SETTINGS_CHANGE_PASSWORD, params, new ApiClient.ApiCallback() {
						@Override
						public void onSuccess(ApiResponse response) {

							CustomToast.Builder builder = new CustomToast.Builder(context);
							builder.setDuration(1);
							builder.setStyle(1);
							builder.setMessage(context.getResources().getString(R.string.change_password_activity_success));
							builder.build().show();

							// The session copy is updated only after the server accepts the
							// change, just before the screen closes.
							session.storePassword(password);

							activity.finish();
						}

						@Override
						public void onError(Exception ex) {
							// The server message is used only for an ApiException with non-empty
							// text; any other failure or a blank message falls back to the generic
							// error string.
							final String message = ex instanceof ApiException && ex.getMessage() != null && !ex.getMessage().isEmpty()
									? ex.getMessage() : context.getResources().getString(R.string.forgot_password_activity_error_common);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									passwordLayout.setError(message);
								}
							});
						}

						@Override
						public void onTimeout(Exception ex) {
							final String message = context.getResources().getString(R.string.common_app_no_connection);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									passwordLayout.setError(message);
								}
							});
						}
					});
				}

				// Runs right after the change request is dispatched, so the input is enabled again
				// while that request may still be pending.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						passwordInput.setEnabled(true);
					}
				});
			}

			@Override
			public void onError(final Exception ex) {
				if (ex instanceof ApiException) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ApiException exception = (ApiException) ex;
							// PASSWORD_INVALID and PASSWORD_EMPTY show the same invalid-password
							// text, and PASSWORD_SHORT has its own; other error types leave the
							// layout unchanged.
							if (exception.getType() == ApiException.ApiErrorType.PASSWORD_INVALID) {
								passwordLayout.setError(context.getResources().getString(R.string.change_password_activity_password_invalid));
							}
							if (exception.getType() == ApiException.ApiErrorType.PASSWORD_EMPTY) {
								passwordLayout.setError(context.getResources().getString(R.string.change_password_activity_password_invalid));
							}
							if (exception.getType() == ApiException.ApiErrorType.PASSWORD_SHORT) {
								passwordLayout.setError(context.getResources().getString(R.string.change_password_activity_password_to_short));
							}
						}
					});
				}
				// Unlocked for every error, whether or not it is an ApiException.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						passwordInput.setEnabled(true);
					}
				});
			}

			@Override
			public void onTimeout(Exception ex) {
				// A validation timeout only unlocks the input and shows no message.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						passwordInput.setEnabled(true);
					}
				});
			}
		});
	}

	public void bindListeners() {
		this.saveButton.setOnClickListener(this);
		this.passwordInput.addTextChangedListener(this);
	}
}
