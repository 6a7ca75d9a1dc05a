/*
 * Drives a login screen: the constructor binds the form views from the hosting Activity,
 * attachListeners wires the login button and restores a saved username, and attemptLogin validates
 * input, locks the form and hands the credentials to AuthHelper. The callback then either replaces
 * the whole task with MainActivity or EmailLockedActivity, or maps an ApiException type to a field
 * error and unlocks the form. The submitting flag and the disabled login button together keep one
 * request in flight at a time. The constructor must run before attachListeners, and the login
 * button reacts to clicks only after attachListeners has run.
 */
package com.fenveria.lovequiz.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.EmailLockedActivity;
import com.fenveria.lovequiz.ForgotPasswordActivity;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.util.DelayedProgress;

public class LoginFormController implements View.OnClickListener, View.OnKeyListener {

    private TextInputEditText usernameInput;
    private TextInputEditText passwordInput;
    private Button loginButton;
    private AuthHelper loginManager = AuthHelper.getInstance();
    private Activity activity;
    private Context context;
    private ProgressBar progressBar;
    /**
     * True from the moment a request is sent until its callback decides the form stays; it is not
     * reset on the paths that leave the screen.
     */
    private boolean submitting;
    private DelayedProgress loadingIndicator;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    private TextView forgotPasswordView;

    public LoginFormController(Context context) {

        // The context must be an Activity, since views are looked up and activities started
        // through it; any other Context fails this cast.
        activity = (Activity) context;
        this.context = context;

        usernameInput = activity.findViewById(R.id.login_username_input);
        passwordInput = activity.findViewById(R.id.login_password_input);
        loginButton = activity.findViewById(R.id.login_view_button_login);
        progressBar = activity.findViewById(R.id.login_view_progress);
        usernameLayout = activity.findViewById(R.id.login_username_input_layout);
        passwordLayout = activity.findViewById(R.id.login_password_input_layout);

        // Enter on the password field submits through onKey; the login button itself is wired
        // later, in attachListeners.
        passwordInput.setOnKeyListener(this);

        forgotPasswordView = activity.findViewById(R.id.login_view_button_forgot_password);
        forgotPasswordView.setOnClickListener(this);

        // The progress bar is driven only through this wrapper, shown just before the request goes
        // out and hidden again in the callbacks.
        loadingIndicator = new DelayedProgress(this.context, progressBar);
    }

    @Override
    public void onClick(View v) {

        // Two separate ifs rather than else-if; the ids differ, so at most one branch runs. Clicks
        // on the username and password inputs are also routed here by attachListeners, but they
        // match neither id and do nothing.
        int id = v.getId();

        if (id == R.id.login_view_button_login) {
            attemptLogin();
        }

        if (id == R.id.login_view_button_forgot_password) {

            Intent i = new Intent(activity, ForgotPasswordActivity.class);
            activity.startActivity(i);
        }

    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {

        // Only the key-down half of an Enter press starts a login, so one press yields one
        // attempt. Returning true consumes it so the field gets no default Enter handling, while
        // all other keys fall through with false.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            attemptLogin();
            return true;
        }

        return false;
    }

    private void attemptLogin() {

        // Blocks a second request while one is in flight. It is cleared when a login does not
        // navigate away.
        if (submitting) return;

        // Both fields are checked before returning so both errors can show at once. For example,
        // username "anna" with an empty password clears the username error, sets the password
        // error and stops at the combined check below. Only an empty string fails; a single space
        // counts as filled.
        if (usernameInput.getText().toString().length() == 0) {
            usernameLayout.setError(context.getResources().getString(R.string.login_error_username_empty));
        } else {
            // Disabling the error as well as nulling it removes the space the layout reserved for
            // the message.
            usernameLayout.setErrorEnabled(false);
            usernameLayout.setError(null);
        }

        if (passwordInput.getText().toString().length() == 0) {
            passwordLayout.setError(context.getResources().getString(R.string.login_error_password_empty));
        } else {
            passwordLayout.setErrorEnabled(false);
            passwordLayout.setError(null);
        }

        // The same emptiness tests are repeated so that no request goes out unless both fields
        // passed.
        if (passwordInput.getText().toString().length() == 0 || usernameInput.getText().toString().length() == 0) {
            return;
        }

        // Set before any UI changes so a second Enter or click arriving now is dropped by the
        // guard at the top.
        submitting = true;

        passwordLayout.setError(null);
        usernameInput.setError(null);

        loadingIndicator.show();

        // The disabled button stops clicks, but the Enter key path does not check the button, so
        // the flag above is what blocks it.
        loginButton.setEnabled(false);

        // hiding keyboard
        View v = activity.getCurrentFocus();
        // The keyboard is hidden through the window token of whichever view holds focus; with no
        // focused view or no input service this step is skipped.
        if (v != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (input != null) {
                input.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        // The text is read again here rather than reused from validation; the callback below is
        // the only place the form is unlocked.
        loginManager.loginWithCredentials(usernameInput.getText().toString(), passwordInput.getText().toString(),
                                          new AuthHelper.LoginCallback() {

                                              @Override
                                              public void onSuccess(UserItem user) {

                                                  loadingIndicator.hide();

                                                  // A valid user goes to MainActivity; finish plus
                                                  // finishAffinity clears this task so Back cannot
                                                  // return to the login form. fade_out_delay replaces
                                                  // the default exit transition, and submitting stays
                                                  // true because the screen is going away.
                                                  if (user.isValid()) {
                                                      Intent intent = new Intent(context, MainActivity.class);
                                                      activity.startActivity(intent);
                                                      activity.overridePendingTransition(0, R.anim.fade_out_delay);
                                                      activity.finish();
                                                      activity.finishAffinity();
                                                  } else {
                                                      // An invalid user gets no field message; only the
                                                      // button and the flag are restored so the user can
                                                      // try again, with the button change posted through
                                                      // runOnUiThread.
                                                      activity.runOnUiThread(new Runnable() {
                                                          @Override
                                                          public void run() {
                                                              loginButton.setEnabled(true);
                                                          }
                                                      });
                                                      submitting = false;
                                                  }

                                              }

                                              @Override
                                              public void onError(Exception e, UserItem user) {

                                                  // A locked e-mail takes precedence over any
                                                  // exception type: email and username ride along as
                                                  // extras, the task is cleared, and the early return
                                                  // leaves the form locked because it is closing.
                                                  if (user != null) {
                                                      if (user.isEmailLocked()) {
                                                          Intent intent = new Intent(activity, EmailLockedActivity.class);
                                                          intent.putExtra("email", user.getEmail());
                                                          intent.putExtra("username", user.getUserName());
                                                          activity.startActivity(intent);
                                                          activity.overridePendingTransition(0, R.anim.fade_out_delay);
                                                          activity.finishAffinity();
                                                          return;
                                                      }
                                                  }

                                                  // Only three ApiException types set a field error,
                                                  // and USER_CANCELLED shows the same not-found
                                                  // message on the username field as USER_NOT_FOUND.
                                                  // Any other type, or a non-API exception, falls
                                                  // through with no message.
                                                  if (e instanceof ApiException) {
                                                      ApiException apiException = (ApiException) e;
                                                      switch (apiException.getType()) {
                                                          case PASSWORD_INVALID:
                                                              activity.runOnUiThread(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      passwordLayout.setError(context.getResources()
                                                                                                     .getString(
                                                                                                             R.string.login_error_password_invalid));
                                                                  }
                                                              });
                                                              break;
                                                          case USER_NOT_FOUND:
                                                              activity.runOnUiThread(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      usernameLayout.setError(context.getResources()
                                                                                                     .getString(
                                                                                                             R.string.login_error_user_not_found));
                                                                  }
                                                              });
                                                              break;
                                                          case USER_CANCELLED:
                                                              activity.runOnUiThread(new Runnable() {
                                                                  @Override
                                                                  public void run() {
                                                                      usernameLayout.setError(context.getResources()
                                                                                                     .getString(
                                                                                                             R.string.login_error_user_not_found));
                                                                  }
                                                              });
                                                              break;
                                                      }
                                                  }

                                                  // Runs for every onError call that did not return
                                                  // early, so the form becomes usable again after such
                                                  // a failed attempt.
                                                  activity.runOnUiThread(new Runnable() {
                                                      @Override
                                                      public void run() {
                                                          loginButton.setEnabled(true);
                                                      }
                                                  });

                                                  loadingIndicator.hide();
                                                  submitting = false;
                                              }
                                          });

    }

    /**
     * Call after construction; it registers this controller as the click listener for the button
     * and both inputs.
     */
    public void attachListeners() {

        usernameInput.setOnClickListener(this);
        passwordInput.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        // With a stored username the field is prefilled and focus moves to the password, so the
        // keyboard requested below targets the password field.
        if (loginManager.hasUsername()) {
            usernameInput.setText(loginManager.getUsername());
            passwordInput.requestFocus();
        }

        // showSoftInput needs a focused view; if nothing holds focus, no keyboard is requested.
        View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.showSoftInput(v, 0);
            }
        }
    }
}
