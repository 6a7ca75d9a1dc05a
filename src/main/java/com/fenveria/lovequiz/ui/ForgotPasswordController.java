/*
 * Sends a password-reset request for the email typed on the screen and reports the result. After
 * construction, init must be called: it attaches the button listener and builds the message dialog
 * that showMessage needs. The submit button is disabled while a request runs and re-enabled by
 * each callback. A success shows a dialog whose OK button closes the activity, while timeouts and
 * errors put a message on the input layout. Every UI update made from a callback goes through
 * runOnUiThread.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiClient.ApiCallback;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;

public class ForgotPasswordController implements View.OnClickListener, DialogInterface.OnClickListener {
    private ApiClient apiClient;

    private Context context;
    private Activity activity;

    /**
     * Created by init and null before that, in which case showMessage shows nothing.
     */
    private AlertDialog dialog;
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private Button submitButton;

    public ForgotPasswordController(Context context) {
        this.apiClient = ApiClient.getInstance();

        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException.
        this.activity = (Activity) context;

        this.emailLayout = this.activity.findViewById(R.id.forgot_password_input_layout);
        this.emailInput = this.activity.findViewById(R.id.forgot_password_input);
        this.submitButton = this.activity.findViewById(R.id.forgot_password_button);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.forgot_password_button) {
            this.submitRequest();
        }
    }

    private void submitRequest() {
        // Only a completely empty field is rejected; a field of spaces is sent as it is.
        if (this.emailInput.getText().toString().length() == 0) {
            this.emailLayout.setError(this.context.getResources().getString(R.string.forgot_password_activity_error_username_empty));
            return;
        }

        // Clears an earlier error so the outcome of this request isn't shown next to a stale
        // message.
        this.emailLayout.setError(null);
        this.submitButton.setEnabled(false);

        ApiParams params = new ApiParams();
        params.addParam("email", this.emailInput.getText().toString());

        this.apiClient.sendAsync(ApiEndpoint.FORGOT_PASSWORD, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // A response that reaches onSuccess without the success flag shows nothing, but
                // the button is still re-enabled.
                if (response.isSuccess()) {
                    ForgotPasswordController.this.showMessage(ForgotPasswordController.this.context.getResources().getString(R.string.forgot_password_activity_success_message));
                }
                ForgotPasswordController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ForgotPasswordController.this.submitButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onTimeout(Exception e) {
                ForgotPasswordController.this.showError(ForgotPasswordController.this.context.getResources().getString(R.string.forgot_password_activity_error_common));
                ForgotPasswordController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ForgotPasswordController.this.submitButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                ForgotPasswordController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ForgotPasswordController.this.submitButton.setEnabled(true);
                    }
                });
                // Only an ApiException of type USER_NOT_FOUND gets its own message, and every
                // other error shows the common one.
                if (e instanceof ApiException && ((ApiException) e).getType() == ApiException.ApiErrorType.USER_NOT_FOUND) {
                    ForgotPasswordController.this.showError(ForgotPasswordController.this.context.getResources().getString(R.string.forgot_password_activity_error_user_not_found));
                    return;
                }
                ForgotPasswordController.this.showError(ForgotPasswordController.this.context.getResources().getString(R.string.forgot_password_activity_error_common));
            }
        });
    }

    private void showMessage(final String msg) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ForgotPasswordController.this.dialog != null) {
                    ForgotPasswordController.this.dialog.setMessage(msg);
                    // Avoids calling show again when the dialog is already open, while the message
                    // text is still updated.
                    if (!ForgotPasswordController.this.dialog.isShowing()) ForgotPasswordController.this.dialog.show();
                }
            }
        });
    }

    public void init() {
        this.submitButton.setOnClickListener(this);
        this.createDialog();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog has only a positive button, and confirming the success message also finishes
        // the activity.
        if (which == AlertDialog.BUTTON_POSITIVE) {
            dialog.dismiss();
            this.activity.finish();
        }
    }

    private void createDialog() {
        this.dialog = new AlertDialog.Builder(this.context).setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_okay), this).create();
    }

    private void showError(final String msg) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error appears on the email field's layout, where submitRequest also puts the
                // empty-field error.
                ForgotPasswordController.this.emailLayout.setError(msg);
            }
        });
    }
}
