/*
 * Runs the final registration step, in which the user enters an email, a username and a password.
 * Each input's TextWatcher debounces typing and posts a FieldValidator, which asks the server to
 * check that one field. The result is recorded in two shared collections: pendingValidations for
 * fields still waiting on a result, and fieldErrors for fields with an error. The finish button,
 * or Done on the email keyboard, first runs validateFields to show messages, then
 * submitRegistration. That method sends only when both collections are empty and setRequestParams
 * has supplied params. After a successful registration the fragment logs in with the same
 * credentials and opens the main screen.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SimpleViewer;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.model.RegistrationData;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.util.DelayedProgress;
import com.fenveria.lovequiz.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own click listener, so the finish button and both terms links (through
 * TermsLinkSpan) are dispatched by view id in one onClick.
 */
public class RegistrationBasicFragment
        extends BaseFragment3
        implements TextView.OnEditorActionListener, View.OnClickListener {


    private TextView termsText;
    private Button finishButton;
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;
    private TextInputEditText usernameInput;
    /**
     * Each layout shows its field's error text through showFieldError; passing null clears it.
     */
    private TextInputLayout emailErrorLayout;
    private TextInputLayout passwordErrorLayout;
    private TextInputLayout usernameErrorLayout;
    private ProgressBar emailLoader;
    private ProgressBar usernameLoader;
    private ProgressBar passwordLoader;
    /**
     * Merged params from earlier steps, set by setRequestParams; while this is null,
     * submitRegistration shows the dialog but sends nothing.
     */
    private ApiParams requestParams;
    /**
     * Built at submit time; openMainScreen logs in with its username and password and does nothing
     * while it is null.
     */
    private RegistrationData registrationRequest;
    /**
     * These hold only values the server has accepted, written by FieldValidator on success, so
     * they can lag behind the input text and stay null until a field passes.
     */
    private String email;
    private String username;
    private String password;
    /**
     * Set by either onAttach overload; every later context or activity use depends on them.
     */
    private Context context;
    private Activity activity;
    private AuthHelper userService = AuthHelper.getInstance();
    private ApiClient apiClient = ApiClient.getInstance();
    private AlertDialog progressDialog;
    /**
     * Names of fields whose latest edit has no result yet; setPendingValidation keeps each name at
     * most once, and any entry blocks submitRegistration.
     */
    private ArrayList<String> pendingValidations = new ArrayList<>();
    /**
     * Latest error per field name; any entry blocks submitRegistration, and only a successful
     * FieldValidator response removes one.
     */
    private HashMap<String, ApiException> fieldErrors = new HashMap<>();
    private Handler usernameHandler = new Handler();
    private Handler emailHandler = new Handler();
    private Handler passwordHandler = new Handler();
    /**
     * Created in onCreateView, one FieldValidator per input, and posted by the watchers below.
     */
    private Runnable usernameCheck;
    private Runnable emailCheck;
    private Runnable passwordCheck;
    /**
     * Debounces username checks. Each change marks the field pending, drops the queued check and
     * requeues it 500 ms out, so typing "abc" quickly runs a single check 500 ms after the "c".
     */
    private TextWatcher usernameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            setPendingValidation("username", true);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            usernameHandler.removeCallbacks(usernameCheck);
            // Turns the counter on only past 29 characters, against the maximum of 40 set in
            // onCreateView; for example, 30 characters would show 30 of 40.
            if (s.length() > 29) {
                usernameErrorLayout.setCounterEnabled(true);
            } else {
                usernameErrorLayout.setCounterEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Because onTextChanged removes the previous post first, at most one username check is
            // ever queued.
            usernameHandler.postDelayed(usernameCheck, 500);
        }
    };
    /**
     * Follows the same debounce pattern as the username watcher, without the length counter.
     */
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            setPendingValidation("email", true);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailHandler.removeCallbacks(emailCheck);
        }

        @Override
        public void afterTextChanged(Editable s) {
            emailHandler.postDelayed(emailCheck, 500);
        }
    };
    /**
     * Follows the same debounce pattern for the password field.
     */
    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            setPendingValidation("password", true);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordHandler.removeCallbacks(passwordCheck);
        }

        @Override
        public void afterTextChanged(Editable s) {
            passwordHandler.postDelayed(passwordCheck, 500);
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Building the dialog here relies on context already being set by onAttach.
        createProgressDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast assumes the host is an Activity; any other Context throws a ClassCastException.
        this.activity = (Activity) context;
    }

    @Override
    public void onClick(View v) {

        // Link taps arrive here too, because TermsLinkSpan sets the tapped TextView's id to the
        // link id before calling this method.
        int id = v.getId();

        if (id == R.id.register_spannable_terms) {

            // SimpleViewer receives a title and a numeric file extra, and the two links differ
            // only in these values.
            Intent callTermsView = new Intent(activity, SimpleViewer.class);
            callTermsView.putExtra("title", "AGB");
            callTermsView.putExtra("file", 2305);
            activity.startActivity(callTermsView);

        }

        if (id == R.id.register_spannable_privacy_policy) {

            Intent callPrivacyPolicy = new Intent(activity, SimpleViewer.class);
            callPrivacyPolicy.putExtra("title", "Datenschutz");
            callPrivacyPolicy.putExtra("file", 2306);
            activity.startActivity(callPrivacyPolicy);

        }

        if (id == R.id.register_finish) {
            // Validation runs first, so messages appear even when submitRegistration returns early
            // because of errors or pending checks.
            validateFields();
            submitRegistration();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration_basic, container, false);

        termsText = v.findViewById(R.id.register_text_terms);
        finishButton = v.findViewById(R.id.register_finish);
        finishButton.setOnClickListener(this);

        emailInput = v.findViewById(R.id.register_input_email);
        passwordInput = v.findViewById(R.id.register_input_password);
        usernameInput = v.findViewById(R.id.register_input_username);

        emailErrorLayout = v.findViewById(R.id.register_input_email_error);
        passwordErrorLayout = v.findViewById(R.id.register_input_password_error);
        usernameErrorLayout = v.findViewById(R.id.register_input_username_error);

        emailLoader = v.findViewById(R.id.register_input_email_loader);
        usernameLoader = v.findViewById(R.id.register_input_username_loader);
        passwordLoader = v.findViewById(R.id.register_input_password_loader);

        // Caps the counter display at 40, which pairs with the threshold of 29 in usernameWatcher.
        this.usernameErrorLayout.setCounterMaxLength(40);

        // Only the email input gets an editor listener, so Done is handled from that field alone.
        emailInput.setOnEditorActionListener(this);
        usernameInput.addTextChangedListener(this.usernameWatcher);
        emailInput.addTextChangedListener(this.emailWatcher);
        passwordInput.addTextChangedListener(this.passwordWatcher);

        new DelayedProgress(this.context, this.emailLoader);
        new DelayedProgress(this.context, this.usernameLoader);
        new DelayedProgress(this.context, this.passwordLoader);

        // Each field-name string is the key shared by fieldErrors, pendingValidations and the
        // server's field parameter.
        this.usernameCheck = new FieldValidator(this.usernameInput, "username");
        this.emailCheck = new FieldValidator(this.emailInput, "email");
        this.passwordCheck = new FieldValidator(this.passwordInput, "password");

        // Any failure while showing the keyboard is swallowed, because the keyboard is optional
        // and must not stop view creation.
        try {
            InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(emailInput, 0);
        } catch (Exception e) {}

        // Turns the terms text into clickable links that route through onClick.
        applyTermsLinks(this.termsText);

        return v;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

        // Only Done from the email field validates and submits; the method returns true for every
        // action, so the event is always consumed.
        if (view.equals(emailInput)) {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                validateFields();
                submitRegistration();
            }
        }

        return true;
    }

    /**
     * Removes entries equal to field; because setPendingValidation adds a name only when absent,
     * there is at most one to remove.
     */
    private void removePendingValidation(String field) {

        for (int i = 0; i < pendingValidations.size(); i++) {

            if (pendingValidations.get(i).equals(field)) {
                pendingValidations.remove(i);
            }

        }

    }

    /**
     * Records REGISTRATION_EMPTY_FIELD for each blank input, replacing any server error, then maps
     * each field's stored error type to a string on its layout. A field with no error has its
     * message cleared, and an unlisted error type leaves the shown text unchanged. For example, a
     * blank email shows registration_error_empty_email.
     */
    private void validateFields() {

        // The empty checks only add errors and never remove them; a field's entry disappears only
        // after a successful server check of its text.
        if (this.emailInput.getText().length() == 0) {
            setFieldError("email", new ApiException("No input", ApiException.ApiErrorType.REGISTRATION_EMPTY_FIELD));
        }

        if (this.usernameInput.getText().length() == 0) {
            setFieldError("username", new ApiException("No input", ApiException.ApiErrorType.REGISTRATION_EMPTY_FIELD));
        }

        if (this.passwordInput.getText().length() == 0) {
            setFieldError("password", new ApiException("No input", ApiException.ApiErrorType.REGISTRATION_EMPTY_FIELD));
        }

        if (hasFieldError("email")) {

            // getFieldError returns a plain Exception, so the type is checked before reading the
            // ApiException error type.
            Exception exception = getFieldError("email");

            if (exception instanceof ApiException) {

                ApiException apiError = (ApiException) exception;

                if (apiError.getType() == ApiException.ApiErrorType.REGISTRATION_EMPTY_FIELD) {
                    showFieldError(this.emailErrorLayout, this.context.getResources().getString(R.string.registration_error_empty_email));
                }

                if (apiError.getType() == ApiException.ApiErrorType.EMAIL_IN_USE) {
                    showFieldError(this.emailErrorLayout, this.context.getResources().getString(R.string.registration_error_email_in_use));
                }

                if (apiError.getType() == ApiException.ApiErrorType.EMAIL_BLOCKED) {
                    showFieldError(this.emailErrorLayout, this.context.getResources().getString(R.string.registration_error_email_blocked));
                }

                if (apiError.getType() == ApiException.ApiErrorType.EMAIL_INVALID) {
                    showFieldError(this.emailErrorLayout, this.context.getResources().getString(R.string.registration_error_email_invalid));
                }

            }

        } else {
            showFieldError(this.emailErrorLayout, null);
        }

        if (hasFieldError("password")) {

            Exception exception = getFieldError("password");

            if (exception instanceof ApiException) {

                ApiException apiError = (ApiException) exception;

                if (apiError.getType() == ApiException.ApiErrorType.REGISTRATION_EMPTY_FIELD) {
                    showFieldError(this.passwordErrorLayout, this.context.getResources().getString(R.string.registration_error_empty_password));
                }

                if (apiError.getType() == ApiException.ApiErrorType.PASSWORD_INVALID) {
                    showFieldError(this.passwordErrorLayout, this.context.getResources().getString(R.string.registration_error_password_invalid));
                }

                // PASSWORD_EMPTY and the local empty-field error show the same message.
                if (apiError.getType() == ApiException.ApiErrorType.PASSWORD_EMPTY) {
                    showFieldError(this.passwordErrorLayout, this.context.getResources().getString(R.string.registration_error_empty_password));
                }

                if (apiError.getType() == ApiException.ApiErrorType.PASSWORD_SHORT) {
                    showFieldError(this.passwordErrorLayout, this.context.getResources().getString(R.string.registration_error_password_to_short));
                }

            }
        } else {
            showFieldError(this.passwordErrorLayout, null);
        }

        if (hasFieldError("username")) {

            Exception exception = getFieldError("username");

            if (exception instanceof ApiException) {

                ApiException apiError = (ApiException) exception;

                if (apiError.getType() == ApiException.ApiErrorType.REGISTRATION_EMPTY_FIELD) {
                    showFieldError(this.usernameErrorLayout, this.context.getResources().getString(R.string.registration_error_empty_username));
                }

                if (apiError.getType() == ApiException.ApiErrorType.USERNAME_IN_USE) {
                    showFieldError(this.usernameErrorLayout, this.context.getResources().getString(R.string.registration_error_username_in_use));
                }

                if (apiError.getType() == ApiException.ApiErrorType.USERNAME_INVALID) {
                    showFieldError(this.usernameErrorLayout, this.context.getResources().getString(R.string.registration_error_username_invalid));
                }

            }
        } else {
            showFieldError(this.usernameErrorLayout, null);
        }

    }

    /**
     * Non-cancelable so the user cannot close it while the request runs; only the request and
     * login callbacks dismiss it.
     */
    private void createProgressDialog() {
        this.progressDialog = new AlertDialog.Builder(this.context)
                .setCancelable(false)
                .setView(R.layout.dialog_processing_registration).create();
        this.progressDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    private void openMainScreen() {
        if (this.registrationRequest != null) {

            // Logs in with the credentials stored in registrationRequest, not the current input
            // text.
            userService.loginWithCredentials(this.registrationRequest.getUsername(), this.registrationRequest.getPassword(), new AuthHelper.LoginCallback() {
                @Override
                public void onSuccess(UserItem user) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    Intent callMainSkreen = new Intent(activity, MainActivity.class);
                    activity.startActivity(callMainSkreen);
                    activity.overridePendingTransition(0, R.anim.fade_out);
                    // finishAffinity closes this activity and those below it in the task with the
                    // same affinity, so Back cannot return to registration.
                    activity.finishAffinity();

                }

                @Override
                public void onError(Exception e, UserItem errorUser) {

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    // With no error user the app restarts at SplashView; otherwise it stays on
                    // this screen with the dialog closed.
                    if (errorUser == null) {

                        Intent callSelectionCycle = new Intent(activity, SplashView.class);
                        activity.startActivity(callSelectionCycle);
                        activity.overridePendingTransition(0, R.anim.fade_out);
                        activity.finishAffinity();

                    }

                }
            });
        }
    }

    private void submitRegistration() {

        // Stale or failed field checks stop submission here, before the dialog appears.
        if (fieldErrors.size() > 0) {
            return;
        }

        if (pendingValidations.size() > 0) {
            return;
        }

        if (this.progressDialog != null) {
            this.progressDialog.show();
        }

        // The accepted username, email and password replace any same-named entries from earlier
        // steps.
        if (this.requestParams != null) {
            this.requestParams.addParamOrReplace("USERNAME", username, true);
            this.requestParams.addParamOrReplace("EMAIL", email, true);
            this.requestParams.addParamOrReplace("PASSWORD", password, true);

            // The merged params pass through RegistrationData, and its bundle becomes the request
            // body.
            this.registrationRequest = RegistrationData.fromBundle(this.requestParams);

            apiClient.sendAsync(ApiEndpoint.REGISTRATION_REGISTER, this.registrationRequest.toBundle(), new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    // The parsed result is not used.
                    JsonUtils.readNode(response.getBody());
                    // Only a success response tracks the sign-up and continues to login.
                    if (response.isSuccess()) {
                        Tracker.trackEvent(Tracker.TrackingEvent.COMMON_SIGN_UP);
                        openMainScreen();
                    }
                }

                @Override
                public void onTimeout(Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }).start();
        }

    }

    public static RegistrationBasicFragment newInstance() {
        return new RegistrationBasicFragment();
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public String getScreenName() {
        return "RegistrationBasic";
    }

    /**
     * No work is needed when this step is shown or hidden.
     */
    @Override
    public void onStepShown() {
    }

    @Override
    public void onStepHidden() {
    }

    @Override
    public boolean isLastStep() {
        return true;
    }

    /**
     * Builds params from the server-accepted values, so a field that has not passed a check
     * contributes null.
     */
    @Override
    public ApiParams buildRegistrationParams() {
        ApiParams element = new ApiParams();
        element.addParamOrReplace("USERNAME", this.username, true);
        element.addParamOrReplace("EMAIL", this.email, true);
        element.addParamOrReplace("PASSWORD", this.password, true);
        return element;
    }

    private boolean hasFieldError(String field) {
        return fieldErrors.containsKey(field);
    }

    /**
     * Returns true only if the name is present; null entries in the list are skipped.
     */
    private boolean isPendingValidation(String field) {

        if (pendingValidations.size() != 0 && pendingValidations.contains(field)) {

            for (int i = 0; i < pendingValidations.size(); i++) {

                String pendingField = this.pendingValidations.get(i);

                if (pendingField != null && pendingField.equals(field)) {
                    return true;
                }

            }

        }

        return false;
    }

    /**
     * Mirrors onAttach(Context), so context and activity are set whichever overload the platform
     * calls.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Merges all non-null entries in list order into a new ApiParams, replacing any params set
     * earlier.
     */
    @Override
    public void setRequestParams(ArrayList<ApiParams> params) {
        ApiParams registrationParams = new ApiParams();

        for (int i = 0; i < params.size(); i++) {
            if (params.get(i) != null) {
                registrationParams.putAll(params.get(i));
            }
        }

        this.requestParams = registrationParams;
    }

    /**
     * Posts setError through runOnUiThread, so callers on any thread can update the layout.
     */
    private void showFieldError(final TextInputLayout inputLayout, final String messsage) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inputLayout.setError(messsage);
            }
        });
    }

    /**
     * Keeps one error per field; the latest call wins.
     */
    private void setFieldError(String field, ApiException error) {

        if (fieldErrors.containsKey(field)) {
            fieldErrors.remove(field);
        }

        fieldErrors.put(field, error);

    }

    private Exception getFieldError(String field) {
        return fieldErrors.get(field);
    }

    /**
     * A status of true adds the field once, and false removes it; repeated calls with the same
     * status change nothing.
     */
    private void setPendingValidation(String field, boolean status) {

        if (!isPendingValidation(field) && status) {
            pendingValidations.add(field);
        }

        if (isPendingValidation(field) && !status) {
            removePendingValidation(field);
        }

    }

    /**
     * Finds the first match of each of three phrases in the terms string resource. Two matches get
     * link spans and one is set in italics. A phrase that does not appear simply gets no span.
     */
    private void applyTermsLinks(TextView termsText) {

        String termsString = this.context.getResources().getString(R.string.register_activity_terms_text);
        // Prepare patterns to match against the terms of condition text string
        Pattern patternFinishButton = Pattern.compile("Anmeldung\\sAbschliessen");
        Pattern patternTermsAndConditions = Pattern.compile("AGB");
        Pattern patternPrivacyPolicyre = Pattern.compile("Datenschutzbestimmungen");
        // Match the pattern against the text
        Matcher matcherFinishButton = patternFinishButton.matcher(termsString);
        Matcher matcherTermsAndCpnditions = patternTermsAndConditions.matcher(termsString);
        Matcher matcherPrivacyPolicyre = patternPrivacyPolicyre.matcher(termsString);
        // Create a spannable Object form the text string
        Spannable termsTextSpannable = Spannable.Factory.getInstance().newSpannable(termsString);
        // Set the clickable span with the view id referenced in the onClick
        if (matcherTermsAndCpnditions.find()) {

            // Uses this fragment as the listener, with the view id that onClick tests for the
            // terms link.
            termsTextSpannable.setSpan(new TermsLinkSpan(this, R.id.register_spannable_terms),
                    matcherTermsAndCpnditions.start(),
                    matcherTermsAndCpnditions.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }

        if (matcherPrivacyPolicyre.find()) {

            termsTextSpannable.setSpan(new TermsLinkSpan(this, R.id.register_spannable_privacy_policy),
                    matcherPrivacyPolicyre.start(),
                    matcherPrivacyPolicyre.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (matcherFinishButton.find()) {
            termsTextSpannable.setSpan(new StyleSpan(Typeface.ITALIC), matcherFinishButton.start(), matcherFinishButton.end(), 0);

        }

        termsText.setText(termsTextSpannable);

        // Allow the handle the click event span
        termsText.setMovementMethod(LinkMovementMethod.getInstance());

    }

    /**
     * When tapped, sets its link id on the TextView and passes that view to the listener. The
     * TextView keeps the last link id afterwards.
     */
    private class TermsLinkSpan extends ClickableSpan {

        private View.OnClickListener listener;
        private int linkId;

        @Override
        public void onClick(View v) {
            v.setId(this.linkId);
            listener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint paint) {

            // Replaces the default link look with gray, non-underlined text.
            paint.setUnderlineText(false);
            paint.setColor(context.getResources().getColor(R.color.medium_gray));

        }

        private TermsLinkSpan(View.OnClickListener listener, int id) {

            this.listener = listener;
            this.linkId = id;

        }

    }

    // Checks a single field with the server once the user stopped typing
    private class FieldValidator implements Runnable {

        private TextInputEditText input;
        private String fieldName;

        private FieldValidator(TextInputEditText input, String fieldName) {
            this.input = input;
            this.fieldName = fieldName;
        }

        @Override
        public void run() {

            if (this.input.getText().toString().length() < 1) {
                return;
            }

            // Captures the value sent, so that a response can be matched against the text present
            // when it arrives.
            final String value = this.input.getText().toString();
            ApiParams validationParams = new ApiParams();
            validationParams.addParam("field", this.fieldName);
            validationParams.addParam("value", this.input.getText().toString());

            // The password check includes the username already accepted by the server, which is
            // null if none has passed yet.
            if (fieldName.equals("password")) {
                validationParams.setParam("additional_value", username);
            } else {
                validationParams.removeParam("additional_value");
            }

            apiClient.sendAsync(ApiEndpoint.REGISTRATION_VALIDATE_FIELD, validationParams, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {

                    // Drops outdated responses. If the request was for "anna" and the field now
                    // holds "annab", this result is ignored, because a newer check is already
                    // queued.
                    if (!value.equals(input.getText().toString())) {
                        return;
                    }

                    // On success each branch clears the field's error and stores the accepted text
                    // in the matching field.
                    if (fieldName.equals("email")) {
                        fieldErrors.remove(fieldName);
                        email = input.getText().toString();
                        fieldErrors.remove(fieldName);
                    }

                    if (fieldName.equals("password")) {
                        fieldErrors.remove(fieldName);
                        password = input.getText().toString();
                        fieldErrors.remove(fieldName);
                    }

                    if (fieldName.equals("username")) {
                        fieldErrors.remove(fieldName);
                        username = input.getText().toString();
                        fieldErrors.remove(fieldName);
                    }

                    // Clearing the pending mark last lets submitRegistration proceed once every
                    // field has passed.
                    setPendingValidation(fieldName, false);
                }

                // A timeout changes nothing, so the field stays pending and blocks submitting
                // until another edit queues a new check.
                @Override
                public void onTimeout(Exception e) {

                }

                @Override
                public void onError(Exception e) {

                    // Only an ApiException is recorded as a field error. Any other failure leaves
                    // the field pending, so it keeps blocking submitting until it is checked
                    // again.
                    if (e instanceof ApiException) {
                        ApiException error = (ApiException) e;
                        // The error is stored before the pending mark is cleared, so submitting
                        // stays blocked by the error; validateFields shows its message on the next
                        // submit.
                        setFieldError(fieldName, error);
                        setPendingValidation(fieldName, false);
                    }
                }
            });
        }

    }

}
