/*
 * Builds the likes screen's grid, pull-to-refresh, loader, empty view and info banner in the
 * constructor, but loads nothing there. refreshLikes (first load) and onRefresh (pull-to-refresh)
 * start loading, and both do nothing when currentUser is null. loadPage fetches pages from
 * PHOTO_MATCH_GET_LIKES sized by the endless scroll listener's threshold. On refresh it hands them
 * to replaceMatches, and otherwise to setMatches. The timeout and error callbacks and loadPage's
 * success path clear the refresh spinner on the UI thread. The empty view's button sends
 * PhotoMatchActivity back to its first page.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedGridLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.Helper.InfoBanner;
import com.fenveria.lovequiz.adapter.MatchesAdapter;
import com.fenveria.lovequiz.adapter.VisitorListAdapter;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

/**
 * Lists users who liked the current user. Paid users get the paged grid through loadPage. Everyone
 * else gets loadLikesPreview, which fills the info banner instead of the grid.
 */
public class PhotoMatchLikesPresenter implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private final String logTag = PhotoMatchLikesPresenter.class.getSimpleName();

    private Context context;
    private Activity activity;
    private View rootView;

    private VisitorListAdapter likesAdapter;

    private EnhancedRecyclerView recyclerView;
    private MatchesAdapter gridAdapter;
    private EnhancedGridLayoutManager gridLayoutManager;
    private EndlessScrollListener scrollListener;

    private SwipeRefreshLayout refreshLayout;
    private DelayedProgress loadingIndicator;
    private EmptyView emptyState;
    private InfoBanner infoBanner;

    private ApiClient api = ApiClient.getInstance();
    private AuthHelper session = AuthHelper.getInstance();
    /**
     * Read once when the presenter is created. refreshLikes and onRefresh check this reference,
     * not a fresh lookup, to choose between the grid and the preview.
     */
    private UserItem currentUser = LoveQuiz.getUserProfile();

    public PhotoMatchLikesPresenter(final Context context, final View view) {
        this.context = context;
        this.activity = (Activity) this.context;
        this.rootView = view;

        recyclerView = rootView.findViewById(R.id.grid_all_photo_match_likes);
        recyclerView.setScrollTopButton(rootView.findViewById(R.id.photo_match_likes_scroll_top));

        emptyState = new EmptyView(this.context, rootView);
        emptyState.setImageResource(R.drawable.ic_photo_flirt_big);
        emptyState.setTitleResource(R.string.photo_match_likes_no_likes_title);
        emptyState.setDescriptionResource(R.string.photo_match_likes_no_likes_description);
        emptyState.setButtonTextResource(R.string.photo_match_likes_no_likes_button);
        emptyState.setButtonClickListener(this);

        infoBanner = new InfoBanner(context, rootView);
        infoBanner.setTitle("Deine FOTOQuiz Likes");
        infoBanner.setDescription("Als Premium-Mitglied werden dir alle FOTOQuiz Likes angezeigt.");

        recyclerView.setItemViewCacheSize(10);
        recyclerView.setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());

        gridAdapter = new MatchesAdapter(context, recyclerView);

        refreshLayout = rootView.findViewById(R.id.refresh_layout_all_photo_match_likes);
        refreshLayout.setOnRefreshListener(this);

        loadingIndicator = new DelayedProgress(context, rootView.findViewById(R.id.photo_match_likes_list_all_loader));

        // Two columns, and the endless scroll listener below tracks this same layout manager.
        gridLayoutManager = new EnhancedGridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);

        // Pages requested through onLoadMore go through loadPage with replace false, so the loader
        // shows and the results go to setMatches rather than replacing the grid.
        scrollListener = new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadPage(false, page);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setAdapter(gridAdapter);
    }

    @Override
    public void onClick(View view) {
        // The cast assumes the hosting Activity is a PhotoMatchActivity; any other host throws
        // ClassCastException on this tap.
        if (view.getId() == EmptyView.getButtonId()) {
            ((PhotoMatchActivity) activity).resetToFirstPage();
        }
    }

    /**
     * Used for unpaid users only. It fetches up to 14 likes into a new VisitorListAdapter each
     * time. That adapter and the server's total feed the banner; the grid is not touched.
     */
    private void loadLikesPreview() {
        loadingIndicator.show();

        ApiParams payload = new ApiParams();
        payload.addParam("user_id", session.getUserId());
        payload.addParam("per_page", 14);
        payload.addParam("page", 1);
        payload.addParam("dont_check", false);

        api.sendAsync(ApiEndpoint.PHOTO_MATCH_GET_LIKES, payload, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JsonNode json = response.getBody();
                JsonNode likes = json.get("users");

                final ArrayList<User> matchUsers = new ArrayList<>();

                for (int i = 0; i < likes.size(); i++) {
                    JsonNode userJson = likes.get(i);
                    User user = new User(userJson);
                    matchUsers.add(user);
                }

                // A fresh adapter is made on every call, so the banner gets only this response's
                // users and never ones from earlier loads.
                likesAdapter = new VisitorListAdapter(context);
                likesAdapter.setItems(matchUsers);

                if (likesAdapter.getCount() > 0) {
                    emptyState.hide();

                    // The count is the server's total, not the list length: with 40 likes on the
                    // server, the banner gets 14 users and the number 40.
                    infoBanner.setPreview(likesAdapter, json.get("total").asInt());
                    infoBanner.show();
                } else {
                    emptyState.show();
                    infoBanner.hide();
                }

                // Only the spinner reset is posted to the UI thread. The empty view, banner and
                // loader calls around it run on whichever thread ApiClient uses for this callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });

                loadingIndicator.hide();
            }

            @Override
            public void onTimeout(Exception ex) {
                // Timeout and error leave the banner and empty view as they were, and only stop
                // the spinner and loader.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
                loadingIndicator.hide();
            }

            @Override
            public void onError(Exception ex) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
                loadingIndicator.hide();
            }
        });
    }

    /**
     * First-load path: paid users load page 1 with the loader shown, and the results go to
     * setMatches.
     */
    public void refreshLikes() {
        if (currentUser != null) {
            if (currentUser.isPaid()) {
                loadPage(false, 1);
            } else {
                loadLikesPreview();
            }
        }
    }

    /**
     * SwipeRefreshLayout already shows its spinner for the gesture, so the paid path passes
     * replace true to skip the loader and swap the grid's content.
     */
    @Override
    public void onRefresh() {
        if (currentUser != null) {
            if (currentUser.isPaid()) {
                loadPage(true, 1);
            } else {
                loadLikesPreview();
            }
        }
    }

    private void loadPage(final boolean replace, int page) {

        // replace is true only when called from onRefresh, where the spinner stands in for the
        // loader. Grid scrolling stays off until a callback turns it back on.
        if (!replace) {
            loadingIndicator.show();
        }

        if (replace) {
            recyclerView.setScrollingEnabled(false);
        }

        ApiParams payload = new ApiParams();
        payload.addParam("user_id", session.getUserId());
        payload.addParam("per_page", scrollListener.getThreshold());
        payload.addParam("page", page);
        payload.addParam("dont_check", false);

        api.sendAsync(ApiEndpoint.PHOTO_MATCH_GET_LIKES, payload, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    if (!replace) {
                        loadingIndicator.hide();
                    }

                    // If users is missing, get returns null and the size() call throws into the
                    // catch below. A non-array node has size 0 and skips the isArray branch.
                    JsonNode json = response.getBody().get("users");
                    int page_size = json.size();
                    // The offset grows by the count received even before the array check, for
                    // example by 0 for an empty page.
                    scrollListener.addScrollOffset(page_size);

                    if (json.isArray()) {
                        // An empty page is ignored when appending, but on refresh an empty
                        // SparseArray still reaches replaceMatches, passing the empty result on.
                        if (page_size > 0 || replace) {

                            // Keys run from 0 to page_size - 1 for every page, in response order,
                            // whatever the page number.
                            SparseArray<User> matches = new SparseArray<>();
                            for (int i = 0; i < page_size; i++) {
                                JsonNode userJson = json.get(i);
                                User user = new User(userJson);
                                matches.put(i, user);
                            }

                            if (replace) {
                                gridAdapter.replaceMatches(matches);
                            } else {
                                gridAdapter.setMatches(matches);
                            }
                        }
                    }

                    // This is judged on the adapter's whole count, so an empty later page keeps
                    // the empty view hidden while earlier items remain.
                    if (gridAdapter.getItemCount() > 0) {
                        emptyState.hide();
                    } else {
                        emptyState.show();
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setScrollingEnabled(true);
                        }
                    });

                } catch (Exception ex) {
                    // For a non-replace load the loader was already hidden at the top of
                    // onSuccess, so this path only restores the spinner and scrolling.
                    Log.e(logTag, ex.getMessage(), ex);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.setScrollingEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onTimeout(Exception ex) {
                // Timeout and error show the empty view even when the grid already holds items
                // from earlier pages.
                Log.e(logTag, ex.getMessage(), ex);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        recyclerView.setScrollingEnabled(true);
                        loadingIndicator.hide();
                        emptyState.show();
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                Log.e(logTag, ex.getMessage(), ex);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        recyclerView.setScrollingEnabled(true);
                        loadingIndicator.hide();
                        emptyState.show();
                    }
                });
            }
        });
    }
}
