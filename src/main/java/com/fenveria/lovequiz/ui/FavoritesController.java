/*
 * Loads the session user's favorites page by page into a two-column grid with pull-to-refresh and
 * endless scrolling. The constructor only wires the views, the adapter and the scroll listener;
 * loadFirstPage must be called to fetch page 1, and after that the scroll listener asks for
 * further pages through onLoadMore. A pull-to-refresh resets the scroll listener and reloads page
 * 1, replacing the adapter's items instead of adding to them. Each response becomes a set of User
 * objects handed to MatchesAdapter, and the empty view shows whenever the adapter ends up holding
 * no items.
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
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.adapter.MatchesAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiClient.ApiCallback;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.Recycler.EnhancedGridLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.util.DelayedProgress;

public class FavoritesController implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Log tag for failed requests.
     */
    private final String tag = FavoritesController.class.getSimpleName();

    private ApiClient apiClient;
    private AuthHelper session;

    private Context context;
    private Activity activity;

    /**
     * True until the first load, so the progress loader appears only for the first request and not
     * for later pages or refreshes.
     */
    private boolean firstLoad;
    private EmptyView emptyStateHelper;
    private DelayedProgress loader;

    private EnhancedRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private MatchesAdapter adapter;
    private EnhancedGridLayoutManager layoutManager;
    private EndlessScrollListener scrollListener;

    public FavoritesController(Context context) {
        this.apiClient = ApiClient.getInstance();
        this.session = AuthHelper.getInstance();
        this.firstLoad = true;

        this.context = context;
        this.activity = (Activity) context;

        this.recyclerView = (EnhancedRecyclerView) this.activity.findViewById(R.id.grid_all_favorites);
        this.emptyStateHelper = new EmptyView(this.context);
        this.emptyStateHelper.setImageResource(R.drawable.ic_match_view_favorites);
        this.emptyStateHelper.setTitleResource(R.string.favorites_no_items_heading);
        this.emptyStateHelper.setDescriptionResource(R.string.favorites_no_items_description);

        this.emptyStateHelper.setButtonTextResource(R.string.favorites_no_items_button);
        this.emptyStateHelper.setButtonClickListener(this);

        this.recyclerView.setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());
        // Keeps up to 10 off-screen item views cached before they are recycled.
        this.recyclerView.setItemViewCacheSize(10);

        this.adapter = new MatchesAdapter(context, this.recyclerView);
        this.refreshLayout = (SwipeRefreshLayout) this.activity.findViewById(R.id.refresh_layout_all_favorites);
        this.refreshLayout.setOnRefreshListener(this);
        this.loader = new DelayedProgress(this.context, (ProgressBar) this.activity.findViewById(R.id.favorites_list_all_loader));

        // Two columns per row.
        this.layoutManager = new EnhancedGridLayoutManager(context, 2);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setScrollTopButton(this.activity.findViewById(R.id.favorites_scroll_top));
        this.recyclerView.setAdapter(this.adapter);
        this.scrollListener = new EndlessScrollListener(this.layoutManager) {
            @Override
            public void onLoadMore(int page) {
                // Page numbers come from EndlessScrollListener. These loads pass replace as false,
                // so their items go through adapter.setMatches.
                FavoritesController.this.loadFavorites(false, page);
            }
        };
        this.scrollListener.setScalingEnabled(true);
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    @Override
    public void onClick(View v) {
        // Only the empty view's button reacts. It opens the match list and finishes this activity.
        if (v.getId() == EmptyView.getButtonId()) {
            Intent matchListIntent = new Intent(this.activity, MatchListActivity.class);
            this.activity.startActivity(matchListIntent);
            this.activity.finish();
        }
    }

    public void loadFirstPage() {
        this.loadFavorites(false, 1);
    }

    @Override
    public void onRefresh() {
        // Reset before reloading page 1 so the listener's paging starts over along with the list.
        this.scrollListener.reset();
        this.loadFavorites(true, 1);
    }

    /**
     * replace true means a refresh whose result replaces the adapter's contents, and false means a
     * paging load. loadFirstPage and onRefresh both pass page 1.
     */
    private void loadFavorites(boolean replace, int page) {
        if (this.firstLoad) {
            this.loader.show();
            this.firstLoad = false;
        }
        // During a refresh, scrolling stays blocked until a callback re-enables it, so the user
        // cannot scroll a list that is about to be replaced.
        if (replace) this.recyclerView.setScrollingEnabled(false);
        ApiParams params = new ApiParams();
        params.addParam("user_id", this.session.getUserId());
        // The page size comes from the scroll listener's threshold, not from a constant.
        params.addParam("per_page", this.scrollListener.getThreshold());
        params.addParam("page", page);

        this.apiClient.sendAsync(ApiEndpoint.GET_FAVORITES, params, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Passes the request's duration to the scroll listener, whose scaling was turned
                // on in the constructor.
                FavoritesController.this.scrollListener.onScrollSpeed(response.getDuration());

                try {
                    // A refresh ends with the swipe indicator cleared further down, so only paging
                    // loads hide the loader here.
                    if (!replace) FavoritesController.this.loader.hide();

                    JsonNode jsonNode = response.getBody();

                    if (jsonNode.has("users")) {
                        JsonNode users = jsonNode.get("users");
                        // Adds the number of received items to the listener's offset, even when
                        // the page is empty.
                        FavoritesController.this.scrollListener.addScrollOffset(users.size());

                        // An empty page leaves the adapter untouched, while a refresh that returns
                        // nothing clears the old items.
                        if (users.size() > 0 || replace) {
                            // Keys are positions within this page only: a page of 3 users gets
                            // keys 0, 1 and 2, whatever the page number is.
                            SparseArray<User> collection = new SparseArray<>();

                            for (int index = 0; index < users.size(); index++) {
                                JsonNode user = users.get(index);
                                collection.put(index, new User(user));
                            }

                            if (replace) {
                                FavoritesController.this.adapter.replaceMatches(collection);
                            } else {
                                FavoritesController.this.adapter.setMatches(collection);
                            }
                        }
                    }

                    FavoritesController.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FavoritesController.this.refreshLayout.setRefreshing(false);
                            FavoritesController.this.recyclerView.setScrollingEnabled(true);
                        }
                    });

                    // Checked against the adapter's total after the update, so the empty view
                    // appears only when no favorites are held at all, for example after a refresh
                    // that returned none.
                    if (FavoritesController.this.adapter.size() > 0) FavoritesController.this.emptyStateHelper.hide(); else FavoritesController.this.emptyStateHelper.show();
                } catch (Exception ex) {
                    // A malformed body is handled as an error, and the list keeps its previous content.
                    onError(ex);
                }
            }

            @Override
            public void onTimeout(Exception e) {
                // Timeouts and errors only log the exception and reset the refresh and scroll
                // state, and the items already shown stay.
                Log.e(tag, e.getMessage(), e);

                FavoritesController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FavoritesController.this.refreshLayout.setRefreshing(false);
                        FavoritesController.this.recyclerView.setScrollingEnabled(true);
                    }
                });

                // Every failure path hides the loader, including a refresh, unlike onSuccess.
                FavoritesController.this.loader.hide();
            }

            @Override
            public void onError(Exception e) {
                Log.e(tag, e.getMessage(), e);

                FavoritesController.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FavoritesController.this.refreshLayout.setRefreshing(false);
                        FavoritesController.this.recyclerView.setScrollingEnabled(true);
                    }
                });

                FavoritesController.this.loader.hide();
            }
        });
    }
}
