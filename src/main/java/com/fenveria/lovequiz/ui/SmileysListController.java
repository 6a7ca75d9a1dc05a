/*
 * Drives a two-column grid of smiley senders that is filled page by page from the GET_SMILEYS
 * endpoint into a MatchesAdapter. The constructor wires the views, adapter, layout manager and an
 * endless-scroll listener. reload, onRefresh and the listener's onLoadMore all end in loadPage,
 * differing only in the replace flag and page number. The firstLoad flag is shared across those
 * calls so that the delayed loader appears at most once, for the first non-refresh load. Every
 * callback outcome stops the swipe-refresh spinner on the UI thread, and the empty view's button
 * leaves for the match list.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedGridLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.MatchesAdapter;
import com.fenveria.lovequiz.anim.LayoutAnimations;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.util.DelayedProgress;

/**
 * One instance serves as both the swipe-refresh listener and the click listener for the empty
 * view's button. It must be built after the activity's layout is set, since the constructor looks
 * up its views by id.
 */
public class SmileysListController implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Context references
     */
    private Context context;
    private Activity activity;

    /**
     * API client (singleton)
     */
    private ApiClient apiClient;

    /**
     * Authenticated user (singleton)
     */
    private AuthHelper session = AuthHelper.getInstance();

    /**
     * Log tag
     */
    private final String logTag = SmileysListController.class.getSimpleName();

    /**
     * Smileys list adapter
     */
    private MatchesAdapter smileysAdapter;

    /**
     * Smileys list UI components
     */
    private EnhancedRecyclerView smileysGrid;
    private EnhancedGridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Loading indicator
     */
    private DelayedProgress loader;

    /**
     * Empty view component
     */
    private EmptyView emptyView;

    /**
     * Endless scroll listener
     */
    private EndlessScrollListener scrollListener;

    /**
     * First load flag
     */
    private boolean firstLoad = true;

    /**
     * @param ctx activity context hosting the smileys grid
     */
    @SuppressWarnings("unchecked")
    public SmileysListController(Context ctx) {
        context  = ctx;
        // The cast requires ctx to be an Activity; any other Context fails here with a
        // ClassCastException.
        activity = (Activity) context;

        // Get list view
        smileysGrid = (EnhancedRecyclerView) activity.findViewById(R.id.grid_all_smileys);

        // Get API
        apiClient = ApiClient.getInstance();

        // Get preferences
        Preferences.getInstance();

        // Build empty view
        emptyView = new EmptyView(context);
        emptyView.setImageResource(R.drawable.ic_match_view_smileys);
        emptyView.setTitleResource(R.string.smileys_no_items_heading);
        emptyView.setDescriptionResource(R.string.smileys_no_items_description);
        emptyView.setButtonTextResource(R.string.smileys_no_items_button);
        // Passing this routes the button's clicks to onClick below, which filters by
        // EmptyView.getButtonId().
        emptyView.setButtonClickListener(this);

        // Set item layout animation
        smileysGrid.setLayoutAnimation(LayoutAnimations.create());

        // Increase view cache
        smileysGrid.setItemViewCacheSize(10);

        // Create adapter
        smileysAdapter = new MatchesAdapter(context, smileysGrid);

        // Init swipe refresh listener
        refreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.refresh_layout_all_smileys);
        refreshLayout.setOnRefreshListener(SmileysListController.this);

        // Get loader
        loader = new DelayedProgress(context, (ProgressBar) activity.findViewById(R.id.smileys_list_all_loader));

        // Create layout manager
        layoutManager = new EnhancedGridLayoutManager(context, 2);
        // The same layoutManager is handed to the EndlessScrollListener below, so scrolling and
        // paging are measured on one grid.
        smileysGrid.setLayoutManager(layoutManager);
        smileysGrid.setHasFixedSize(true);

        // Set scroll top button
        smileysGrid.setScrollTopButton(activity.findViewById(R.id.smileys_scroll_top));

        // Set list adapter
        smileysGrid.setAdapter(smileysAdapter);

        // Init endless scroll listener
        scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page) {
                // Pages reached by scrolling never replace, so they go through setMatches. They
                // can show the loader only if no earlier load has cleared firstLoad.
                loadPage(false, page);
            }

        };
        scrollListener.setScalingEnabled(true);

        // Add scroll listener
        smileysGrid.addOnScrollListener(scrollListener);
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Only the empty view's button is handled. The activity finishes after starting the match
        // list, so back does not return to this grid.
        if (v.getId() == EmptyView.getButtonId()) {
            Intent match = new Intent(activity, MatchListActivity.class);
            activity.startActivity(match);
            activity.finish();
        }
    }

    /**
     * Loads the first page of smileys.
     */
    public void reload() {
        // Uses replace=false, so the first call shows the loader and its results go through
        // setMatches.
        loadPage(false, 1);
    }

    @Override
    public void onRefresh() {
        // The listener is reset before page 1 is requested, so its paging state restarts together
        // with the list.
        scrollListener.reset();
        loadPage(true, 1);
    }

    /**
     * @param replace true when triggered by a swipe refresh
     * @param page page number to request
     */
    @SuppressWarnings("unchecked")
    private void loadPage(final boolean replace, int page) {
        // Example: the first reload has replace false and firstLoad true, so the loader is shown
        // and the flag is cleared. A later scroll page finds firstLoad false and shows nothing. A
        // swipe refresh has replace true, so it never shows the loader, because the swipe spinner
        // is already visible.
        if(!replace && firstLoad) {
            loader.show();
            firstLoad = false;
        }

        // Prepare API call
        ApiParams params = new ApiParams();
        params.addParam("user_id", session.getUserId());
        // The page size is taken from the scroll listener's threshold, so the request size and the
        // listener's own count stay the same number.
        params.addParam("per_page", scrollListener.getThreshold());
        params.addParam("page", page);

        // Build API request
        apiClient.sendAsync(ApiEndpoint.GET_SMILEYS, params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                // Reports the request's duration to the scroll listener, which had scaling enabled
                // in the constructor.
                scrollListener.onScrollSpeed(response.getDuration());

                try {
                    // Only non-replace loads can show the loader, so only they hide it here.
                    if (!replace) {
                        loader.hide();
                    }
                    JsonNode list = response.getBody().get("users");
                    // This runs before the array check, so a missing "users" field throws here and
                    // ends in the catch below, which logs it and stops the spinner.
                    scrollListener.addScrollOffset(list.size());

                    // An empty array leaves the adapter untouched, and the check below then
                    // decides visibility from what the adapter already holds.
                    if (list.isArray() && list.size() > 0) {
                        SparseArray<User> items = new SparseArray<>();

                        for (int i = 0; i < list.size(); i++) {
                            JsonNode smileyJSON = list.get(i);
                            // Keys run from 0 to n-1 in response order.
                            items.put(i, new User(smileyJSON));
                        }

                        if (replace) {
                            smileysAdapter.replaceMatches(items);
                        } else {
                            smileysAdapter.setMatches(items);
                        }
                    }

                    if (smileysAdapter.size() > 0) {
                        emptyView.hide();
                    } else {
                        emptyView.show();
                    }

                    // Both the success path and the catch end by stopping the refresh spinner on
                    // the UI thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }

                    });

                } catch (final Exception e) {
                    Log.e(logTag, e.getMessage(), e);

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }

                    });
                }
            }

            @Override
            public void onTimeout(final Exception e) {
                // A timeout only stops the spinner; the loader and the empty view are left as they
                // are.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }

                });
            }

            @Override
            public void onError(final Exception e) {
                // An error hides the loader on any kind of load and shows the empty view whatever
                // the adapter holds.
                loader.hide();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }

                });

                emptyView.show();
            }

        });
    }
}

/* EOF */
