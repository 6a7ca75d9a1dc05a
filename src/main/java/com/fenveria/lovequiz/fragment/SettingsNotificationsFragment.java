package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.NotificationSettingsAdapter;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.Questionnaire;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

/**
 * The notification settings fragment.
 */
public class SettingsNotificationsFragment extends Fragment {

    // Server
    private ApiClient api = ApiClient.getInstance();

    // View references
    private RecyclerView recycler;
    private ProgressBar loader;
    private NotificationSettingsAdapter adapter;
    private Context context;
    private DelayedProgress loaderHelper;


    /**
     * Constructs this fragment
     */
    public SettingsNotificationsFragment() {
        // The returned instances are not kept; only the calls' own effects matter here.
        Preferences.getInstance();
        AuthHelper.getInstance();
    }


    /**
     * Creates a new instance of the notification settings fragment
     * @return Returns an instance of SettingsNotificationsFragment
     */
    public static SettingsNotificationsFragment newInstance() {
        return new SettingsNotificationsFragment();
    }


    /**
     * Called when the host activity has been created
     * @param savedInstance The saved state of this fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // The first load does not scroll, so the scrollTo value of 0 is ignored.
        loadSections(false, 0);
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param context The context this fragment is currently linked to
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        Activity activity = (Activity)context;
    }


    /**
     * Called when the fragment is initially created
     * @param savedInstance The fragment's saved state
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // onAttach runs before onCreate, so context is set. The adapter is created once per
        // fragment and is not rebuilt when the view is recreated.
        adapter = new NotificationSettingsAdapter(context);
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
        View fragmentView = inflater.inflate(R.layout.fragment_settings_detail_notifications, container, false);
        recycler = (RecyclerView)fragmentView.findViewById(R.id.settings_details_notifications_recycler);

        // Create an enhanced linear layout manager
        LinearLayoutManager manager = new EnhancedLinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        // Set animations
        recycler.setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);

        // Create a loader helper
        loader = (ProgressBar)fragmentView.findViewById(R.id.settings_details_notifications_loader);
        // loadSections calls show on this helper, so it must exist first. onActivityCreated and
        // refresh both depend on the view having been created.
        loaderHelper = new DelayedProgress(context, loader);
        return fragmentView;
    }


    /**
     * Refreshes all notification sections from the server and scrolls to the specified section
     * @param scrollTo The section to scroll to
     */
    public void refresh(int scrollTo) {
        // Call only after onCreateView has run, because loadSections uses loaderHelper.
        loadSections(true, scrollTo);
    }


    /**
     * Loads all notification settings sections from the server and updates the adapter with
     * any changes. If shouldScroll is set, then the view will be scrolled to the section
     * @param shouldScroll Indicates whether to scroll to the specified pos
     * @param scrollTo The section to scroll to
     */
    private void loadSections(final boolean shouldScroll, final int scrollTo) {
        loaderHelper.show();

        ApiParams params = new ApiParams();
        api.sendAsync(ApiEndpoint.SETTINGS_GET_NOTIFICATION_SETTINGS, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                ArrayList<Questionnaire> sections = new ArrayList<Questionnaire>();
                // Expects the body to hold a "sections" array. JsonNode.get returns null for a
                // missing key. Sections keep the server's order.
                JsonNode sectionsJson = response.getBody().get("sections");

                for (int i = 0; i < sectionsJson.size(); i++) {
                    sections.add(new Questionnaire(sectionsJson.get(i)));
                }
                // A plain load replaces the items. A refresh also scrolls to section scrollTo
                // after replacing them.
                if (!shouldScroll) {
                    adapter.setItems(sections);
                }
                else {
                    adapter.setItemsAndScroll(sections, scrollTo);
                }
                loaderHelper.hide();
            }

            // Timeouts and errors leave the current sections in place.
            @Override
            public void onTimeout(Exception ex) {
                loaderHelper.hide();
            }

            @Override
            public void onError(Exception ex) {
                loaderHelper.hide();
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
        // Older platforms call this overload; it sets the same context that the adapter and layout
        // manager use.
        this.context = activity;
    }
}
