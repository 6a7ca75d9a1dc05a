/*
 * Shows the user's photo-match matches in a two-column grid with an empty state, pull-to-refresh
 * and endless scrolling. The constructor wires the views and registers this controller as the
 * refresh and click listener. The first page, scroll-triggered pages and pull-to-refresh all go
 * through loadMatches, which differ only in the refresh flag and page number. Its async callback
 * feeds the adapter, advances the scroll listener's offset and switches the empty view, then, on
 * the UI thread, stops the refresh spinner and unlocks scrolling. The passed Context must be an
 * Activity; the empty-state button also needs it to be a PhotoMatchActivity.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.Recycler.EnhancedGridLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.MatchesAdapter;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.util.DelayedProgress;

public class PhotoMatchMatchesController implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {

    private MatchesAdapter          adapter;
    private EnhancedRecyclerView    recycler;
    private EnhancedGridLayoutManager layoutManager;
    private EmptyView emptyState;
    private EndlessScrollListener   scrollListener;
    private SwipeRefreshLayout      swipeRefresh;
    private DelayedProgress         loader;
    private ApiClient apiClient = ApiClient.getInstance();
    private AuthHelper session  = AuthHelper.getInstance();
    private final String            tag = PhotoMatchMatchesController.class.getSimpleName();
    private View                    rootView;
    private Activity                activity;
    private Context                 context;

    public PhotoMatchMatchesController(Context context, View rootView) {

        this.context = context;
        // The cast throws ClassCastException if the context is not an Activity; the activity is
        // later needed for runOnUiThread and resetToFirstPage.
        this.activity = (Activity) context;
        this.rootView = rootView;

        recycler = rootView.findViewById(R.id.grid_all_photo_match_matches);
        recycler.setScrollTopButton(
                rootView.findViewById(R.id.photo_match_matches_scroll_top)
        );
        // The EmptyView works inside rootView, and its button click comes back to onClick below.
        emptyState = new EmptyView(this.context, this.rootView);
        emptyState.setImageResource(R.drawable.ic_photo_flirt_big);
        emptyState.setTitleResource(R.string.photo_match_likes_no_matches_title);
        emptyState.setDescriptionResource(R.string.photo_match_likes_no_matches_description);
        emptyState.setButtonTextResource(R.string.photo_match_likes_no_matches_button);
        emptyState.setButtonClickListener(this);

        recycler.setItemViewCacheSize(10);
        recycler.setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());
        adapter = new MatchesAdapter(this.context, recycler);
        swipeRefresh = rootView.findViewById(R.id.refresh_layout_all_photo_match_matches);
        swipeRefresh.setOnRefreshListener(this);
        loader = new DelayedProgress(this.context, rootView.findViewById(R.id.photo_match_matches_list_all_loader));
        layoutManager = new EnhancedGridLayoutManager(this.context, 2);
        recycler.setLayoutManager(layoutManager);
        recycler.setHasFixedSize(true);
        recycler.setAdapter(adapter);
        // Pages requested by scrolling are never refreshes, so they show the loader and go through
        // setMatches; the page number comes from the listener.
        scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {

                loadMatches(false, page);
            }
        };
        recycler.addOnScrollListener(scrollListener);
    }

    @Override
    public void onClick(View view) {

        // Only the empty-state button is handled, and other views are ignored; the cast fails if
        // the host activity is not a PhotoMatchActivity.
        if (view.getId() == EmptyView.getButtonId()) {
            ((PhotoMatchActivity) activity).resetToFirstPage();
        }
    }

    public void loadFirstPage() {

        // Loads page 1 as a normal load, so the loader is shown and an empty result leaves the
        // adapter as it is.
        loadMatches(false, 1);
    }

    @Override
    public void onRefresh() {

        loadMatches(true, 1);
    }

    /**
     * With refresh set, the request comes from pull-to-refresh: the loader stays hidden, scrolling
     * is locked until a callback answers, and any result, even an empty one, replaces the list
     * instead of going through setMatches. Pages start at 1.
     */
    private void loadMatches(final boolean refresh, int page) {

        if (!refresh) loader.show();
        // Locking scrolling during a refresh keeps the endless listener from asking for another
        // page while page 1 is still pending.
        if (refresh) recycler.setScrollingEnabled(false);

        ApiParams params = new ApiParams();
        params.addParam("user_id", session.getUserId());
        // The page size is the scroll listener's threshold, so a full page and the listener's
        // trigger distance are the same number.
        params.addParam("per_page", scrollListener.getThreshold());
        params.addParam("page", page);
        params.addParam("dont_check", true);

        apiClient.sendAsync(ApiEndpoint.PHOTO_MATCH_GET_MATCHES, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse result) {

                try {
                    if (!refresh) loader.hide();
                    JsonNode body = result.getBody();
                    JsonNode usersNode = body.get("users");
                    // The offset grows by the number of users received, for example by 20 for a
                    // page of 20 and by 0 for an empty page.
                    scrollListener.addScrollOffset(usersNode.size());
                    // An empty page leaves the adapter untouched, while a refresh that returns
                    // nothing clears the rows already shown.
                    if (usersNode.size() > 0 || refresh) {
                        // Users are keyed 0 to n-1 by their position in the response array.
                        SparseArray<User> users = new SparseArray<>();
                        for (int i = 0; i < usersNode.size(); i++) {
                            JsonNode node = usersNode.get(i);
                            User user = new User(node);
                            users.put(i, user);
                        }
                        if (refresh) {
                            adapter.replaceMatches(users);
                        }
                        else {
                            adapter.setMatches(users);
                        }
                    }

                    // The empty state depends on the adapter's total count, not on this page, so
                    // an empty later page keeps earlier rows visible.
                    if (adapter.getItemCount() > 0) {
                        emptyState.hide();
                    }
                    else {
                        emptyState.show();
                    }
                    // Stopping the spinner and unlocking scrolling are posted to the UI thread, so
                    // the callback's own thread does not matter.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                            recycler.setScrollingEnabled(true);
                        }
                    });
                }
                catch (Exception e) {
                    // Any exception while parsing, such as a NullPointerException when the body
                    // has no "users" node, goes to onError, so the spinner still stops and
                    // scrolling comes back.
                    onError(e);
                }
            }

            @Override
            public void onTimeout(Exception e) {

                // Unlike onSuccess, both error paths hide the loader whatever the refresh flag
                // was, and they leave the adapter and empty state unchanged.
                Log.e(tag, e.getMessage(), e);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        recycler.setScrollingEnabled(true);
                        loader.hide();
                    }
                });
            }

            @Override
            public void onError(Exception e) {

                Log.e(tag, e.getMessage(), e);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        recycler.setScrollingEnabled(true);
                        loader.hide();
                    }
                });
            }
        });
    }
}
