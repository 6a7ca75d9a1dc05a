package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.Helper.BaseProfileFragment;
import com.fenveria.lovequiz.Helper.CommonOverlayDialog;
import com.fenveria.lovequiz.adapter.ProfileOthersAdapter;
import com.fenveria.lovequiz.adapter.ProfilePagerAdapter;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.model.MessageStatus;
import com.fenveria.lovequiz.model.SettingsItem;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.UserProfile;

/**
 * Main tab of another user's profile. It loads the profile card and checks whether messages may be
 * sent. The floating button then leads back to an open chat, to support for users whose
 * isSystemUser is true, or to a new message.
 */
public class ProfileOthersViewFragment extends BaseProfileFragment implements ProfileOthersAdapter.ProfileListener, View.OnClickListener {

    private final String logTag = ProfileOthersViewFragment.class.getSimpleName();
    private Context context;
    private Activity activity;

    private ProfileOthersAdapter adapter;
    /**
     * Only the first successful load goes to adapter.setProfile. Later loads update just
     * userProfile and the score.
     */
    private boolean firstLoad = true;

    private RelativeLayout errorContainer;
    private TextView errorText;

    private static ApiClient apiClient = ApiClient.getInstance();

    /**
     * The user whose profile this shows, read from the arguments so that each instance keeps its
     * own, also after a restore.
     */
    private User sharedUser;

    private UserProfile userProfile;

    private MessageStatus messagePermission;

    private FloatingActionButton fab;
    private AlertDialog dialog;

    private String caller;

    private EnhancedRecyclerView recyclerView;
    
    
    public static ProfileOthersViewFragment newInstance(User user) {

        ProfileOthersViewFragment fragment = new ProfileOthersViewFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("user", user);
        fragment.setArguments(arguments);

        return fragment;
    }

    public ProfileOthersViewFragment() {
        // Must be empty
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedUser = getArguments().getParcelable("user");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View view  = inflater.inflate(R.layout.fragment_profile_others_view, container, false);

        recyclerView = (EnhancedRecyclerView) view.findViewById(R.id.profile_view_others_rows);

        errorContainer = (RelativeLayout) view.findViewById(R.id.profile_others_view_error_container);
        errorText = (TextView) view.findViewById(R.id.profile_others_view_error_text);

        // The button is in the activity layout, not in this fragment's view, and may be absent.
        // activity is set at attach, before this line runs.
        fab = (FloatingActionButton) activity.findViewById(R.id.fab_profile_others);

        if(fab != null) {
            fab.setOnClickListener(this);
        }


        return view;
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        EnhancedLinearLayoutManager linearLayoutManager = new EnhancedLinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);


        // The adapter is created here, so it is null until onActivityCreated. The success path of
        // loadProfile uses it.
        adapter = new ProfileOthersAdapter(context, recyclerView, sharedUser);
        adapter.setListener(this);

        recyclerView.setAdapter(adapter);

        new CommonOverlayDialog(context);

        // caller is the "caller" extra of the host's intent. It is null when the intent or the
        // extra is missing.
        caller = getCaller(activity.getIntent());

        // Builds the dialog once here, so the click handler only has to show it.
        createNoMoreMessagesDialog();

        if(sharedUser != null && sharedUser.isSystemUser()) {
            if(fab != null) {
                fab.hide();
            }
        }

        // First load of the profile; onResume reloads it once one has loaded.
        loadProfile();
    }

    /**
     * Builds the dialog shown when the user may not send a message. Its close and premium buttons
     * are handled in onClick. Any exception is logged and leaves dialog as it was.
     */
    private void createNoMoreMessagesDialog() {
        try {

            // Build the dialog, it is shown later on demand
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            ViewGroup dialogView = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dialog_no_more_messages, null);

            Button closeDialogButton = (Button) dialogView.findViewById(R.id.dialog_messages_button_close);
            closeDialogButton.setOnClickListener(this);

            Button goPremiumButton = (Button) dialogView.findViewById(R.id.dialog_messages_button_premium);
            goPremiumButton.setOnClickListener(this);

            builder.setView(dialogView);

            dialog = builder.create();

            // Add custom animation
            dialog.getWindow().setWindowAnimations(R.style.DialogAnimation);

        }
        catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }
    }


    @Override
    public void refresh() {
        loadProfile();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads only after a profile has loaded, and only for users whose isSystemUser is
        // false.
        if(userProfile != null && !userProfile.getUser().isSystemUser()) {
            loadMessagePermission();

            loadProfile();
        }

    }

    /**
     * The adapter has already scheduled the start of the postponed enter transition for the
     * header image, so nothing else waits for the header here.
     */
    @Override
    public void onHeaderBound() {
    }

    /**
     * The message permission only matters for users whose isSystemUser is false. For the others
     * the button leads to support.
     */
    @Override
    public void onProfileLoaded(UserProfile userProfile) {
        // If the loaded User is not PATH 205, try to load message permission
        if(!userProfile.getUser().isSystemUser()) {
            loadMessagePermission();
        }
    }

    /**
     * messagePermission stays null until this request succeeds. Errors and timeouts leave it as it
     * was.
     */
    private void loadMessagePermission() {
        ApiParams messageParams = new ApiParams();
        messageParams.addParam("recipient", sharedUser.getId());

        apiClient.sendAsync(ApiEndpoint.USER_CAN_POST_MESSAGE, messageParams, new ApiClient.ApiCallback() {
            @Override
            public void onError(Exception exception) {
            }

            @Override
            public void onSuccess(ApiResponse result) {
                // Get Body
                JsonNode body = result.getBody();
                // Get Message Permission Object and store it
                messagePermission = new MessageStatus(body);
            }

            @Override
            public void onTimeout(Exception exception) {
            }
        });
    }

    private void updateScore(double score) {
        ProfilePagerAdapter pagerAdapter = getPagerAdapter();
        if(pagerAdapter != null) {
            // Index 1 is expected to hold the Q&A tab. Any other fragment at that index is
            // ignored.
            Fragment qaFragment = pagerAdapter.getItem(1);
            if(qaFragment instanceof ProfileOthersQaFragment) {
                ((ProfileOthersQaFragment) qaFragment).setScore(score);
            }
        }
    }


    private ProfilePagerAdapter getPagerAdapter() {
        if(activity instanceof ProfileOthersActivity) {
            return ((ProfileOthersActivity) activity).getPagerAdapter();
        }
        return null;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;

        this.activity = activity;

        // Both overloads postpone the host activity's enter transition. The cast in the Context
        // overload assumes the host is an Activity.
        this.activity.postponeEnterTransition();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.activity = (Activity) context;

        this.activity.postponeEnterTransition();
    }

    /**
     * LOADERS
     *
     * ******
     */


    public void loadProfile() {
        // Send API Request to get Profile
        ApiParams params = new ApiParams();
        params.addParam("user_id", sharedUser.getId());
        params.addParam("cache", false);

        apiClient.sendAsync(ApiEndpoint.VCARD_GET_DATA, params, new ApiClient.ApiCallback() {
            @Override
            public void onError(Exception e) {
                // Only ApiException errors are handled. Other errors and all timeouts leave the
                // screen unchanged.
                if(e instanceof ApiException) {
                    ApiException apiException = (ApiException) e;
                    handleVCardError(apiException);
                }
            }

            @Override
            public void onSuccess(ApiResponse result) {
                try {
                    JsonNode json = result.getBody();

                    // Create a profile from this
                    userProfile = new UserProfile(json);

                    if(firstLoad) {
                        adapter.setProfile(userProfile);
                        firstLoad = false;

                    }

                    // The score goes to the Q&A tab on every successful load, including the first.
                    updateScore(userProfile.getRelation().getMatchPercentage());

                }
                catch (Exception e) {
                    Log.e(logTag, e.getMessage(), e);

                }
            }

            @Override
            public void onTimeout(Exception exception) {
            }
        });
    }

    @Override
    public void onClick(View v) {


        if(v.getId() == R.id.fab_profile_others) {

            // When the screen was opened from a chat, the button closes it instead of opening a
            // second chat.
            if(isCalledFromMessage()) {
                activity.finishAfterTransition();
                return;
            }

            // Take the user directly to a Chat Screen
            if(userProfile != null && userProfile.getUser() != null && userProfile.getUser().isSystemUser()) {
                // User wants to reach out to Customer Support for this user
                Intent intent = new Intent(activity, SettingDetailActivity.class);
                intent.putExtra("data", new SettingsItem(
                        context.getResources().getString(R.string.settings_screen_item_title_support),
                        context.getResources().getString(R.string.settings_screen_item_description_support),
                        SettingsItem.SettingsSection.SUPPORT));
                activity.startActivity(intent);
            }
            else {
                // If no permission has loaded yet, a tap asks for it again and does nothing else.
                // When posting is not allowed, the dialog is shown only if it is not already
                // showing.
                if(messagePermission == null) {
                    loadMessagePermission();
                }
                if(messagePermission != null) {
                    if(!messagePermission.isCanPost()) {
                        // If Dialog is not showing, show it
                        if(!dialog.isShowing()) {
                            dialog.show();
                        }
                        return;
                    }

                    MessageItem message = new MessageItem(
                            sharedUser.getId(),
                            sharedUser.getUsername(),
                            messagePermission.getThreadId(),
                            sharedUser.getPathId(),
                            sharedUser.getGender().getValue()
                    );


                    Intent intent = new Intent(activity, MessageActivity.class);
                    intent.putExtra("data", message);
                    // Marks the message screen as opened from the profile, the same way this
                    // screen reads its own "caller" extra.
                    intent.putExtra("caller", "ProfileOthersActivity");

                    activity.startActivity(intent);

                }
            }

        }
        // If Button on Dialog to Close was pressed
        if(v.getId() == R.id.dialog_messages_button_close) {
            dialog.dismiss();
        }

        // If Button on dialog to go premium was pressed
        if(v.getId() == R.id.dialog_messages_button_premium) {
            dialog.dismiss();

            Intent intent = new Intent(activity, PremiumTeaserActivity.class);

            activity.startActivity(intent);
        }
    }

    /**
     * Clears the list, fades the error panel to full opacity over 500 ms, and puts the message
     * where the profile name goes. The cast assumes the host is a ProfileOthersActivity.
     */
    private void showError(final String errorMsg) {
        adapter.resetItems();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                errorText.setText(errorMsg);
                errorContainer.setVisibility(View.VISIBLE);

                errorContainer.animate()
                        .alpha(1)
                        .setDuration(500)
                        .setInterpolator(Interpolators.getInterpolator())
                        .start();
            }
        });

        if(activity != null) {
            ((ProfileOthersActivity) activity).setProfileName(errorMsg);
        }
    }

    private void handleVCardError(ApiException e) {
        // ApiClient sends a request that met a token error again after its automatic login, and
        // that load's success does not set the button up again, so the button stays as it is.
        if (e.getType() == ApiException.ApiErrorType.AUTH_TOKEN || e.getType() == ApiException.ApiErrorType.MISSING_AUTH_TOKEN) {
            return;
        }

        // Removes the button's listener, so taps do nothing once the profile has failed to load.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fab != null) {
                    fab.setOnClickListener(null);
                    if(fab.isShown()) {
                        fab.hide();
                    }
                }
            }
        });


        if(activity != null) {
            // Only not-found, locked and deleted users get an error message. Other error types
            // change only the button.
            if (e.getType() == ApiException.ApiErrorType.VCARD_USER_NOT_FOUND) {
                showError(context.getResources().getString(R.string.profile_others_error_user_not_existent));
            }

            if (e.getType() == ApiException.ApiErrorType.VCARD_USER_LOCKED) {
                showError(context.getResources().getString(R.string.profile_others_error_user_locked));
            }

            if (e.getType() == ApiException.ApiErrorType.VCARD_USER_DELETED) {
                showError(context.getResources().getString(R.string.profile_others_error_user_unknown));
            }
        }
    }



    private boolean isCalledFromMessage() {
        // A missing caller counts as not opened from a chat.
        return (caller != null && caller.equals("MessageActivity")) ? true : false;
    }

    private String getCaller(Intent intent) {
        if(intent == null) {
            return null;
        }

        return intent.getStringExtra("caller");
    }

    @Override
    public String getScreenName() {
        return "UserProfile";
    }
}
