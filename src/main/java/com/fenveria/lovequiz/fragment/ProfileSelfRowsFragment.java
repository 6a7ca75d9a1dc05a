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

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.JsonBundle;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.ProfileViewAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.UserProfile;

import java.util.ArrayList;

/*****************************************************/
/**** Displays the profile of the current user ****/
/***************************************************/

public class ProfileSelfRowsFragment extends Fragment {

    private final String tag = ProfileSelfRowsFragment.class.getSimpleName();

    private Context context;

    private ProfileViewAdapter adapter; // the recycler view adapter
    /**
     * Created in the constructor, so it is never null. Cleared only after a successful load, so
     * cells queued before a failed load wait for the next one.
     */
    private ArrayList<String> pendingCells; // cells to be passed to the adapter after the next profile load

    /**
     * Static, so the model is shared by every instance of this fragment and outlives any one of
     * them. The most recent load from any instance wins.
     */
    private static UserProfile profileModel; // decoded and simplified json object for the profile
    private static AuthHelper session = AuthHelper.getInstance();
    private static ApiClient api =  ApiClient.getInstance();

    private RecyclerView rowsList;

    private JsonNode profileNode;

    private final static String[] favoriteMediaKeys = new String[] { "favorite_media_music", "favorite_media_movie", "favorite_media_book"};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so rowsList already exists when the adapter and layout manager
        // are attached.
        this.adapter = new ProfileViewAdapter(context, this);

        EnhancedLinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(context);
        this.rowsList.setLayoutManager(layoutManager);
        this.rowsList.setAdapter(adapter);

        JsonBundle data = JsonBundle.wrap(savedInstanceState);

        // restore the state of this fragment from the save instance state
        if (data.contains("d")) {

            profileNode = data.get("d");
            profileModel = new UserProfile(profileNode);

            adapter.setProfile(profileModel, false);

        } else {

            loadProfile(false);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both request codes are handled the same way: a returned non-empty "cells" list queues
        // those cells and reloads the profile silently.
        if (requestCode == 1894
                && resultCode == Activity.RESULT_OK
                && data != null) {

            int position = data.getIntExtra("position", -1);

            ArrayList<String> cells = data.getStringArrayListExtra("cells");

            addCells(cells);

        }

        if (requestCode == 1889
                && resultCode == Activity.RESULT_OK
                && data != null) {

            int position = data.getIntExtra("position", -1);

            ArrayList<String> cells = data.getStringArrayListExtra("cells");

            addCells(cells);

        }

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        this.context = activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_profile_view_self, container, false);
        this.rowsList = (RecyclerView) rootView.findViewById(R.id.profile_view_self_rows);
        return rootView;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saves only after a profile has loaded. Otherwise nothing is written, and recreation
        // falls back to loadProfile.
        if (profileNode != null) {

            JsonBundle data = new JsonBundle();

            data.put("d", profileNode);

            data.copyTo(outState);

        }

    }

    /**
     * Loads the profile data of the current user.
     *
     * @param silent passed to the adapter together with the profile
     */

    private void loadProfile(final boolean silent) {

        ApiParams params = new ApiParams();
        params.addParam("user_id", session.getUserId());
        params.addParam("cache", false);

        api.sendAsync(ApiEndpoint.VCARD_GET_DATA, params, new ApiClient.ApiCallback() {
            @Override
            public void onTimeout(Exception e) {}

            @Override
            public void onError(Exception e) {}

            @Override
            public void onSuccess(ApiResponse response) {

                // Any exception while building or applying the profile is logged and swallowed.
                // pendingCells is then left uncleared for the next load.
                try {

                    JsonNode body = response.getBody();

                    profileNode = body;

                    profileModel = new UserProfile(profileNode);

                    adapter.setProfile(profileModel, silent);

                    // Refreshes each queued cell's field in order, skipping null entries, then
                    // empties the queue so the next load does not repeat them.
                    if (pendingCells != null && pendingCells.size() > 0) {

                        // hand each of the pending cells to the adapter
                        for (int i = 0; i < pendingCells.size(); i++) {
                            String cell = pendingCells.get(i);
                            if (cell != null) {
                                adapter.refreshField(cell);
                            }
                        }

                        pendingCells.clear();

                    }

                } catch (Exception e) {
                    Log.e(tag, e.getMessage(), e);
                }

            }
        });

    }

    /**
     * Factory method to create a new ProfileSelfRowsFragment instance
     *
     * @return ProfileSelfRowsFragment instance
     */

    public static ProfileSelfRowsFragment newInstance() {

        ProfileSelfRowsFragment fragment = new ProfileSelfRowsFragment();
        return fragment;

    }

    /**
     * Constructor of the profile view fragment
     */

    public ProfileSelfRowsFragment() {

        pendingCells = new ArrayList<>();

    }

    /**
     * Callback on activity attach event
     *
     * @param context The context (the launching activity)
     */

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        this.context = context;

        Activity activity = (Activity)context;

    }

    /**
     * Always reloads non-silently. Only addCells requests a silent load.
     */
    public void reload () {

        loadProfile(false);

    }

    /**
     * Has no effect before the first profile has loaded. Item 0 is refreshed only when loading is
     * true.
     */
    public void setImageLoading(boolean loading) {

        if (profileModel != null) {

            // set the final model for the image loading boolean
            profileModel.setImageLoading(loading);

            if (loading) {
                adapter.refreshItem(0);
            }

        }

    }

    public void scrollToTop() {

        // Does nothing before onCreateView has set rowsList. The action is posted to run 300 ms
        // later on the list's thread.
        if (this.rowsList != null) {

            rowsList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    rowsList.scrollToPosition(0);
                }
            }, 300);

        }

    }

    /**
     * A null or empty result is ignored. Otherwise the cells are queued and a silent reload
     * starts, and the queue is drained when that reload succeeds.
     */
    private void addCells (ArrayList<String> cells) {
        if (cells != null && cells.size() > 0) {
            pendingCells.addAll(cells);
            loadProfile(true);
        }
    }

}
