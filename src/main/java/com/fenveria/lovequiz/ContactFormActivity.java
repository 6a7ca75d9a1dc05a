/*
 * Sends a free-text message from messageField to the HELP_SUBMIT_FORM endpoint. A tap on
 * sendButton reaches onClick, which calls submitForm. submitForm checks the text, builds ApiParams
 * from the user profile and the message, disables the button and starts an asynchronous request.
 * Its callbacks turn the button back on, either through showSendFailed or on success just before
 * the screen closes. onCreate must run first, because it binds the views and sets the activity and
 * context fields that the callbacks use.
 */
package com.fenveria.lovequiz;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.api.ApiCall;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.util.CustomToast;

public class ContactFormActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText messageField;
    private Button sendButton;

    /**
     * Client from ApiClient.getInstance(), taken when the activity object is constructed and used
     * only by submitForm.
     */
    private ApiClient apiClient = com.fenveria.lovequiz.api.ApiClient.getInstance();

    /**
     * Both fields point at this activity once onCreate runs and stay null until then; the
     * anonymous callbacks use them for runOnUiThread and for the toast builders.
     */
    private Activity activity;
    private Context context;

    private void submitForm() {

        // Whitespace-only input such as "   " trims to empty and returns with no request and no
        // feedback; the comment sent below is the untrimmed text.
        if ("".equals(this.messageField.getText().toString().trim())) {
            return;
        }

        UserItem user = LoveQuiz.getUserProfile();

        ApiParams apiParams = new ApiParams();
        // With a user name of Sam the subject becomes "Anfrage von Sam".
        apiParams.addParam("subject", String.format("Anfrage von %s", user.getUserName()));
        apiParams.addParam("comment", this.messageField.getText().toString());

        // Disabled before the request so further taps cannot start a second send while this one is
        // pending; showSendFailed or the success path turns it back on.
        this.sendButton.setEnabled(false);

        this.apiClient.sendAsync(ApiEndpoint.HELP_SUBMIT_FORM, apiParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse result) {
                if (result.isSuccess()) {
                    CustomToast.Builder toast = new CustomToast.Builder(context);
                    toast.setStyle(1);
                    toast.setDuration(1);
                    toast.setMessage("Deine Nachricht wurde erfolgreich gesendet.");
                    toast.build().show();

                    // Widget changes go through runOnUiThread because Android views may only be
                    // touched on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendButton.setEnabled(true);
                        }
                    });

                    // After a successful send the screen closes.
                    finish();
                }
            }

            @Override
            public void onError(final Exception asyncError) {
                showSendFailed();
            }

            @Override
            public void onTimeout(final Exception timeoutError) {

            }
        }).start().setListener(new ApiCall.Listener() {
            @Override
            public void onComplete() {
                showSendFailed();
            }

            @Override
            public void onProgress(int retryNo) {

            }
        });
    }

    /**
     * Shared failure path: re-enables sendButton and shows the not-sent toast, both on the UI
     * thread, so any callback can call it.
     */
    private void showSendFailed() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(true);
                CustomToast.Builder toast = new CustomToast.Builder(context);
                toast.setMessage("Deine Nachricht konnte nicht gesendet werden.");
                toast.build().show();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.contact_form_send :
                submitForm();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_form);

        // getSupportActionBar() can return null; the NullPointerException is caught and printed so
        // the screen still opens, only without the up arrow.
        try {
            Toolbar toolbar = findViewById(R.id.contact_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        this.context = this;
        this.activity = this;

        // Views are bound before the click listener is registered at the end of onCreate, so
        // submitForm always finds both fields set.
        this.sendButton = findViewById(R.id.contact_form_send);
        this.messageField = findViewById(R.id.contact_form_message);

        this.sendButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow closes the screen directly.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
