package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;

/**
 * The messages settings fragment.
 */
public class SettingsMessagesFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    // Switch Controls
    private Switch blurImagesSwitch;

    // Misc
    private Activity activity;
    /**
     * One ApiClient instance is shared by every fragment; the field keeps it for this fragment's
     * requests.
     */
    private ApiClient api = ApiClient.getInstance();


    /** Construct this fragment */
    public SettingsMessagesFragment() {
    }


    /**
     * Create a new instance of the messages settings fragment
     * @return Returns an instance of SettingsMessagesFragment
     */
    public static SettingsMessagesFragment newInstance() {
        return new SettingsMessagesFragment();
    }


    /**
     * Called when the host activity has been created
     * @param savedInstance The saved state of this fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Runs after onCreateView, so blurImagesSwitch is already assigned when the load callback
        // sets it.
        loadMiscSettings();
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param context The context this fragment is currently linked to
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity or this cast throws; the field is later used to post work
        // to the UI thread.
        this.activity = (Activity)context;
    }


    /**
     * Called when a check box is toggled
     * @param button The button that was toggled
     * @param isChecked Indicates the new state
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Only the blur switch is handled; toggles from any other button are ignored.
        if (button.equals(blurImagesSwitch)) {
            ApiParams params = new ApiParams();
            params.addParam("messages_options_blur_images", isChecked);
            // The save result is not observed, so the switch keeps its new state whatever the
            // server answers.
            api.sendFireAndForget(ApiEndpoint.SETTINGS_SAVE_MISC_SETTINGS, params);
        }
    }


    /**
     * Inflates the fragment's view
     * @param container The view group holding the fragment
     * @param savedInstance The instance state
     * @return Returns the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstance) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings_detail_messages, container, false);
        blurImagesSwitch = (Switch)fragmentView.findViewById(R.id.settings_detail_messages_blur_images);
        // The listener is attached before the settings load, so the setChecked in loadMiscSettings
        // also reaches onCheckedChanged when the state changes and sends the loaded value back to
        // the save endpoint.
        blurImagesSwitch.setOnCheckedChangeListener(this);
        return fragmentView;
    }


    /**
     * Loads the miscellaneous settings from the server
     */
    private void loadMiscSettings() {
        ApiParams params = new ApiParams();
        api.sendAsync(ApiEndpoint.SETTINGS_GET_MISC_SETTINGS, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                if (response.isSuccess()) {
                    JsonNode json = response.getBody();

                    // Update settings if user has messages view settings
                    if (json.has("messages_options_blur_images")) {
                        // If the key is absent, the switch keeps its layout default.
                        final boolean blurImages = json.get("messages_options_blur_images").asBoolean();
                        // The switch may only be changed on the UI thread, so the update is posted
                        // there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                blurImagesSwitch.setChecked(blurImages);
                            }
                        });
                    }
                }
            }

            // Timeouts and errors leave the switch as inflated.
            @Override
            public void onTimeout(Exception ex) {

            }

            @Override
            public void onError(Exception ex) {

            }
        });
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param activity The activity this fragment is currently linked to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older platforms call this overload instead of onAttach(Context); both assign the same
        // field.
        this.activity = activity;
    }
}
