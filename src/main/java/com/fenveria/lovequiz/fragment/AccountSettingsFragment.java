/*
 * Shows the signed-in user's customer number, email and city, and sends taps on those rows to
 * screens for confirming or changing the email, changing the password, picking a location, or
 * deleting the account. onCreateView inflates both the screen and the delete-account dialog view
 * and routes every clickable view to the single onClick. onActivityCreated then fills the texts
 * from the global profile and builds the AlertDialog around the already-inflated dialog view, so
 * onCreateView must have run first. Deleting sends the typed password asynchronously. A successful
 * response clears the session and restarts the app at the splash screen; a timeout or error turns
 * the confirm button back on.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.ChangeEmailActivity;
import com.fenveria.lovequiz.ChangePasswordActivity;
import com.fenveria.lovequiz.EmailConfirmationActivity;
import com.fenveria.lovequiz.LocationPicker;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.UserItem;

import java.util.Locale;

public class AccountSettingsFragment extends Fragment
	implements View.OnClickListener
{

	/**
	 * Host set in onAttach and read later from click handlers and API callbacks, so those assume
	 * the fragment is attached.
	 */
	private Context       context;
	private Activity      activity;
	private TextView      customerNumberView;
	private TextView      emailView;
	private TextView      placeView;
	private View          emailContainer;
	private View          passwordContainer;
	private View          placeContainer;
	/**
	 * Shown only while the email is unverified; its visibility is set in onActivityCreated.
	 */
	private View          emailVerifyIcon;
	private Button        deleteAccountButton;
	private ApiClient     api = ApiClient.getInstance();
	/**
	 * Dialog content inflated in onCreateView without a parent; buildDialog later hands it to the
	 * AlertDialog.
	 */
	private View          dialogView;
	/**
	 * Null until onActivityCreated calls buildDialog; the delete, dismiss and success paths all
	 * use it.
	 */
	private AlertDialog   deleteDialog;
	private TextInputEditText passwordInput;
	/**
	 * TextInputLayout around the password field; its error line carries both the too-short and the
	 * wrong-password messages.
	 */
	private TextInputLayout   passwordError;
	private Button            dismissButton;
	private Button            performButton;

	public AccountSettingsFragment() {
		AuthHelper.getInstance();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		UserItem userProfile = LoveQuiz.getUserProfile();

		if ( userProfile != null ) {

			// Prints the customer id as a plain decimal with the default locale; %d needs an
			// integral value, otherwise String.format throws IllegalFormatConversionException.
			this.customerNumberView.setText(String.format(Locale.getDefault(), "%d", userProfile.getCustomerId()));
			this.emailView.setText(userProfile.getEmail());
			this.placeView.setText(userProfile.getCity());

			// Hidden once the email is verified and visible otherwise, matching the onClick rule
			// that an unverified email leads to the confirmation screen.
			emailVerifyIcon.setVisibility( (userProfile.isEmailVerified() ? View.GONE : View.VISIBLE) );
		}


		// Must run after onCreateView has inflated dialogView and after onAttach has set context,
		// since the builder uses both.
		buildDialog();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The cast throws ClassCastException if the host context is not an Activity.
		this.activity = (Activity) context;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context  = activity;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {

		// One listener serves the screen rows and the dialog buttons; the ids are distinct, so at
		// most one of the following if blocks matches.
		int viewId = v.getId();

		if ( viewId == R.id.settings_detail_account_email_container ) {

			// an unverified email leads to the confirmation screen,
			// otherwise the email can be changed

			final UserItem userProfile = LoveQuiz.getUserProfile();

			// A null profile falls through to the change-email branch.
			if ( userProfile != null && !userProfile.isEmailVerified() ) {
				final Intent resendMail = new Intent(context, EmailConfirmationActivity.class);
				// The confirmation screen receives the address under the "email" extra key.
				resendMail.putExtra("email", userProfile.getEmail());
				activity.startActivity(resendMail);
			}
			else {
				final Intent changeEmail = new Intent(context, ChangeEmailActivity.class);
				activity.startActivity(changeEmail);
			}
		}

		if ( viewId == R.id.settings_detail_account_password_container ) {
			final Intent changePassword = new Intent(context, ChangePasswordActivity.class);
			activity.startActivity(changePassword);
		}

		if ( viewId == R.id.settings_detail_account_place_container ) {
			final Intent locationPicker = new Intent(context, LocationPicker.class);
			// Started through the activity, so the result goes to the host activity's
			// onActivityResult, not to this fragment.
			activity.startActivityForResult(locationPicker, 1281);
		}

		if ( viewId == R.id.settings_detail_account_delete_account ) {
			// The dialog is built non-cancelable, so back presses and outside taps don't close it;
			// only the dismiss button or a successful delete does.
			deleteDialog.show();
		}

		if ( viewId == R.id.dialog_delete_account_dismiss ) {
			// Clears the typed password and any error, so reopening the dialog starts empty.
			passwordInput.setText(null);
			passwordError.setError(null);
			deleteDialog.dismiss();
		}

		if ( viewId == R.id.dialog_delete_account_perform ) {

			// Input of fewer than three characters is rejected locally without a request; for
			// example "ab" shows the empty-password message.
			if ( passwordInput.getText().length() < 3 ) {
				passwordError.setError(this.context.getResources().getString(R.string.settings_screen_account_delete_account_empty_password));
			}
			else {

				// Disabling the button blocks a second delete request while one is pending. A
				// timeout or any error turns it back on.
				performButton.setEnabled(false);
				// Gray marks the disabled state; timeout and error handlers restore colorError.
				performButton.setTextColor(context.getResources().getColor(R.color.medium_gray));

				final ApiParams params = new ApiParams();
				// The password is sent as the "password" parameter of the delete request.
				params.addParam("password", passwordInput.getText().toString());

				// query api

				api.sendAsync(ApiEndpoint.DELETE_ACCOUNT, params, new ApiClient.ApiCallback() {
					@Override
					public void onSuccess(ApiResponse response) {
						// Only a response flagged as success logs out; another response leaves the
						// dialog and button as they are.
						if (response.isSuccess()) {

							// View changes from the API callback are posted with runOnUiThread
							// because views may only be touched on the UI thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {

									deleteDialog.dismiss();

									// The session is cleared before the splash screen starts, so
									// the splash screen finds no signed-in user.
									LoveQuiz.getInstance().clearSession();

									Intent splashView = new Intent(activity, SplashView.class);
									startActivity(splashView);

									activity.finish();
									// finishAffinity also closes the activities below this one in
									// the task that share its affinity, so Back cannot return to
									// the settings.
									activity.finishAffinity();
									// No enter animation; the leaving screen fades out.
									activity.overridePendingTransition(0, R.anim.fade_out);
								}
							});
						}
					}

					@Override
					public void onTimeout(Exception e) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								performButton.setEnabled(true);
								performButton.setTextColor(context.getResources().getColor(R.color.colorError));
							}
						});
					}

					@Override
					public void onError(Exception e) {

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								performButton.setEnabled(true);
								performButton.setTextColor(context.getResources().getColor(R.color.colorError));
							}
						});

						// Errors that are not ApiException only re-enable the button.
						if ( e instanceof ApiException ) {

							final ApiException.ApiErrorType errorType = ((ApiException) e).getType();

							// Only DELETE_PASSWORD_INVALID shows a message. Every error
							// re-enables the button.
							if ( errorType == ApiException.ApiErrorType.DELETE_PASSWORD_INVALID ) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {

										// The wrong-password message goes in the same error slot
										// as the too-short message.
										passwordError.setError(
										context.getResources().getString(R.string.settings_screen_account_delete_account_password_wrong));

										performButton.setEnabled(true);
										performButton.setTextColor(context.getResources().getColor(R.color.colorError));
									}
								});
							}
						}
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		final View view = inflater.inflate(R.layout.fragment_settings_detail_account, container, false);
		this.customerNumberView = view.findViewById(R.id.settings_detail_account_customer_number);
		this.emailView          = view.findViewById(R.id.settings_detail_account_email);
		this.placeView          = view.findViewById(R.id.settings_detail_account_place);
		this.emailVerifyIcon    = view.findViewById(R.id.settings_detail_account_email_verify_icon);

		this.emailContainer = view.findViewById(R.id.settings_detail_account_email_container);
		this.emailContainer.setOnClickListener(this);

		this.passwordContainer = view.findViewById(R.id.settings_detail_account_password_container);
		this.passwordContainer.setOnClickListener(this);

		this.placeContainer = view.findViewById(R.id.settings_detail_account_place_container);
		this.placeContainer.setOnClickListener(this);

		this.deleteAccountButton = view.findViewById(R.id.settings_detail_account_delete_account);
		this.deleteAccountButton.setOnClickListener(this);

		// Inflated with a null root because the dialog, not a layout, will host it.
		this.dialogView = inflater.inflate(R.layout.dialog_delete_account, null);

		final TextView dialogText = dialogView.findViewById(R.id.dialog_delete_account_text);

		// set user name to confirmation dialog

		final UserItem userProfile = LoveQuiz.getUserProfile();
		if ( userProfile != null ) {
			// The format resource gets the user name as its single argument; with a null profile
			// the layout's default text stays. context is already set here because onAttach runs
			// before onCreateView.
			dialogText.setText(String.format(Locale.getDefault(),
			                                 context.getResources().getString(R.string.settings_screen_account_delete_account_dialog_description),
			                                 userProfile.getUserName()));
		}


		this.passwordInput = dialogView.findViewById(R.id.dialog_delete_account_password_input);
		this.passwordError = dialogView.findViewById(R.id.dialog_delete_account_password_error);
		this.dismissButton = dialogView.findViewById(R.id.dialog_delete_account_dismiss);
		this.performButton = dialogView.findViewById(R.id.dialog_delete_account_perform);

		this.dismissButton.setOnClickListener(this);
		this.performButton.setOnClickListener(this);

		return view;
	}

	public static AccountSettingsFragment newInstance() {
		return new AccountSettingsFragment();
	}

	/**
	 * Safe to call from a background thread because the text update is posted to the UI thread; it
	 * needs an attached activity and a created view.
	 */
	public void setPlace(final String place) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				placeView.setText(place);
			}
		});
	}

	/**
	 * The dialog title is a fixed literal rather than a string resource.
	 */
	private void buildDialog() {
		deleteDialog = new AlertDialog.Builder(context)
		.setView(dialogView)
		.setTitle("Account löschen?")
		.setCancelable(false)
		.create();
	}
}
