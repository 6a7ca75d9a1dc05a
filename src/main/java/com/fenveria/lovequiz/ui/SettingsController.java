/*
 * Shows one settings section inside the settings activity and sends setting changes to the API.
 * The constructor reads the section from the launching intent's data extra. showSettingsFragment
 * puts the matching fragment in the detail container and keeps it as currentFragment. The two
 * handle methods take result intents, send the changed value, and update currentFragment when it
 * is the fragment that shows that setting.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.fragment.AccountSettingsFragment;
import com.fenveria.lovequiz.fragment.AdvancedSettingsFragment;
import com.fenveria.lovequiz.fragment.IgnoreListFragment;
import com.fenveria.lovequiz.fragment.MatchFilterFragment;
import com.fenveria.lovequiz.fragment.SettingsMessagesFragment;
import com.fenveria.lovequiz.fragment.SettingsNotificationsFragment;
import com.fenveria.lovequiz.fragment.SettingsSupportFragment;
import com.fenveria.lovequiz.model.SettingsItem;

public class SettingsController {

    private Activity activity;
    private SettingsItem settingsParams;
    private ApiClient api;
    private FragmentManager fragmentManager;
    private androidx.appcompat.app.ActionBar actionBar;
    private int containerId;
    private Fragment currentFragment;

    public SettingsController(Context context, Intent intent, androidx.appcompat.app.ActionBar actionBar)
    {
        this.api = ApiClient.getInstance();
        this.activity = (Activity) context;
        // Null when the intent has no data extra; showSettingsFragment then does nothing.
        settingsParams = intent.getParcelableExtra("data");
        containerId = R.id.activity_settings_detail_container;
        this.actionBar = actionBar;
    }

    /**
     * Sends a changed notification setting to the API and refreshes the notifications fragment on success.
     */
    public void handleNotificationSetting(Intent result)
    {
        // All three extras are needed; if any is missing, the change is dropped without a request.
        // index is the row that is refreshed afterwards.
        if(result == null || !result.hasExtra("value") || !result.hasExtra("key") || !result.hasExtra("index"))
        {
            return;
        }

        final int index = result.getIntExtra("index", 0);
        String key = result.getStringExtra("key");
        int value = result.getIntExtra("value", 0);
        ApiParams params = new ApiParams();
        params.addParam("key", key);
        params.addParam("state", value);
        this.api.sendAsync(ApiEndpoint.SETTINGS_SET_NOTIFICATION_SETTING, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                // Refreshes only while the notifications fragment is the current one. Timeouts and
                // errors are ignored, so the fragment is not updated in those cases.
                if(SettingsController.this.currentFragment != null && SettingsController.this.currentFragment instanceof SettingsNotificationsFragment)
                {
                    ((SettingsNotificationsFragment) SettingsController.this.currentFragment).refresh(index);
                }
            }

            @Override
            public void onTimeout(Exception e) {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    public void showSettingsFragment()
    {

        if(this.settingsParams == null) {
            return;
        }
        // The title is set from the same item that picks the fragment, so the bar names the
        // section shown.
        this.actionBar.setTitle(this.settingsParams.getTitle());
        this.fragmentManager = this.activity.getFragmentManager();
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();

        // Each listed section replaces the container's content. An unmatched section commits an
        // empty transaction, leaving the container and currentFragment as they were.
        switch (this.settingsParams.getSection())
        {
            case MEMBERSHIP:
                // Membership has no screen of its own and shows the empty PlaceholderFragment.
                currentFragment = new PlaceholderFragment();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            case ACCOUNT:
                this.currentFragment = AccountSettingsFragment.newInstance();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            case NOTIFICATIONS:
                this.currentFragment = SettingsNotificationsFragment.newInstance();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            case MATCH_SETTINGS:
                this.currentFragment = MatchFilterFragment.newInstance();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            case IGNORED_USERS:
                this.currentFragment = IgnoreListFragment.newInstance();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            case MESSAGES:
                this.currentFragment = SettingsMessagesFragment.newInstance();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            case ADVANCED:
                this.currentFragment = AdvancedSettingsFragment.newInstance();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            case SUPPORT:
                this.currentFragment = SettingsSupportFragment.newInstance();
                transaction.replace(this.containerId, this.currentFragment);
                break;
            default:
                break;
        }

        transaction.commit();
    }

    /**
     * Has no onCreateView override, so it supplies no view and the container stays blank.
     */
    public static class PlaceholderFragment extends Fragment
    {
    }

    public void handleCoreSetting(Intent result) {

        if(result != null) {
            // The place id is sent only when all three extras exist. The request is
            // fire-and-forget, so no result or failure reaches this controller.
            if(result.hasExtra("display") && result.hasExtra("value") && result.hasExtra("display_city")) {
                int value = result.getIntExtra("value", 0);
                ApiParams params = new ApiParams();
                params.addParam("place_id", value);
                this.api.sendFireAndForget(ApiEndpoint.SETTINGS_SET_CORE_SETTING ,params);
            }

            // Runs even when the extras are absent; getStringExtra then passes null to setPlace.
            if(this.currentFragment instanceof AccountSettingsFragment){
                ((AccountSettingsFragment) this.currentFragment).setPlace(result.getStringExtra("display_city"));
            }
        }
    }
}
