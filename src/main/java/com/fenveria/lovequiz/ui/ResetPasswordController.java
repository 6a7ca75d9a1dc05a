/*
 * Handles the password reset screen in two API steps. The typed password is first checked through
 * the registration field validation endpoint. Only if that response succeeds is the reset request
 * sent, with the password, the reset token and the username taken from the launching intent. A
 * successful reset opens the login screen and closes this task's activities. The input and save
 * button are disabled while requests run and re-enabled on every unsuccessful path, with server
 * error types mapped to messages on the input layout. bindViews must run before a click can reach
 * submitPassword, because the views are only looked up there.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.LoginActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;

public class ResetPasswordController implements View.OnClickListener {

    private Context context;
    private Activity activity;
    private TextInputLayout passwordLayout;
    private TextInputEditText passwordInput;
    private Button saveButton;

    private ApiClient api;

    /**
     * Last submitted password, which the nested reset callback reads.
     */
    private String password;

    /**
     * Both come from the intent extras and stay null when either extra is missing.
     */
    private String username;
    private String token;

    public ResetPasswordController(Context context)
    {
        this.api = ApiClient.getInstance();
        this.context = context;
        this.activity = (Activity) context;
        Intent intent = this.activity.getIntent();

        // Both extras are required. If either is absent the constructor stops here, and token and
        // username remain null.
        if(intent == null || !intent.hasExtra("token") || !intent.hasExtra("username")) {
            return;
        }

        this.token = intent.getStringExtra("token");
        this.username = intent.getStringExtra("username");
    }

    @Override
    public void onClick(View view)
    {
        // Only the save button is registered with this listener, in bindViews.
        if(view.getId() == R.id.reset_password_save_button)
        {
            submitPassword();
        }
    }

    private void submitPassword()
    {
        String password = this.passwordInput.getText().toString();

        // Empty input is rejected locally and no request is sent.
        if(password.length() < 1)
        {
            this.passwordLayout.setError(this.context.getResources().getString(R.string.reset_password_activity_error_empty_password));
            return;
        }

        this.password = password;

        // Disabled to block a second submit while the requests run.
        this.passwordInput.setEnabled(false);
        this.saveButton.setEnabled(false);

        ApiParams params = new ApiParams();
        // Validation uses the registration rules for the password field, with the username passed
        // as the additional value.
        params.addParam("field", "password");
        params.addParam("value", this.password);

        if(password.length() > 0)
        {
            params.addParam("additional_value", this.username);
        }

        this.api.sendAsync(ApiEndpoint.REGISTRATION_VALIDATE_FIELD, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                // The reset request is chained inside a successful validation, so it is never sent
                // for a password the validation rejected.
                if(response.isSuccess())
                {
                    // do reset here
                    ApiParams params = new ApiParams();
                    params.addParam("newPassword", ResetPasswordController.this.password);
                    params.addParam("resetkey", ResetPasswordController.this.token);
                    params.addParam("username", ResetPasswordController.this.username);

                    ResetPasswordController.this.api.sendAsync(ApiEndpoint.RESET_PASSWORD, params, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            Intent intent = new Intent(ResetPasswordController.this.activity, LoginActivity.class);
                            ResetPasswordController.this.activity.startActivity(intent);
                            // finishAffinity closes this activity and those below it in the same
                            // task, so going back does not return to the reset screen.
                            ResetPasswordController.this.activity.finishAffinity();
                            ResetPasswordController.this.activity.finish();
                        }

                        @Override
                        public void onTimeout(Exception exception) {
                            // A timed-out reset re-enables the form so the user can retry.
                            ResetPasswordController.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ResetPasswordController.this.passwordInput.setEnabled(true);
                                    ResetPasswordController.this.saveButton.setEnabled(true);
                                }
                            });
                        }

                        @Override
                        public void onError(final Exception exception) {
                            // Errors that are not ApiException show no message.
                            if(exception instanceof ApiException) {
                                ResetPasswordController.this.activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ResetPasswordController.this.saveButton.setEnabled(true);

                                        // Only an invalid reset key shows a message; the runnable
                                        // posted after this one re-enables the form either way.
                                        if(((ApiException) exception).getType() == ApiException.ApiErrorType.RESET_KEY_INVALID)
                                        {
                                            ResetPasswordController.this.passwordLayout.setError(ResetPasswordController.this.context.getResources().getString(R.string.reset_password_activity_error_reset_key_invalid));
                                        }
                                    }
                                });
                            }
                            ResetPasswordController.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ResetPasswordController.this.passwordInput.setEnabled(true);
                                    ResetPasswordController.this.saveButton.setEnabled(true);
                                }
                            });
                        }
                    } );
                }
                else
                {
                    // Runs for an unsuccessful validation response; after a successful one the
                    // reset request above re-enables the form when it does not succeed.
                    ResetPasswordController.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ResetPasswordController.this.passwordInput.setEnabled(true);
                            ResetPasswordController.this.saveButton.setEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onTimeout(Exception exception) {
                // A timed-out validation re-enables the form without showing a message.
                ResetPasswordController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ResetPasswordController.this.passwordInput.setEnabled(true);
                        ResetPasswordController.this.saveButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onError(final Exception exception) {
                // Each password error type sets its own message, and other types leave the layout
                // unchanged. Both runnables go to the UI thread in order, so the form is
                // re-enabled after the message is set.
                if (exception instanceof ApiException) {
                    ResetPasswordController.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApiException ex = (ApiException) exception;
                            if (ex.getType() == ApiException.ApiErrorType.PASSWORD_INVALID) {
                                ResetPasswordController.this.passwordLayout.setError(ResetPasswordController.this.context.getResources().getString(R.string.reset_password_activity_password_invalid));
                            }

                            if (ex.getType() == ApiException.ApiErrorType.PASSWORD_EMPTY) {
                                ResetPasswordController.this.passwordLayout.setError(ResetPasswordController.this.context.getResources().getString(R.string.reset_password_activity_error_empty_password));
                            }

                            if (ex.getType() == ApiException.ApiErrorType.PASSWORD_SHORT) {
                                ResetPasswordController.this.passwordLayout.setError(ResetPasswordController.this.context.getResources().getString(R.string.reset_password_activity_password_to_short));
                            }
                        }
                    });
                }
                ResetPasswordController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ResetPasswordController.this.passwordInput.setEnabled(true);
                        ResetPasswordController.this.saveButton.setEnabled(true);
                    }
                });
            }
        } );
    }


    /**
     * Looks up the views on the activity, so it must run after the activity's layout is set.
     */
    public void bindViews()
    {
        this.passwordLayout = this.activity.findViewById(R.id.reset_password_password_input_layout);
        this.passwordInput = this.activity.findViewById(R.id.reset_password_password_input);
        this.saveButton = this.activity.findViewById(R.id.reset_password_save_button);
        this.saveButton.setOnClickListener(this);
    }


}
