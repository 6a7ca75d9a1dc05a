/*
 * Controls the profile-visitors grid in two modes, chosen from the current user's isPaid state,
 * and both modes call USER_GET_VISITORS. Unpaid users get one fixed request of ten visitors, shown
 * only as a preview inside an InfoBanner. Paid users, or a missing profile, get the paged grid fed
 * through MatchesAdapter and the endless-scroll listener. reload and onRefresh choose the mode the
 * same way, while scrolling calls loadPage in either mode. The loader, firstLoad flag, empty view
 * and swipe spinner are shared by both paths.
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
import com.fenveria.lovequiz.Helper.InfoBanner;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedGridLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.MatchesAdapter;
import com.fenveria.lovequiz.adapter.VisitorListAdapter;
import com.fenveria.lovequiz.anim.LayoutAnimations;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

/**
 * @package com.fenveria.lovequiz.ui
 */
public class VisitorsListController implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Context references
     */
    private Context  context;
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
    private final String logTag = VisitorsListController.class.getSimpleName();

    /**
     * Current user (for checking purchase status)
     */
    private UserItem currentUser = LoveQuiz.getUserProfile();

    /**
     * Visitors list adapter
     */
    private VisitorListAdapter visitorAdapter;
    /**
     * listAdapter is the one attached to the grid and serves the paged mode. visitorAdapter is
     * created anew on each preview response and is only handed to the info banner.
     */
    private MatchesAdapter     listAdapter;

    /**
     * Visitors list UI components
     */
    private EnhancedRecyclerView visitorsGrid;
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
     * Info banner
     */
    private InfoBanner infoBanner;

    /**
     * @param ctx activity context hosting the visitors grid
     */
    public VisitorsListController(Context ctx) {
        context  = ctx;
        // ctx must be an Activity, or the cast throws a ClassCastException.
        activity = (Activity) context;

        // Get list view
        visitorsGrid = (EnhancedRecyclerView) activity.findViewById(R.id.grid_all_visitors);

        // Get API
        apiClient = ApiClient.getInstance();

        // Build empty view
        emptyView = new EmptyView(context);
        emptyView.setImageResource(R.drawable.visitors_no_visitors);
        emptyView.setTitleResource(R.string.visitors_no_items_heading);
        emptyView.setDescriptionResource(R.string.visitors_no_items_description);
        emptyView.setButtonTextResource(R.string.visitors_no_items_button);
        // This button starts the match list without finishing the activity, so back returns to the
        // visitors.
        emptyView.setButtonClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent match = new Intent(context, MatchListActivity.class);
                activity.startActivity(match);
            }

        });

        // Set item layout animation
        visitorsGrid.setLayoutAnimation(LayoutAnimations.create());

        // Increase view cache
        visitorsGrid.setItemViewCacheSize(10);

        // Create adapter
        listAdapter = new MatchesAdapter(context, visitorsGrid);

        // Init swipe refresh listener
        refreshLayout = (SwipeRefreshLayout) activity.findViewById(R.id.refresh_layout_all_visitors);
        // This is the same refresh listener for both modes; onRefresh picks the path.
        refreshLayout.setOnRefreshListener(VisitorsListController.this);

        // Get loader
        loader = new DelayedProgress(context, (ProgressBar) activity.findViewById(R.id.visitor_list_all_loader));

        // Create layout manager
        layoutManager = new EnhancedGridLayoutManager(context, 2);
        visitorsGrid.setLayoutManager(layoutManager);
        visitorsGrid.setHasFixedSize(true);

        // Set scroll top button
        visitorsGrid.setScrollTopButton(activity.findViewById(R.id.grid_all_visitors_scroll_top));

        // Set list adapter
        visitorsGrid.setAdapter(listAdapter);

        // Init endless scroll listener
        scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page) {
                loadPage(false, page);
            }

        };
        scrollListener.setScalingEnabled(true);

        // Add scroll listener
        visitorsGrid.addOnScrollListener(scrollListener);

        // Init info banner
        infoBanner = new InfoBanner(context, activity.findViewById(android.R.id.content));
        // Both texts are fixed strings. What the banner lists comes later, from setPreview in
        // fetchVisitors.
        infoBanner.setTitle("Deine Profilbesucher");
        infoBanner.setDescription("Als Premium-Mitglied werden dir alle Profilbesucher angezeigt.");
    }

    /**
     * Loads the visitors; non-paying users get the preview list.
     */
    public void reload() {
        // Example: a null profile takes the paged branch, a profile with isPaid false takes the
        // preview, and one with isPaid true takes the paged branch.
        if(currentUser != null && !currentUser.isPaid()) {
            fetchVisitors(false);
        } else {
            loadPage(false, 1);
        }
    }

    @Override
    public void onRefresh() {
        scrollListener.reset();
        // A refresh takes the same branch as reload. On the paged branch replace is true, so
        // the list goes through replaceMatches, and the loader is not shown.
        if(currentUser != null && !currentUser.isPaid()) {
            fetchVisitors(false);
        } else {
            loadPage(true, 1);
        }
    }

    /**
     * @param append negated and sent as the "dontCheck" flag
     */
    @SuppressWarnings("unchecked")
    private void fetchVisitors(boolean append) {
        // Prepare API call
        ApiParams params = new ApiParams();
        params.addParam("user_id", session.getUserId());
        // Both callers pass false, so dontCheck is always sent as true.
        params.addParam("dontCheck", !append);
        // With a fixed size of ten and page 1 the preview never pages. The banner gets the full
        // count from the "total" field instead.
        params.addParam("per_page", 10);
        params.addParam("page", 1);

        // Build API request
        apiClient.sendAsync(ApiEndpoint.USER_GET_VISITORS, params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                JsonNode data = response.getBody();
                JsonNode users = data.get("users");
                ArrayList<User> items = new ArrayList<>();

                // Items keep the order of the response.
                for (int i = 0; i < users.size(); i++) {
                    User nearbyUser = new User(users.get(i));
                    items.add(nearbyUser);
                }
                // Because the adapter is rebuilt on each response, the banner only ever previews
                // the latest fetch.
                visitorAdapter = new VisitorListAdapter(context);
                visitorAdapter.setItems(items);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });

                // Example: with three visitors the empty view hides and the banner shows them with
                // the server's total. With zero the banner hides and the empty view shows.
                if (visitorAdapter.getCount() > 0) {
                    emptyView.hide();
                    infoBanner.setPreview(visitorAdapter, data.get("total").asInt());
                    infoBanner.show();
                } else {
                    emptyView.show();
                    infoBanner.hide();
                }
            }

            // Timeouts and errors stop the refresh spinner; errors also show the empty view.
            @Override
            public void onTimeout(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
                emptyView.show();
            }
        });
    }

    /**
     * @param replace true when triggered by a swipe refresh
     * @param page page number to request
     */
    @SuppressWarnings("unchecked")
    private void loadPage(final boolean replace, int page) {
        // fetchVisitors never touches the loader or firstLoad, so in the preview mode the loader
        // is never shown.
        if(!replace && firstLoad) {
            loader.show();
            firstLoad = false;
        }

        // Prepare API call
        ApiParams params = new ApiParams();
        params.addParam("user_id", session.getUserId());
        // The page size comes from the scroll listener's threshold, so requests match the count
        // the listener pages by.
        params.addParam("per_page", scrollListener.getThreshold());
        params.addParam("page", page);

        // Build API request
        apiClient.sendAsync(ApiEndpoint.USER_GET_VISITORS, params, new ApiClient.ApiCallback() {

            @Override
            public void onSuccess(ApiResponse response) {
                scrollListener.onScrollSpeed(response.getDuration());

                try {
                    if (!replace) {
                        loader.hide();
                    }
                    JsonNode list = response.getBody().get("users");
                    // This runs before the array check, so a missing "users" field throws here and
                    // lands in the catch below.
                    scrollListener.addScrollOffset(list.size());

                    // An empty array keeps the current rows, and the size check below then decides
                    // the empty view from them.
                    if (list.isArray() && list.size() > 0) {
                        SparseArray<User> items = new SparseArray<>();

                        for (int i = 0; i < list.size(); i++) {
                            JsonNode matchJSON = list.get(i);
                            items.put(i, new User(matchJSON));
                        }

                        // Only a replace load replaces the list. onRefresh passes true, while
                        // the first load and scroll pages go through setMatches.
                        if (replace) {
                            listAdapter.replaceMatches(items);
                        } else {
                            listAdapter.setMatches(items);
                        }
                    }

                    // Visibility is decided from the whole adapter rather than from this page
                    // alone.
                    if (listAdapter.size() > 0) {
                        emptyView.hide();
                    } else {
                        emptyView.show();
                    }

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }

                    });

                } catch (final Exception e) {
                    // The empty view shows only when the adapter is empty, so a failed later page
                    // keeps the earlier rows on screen.
                    Log.e(logTag, e.getMessage(), e);

                    if (listAdapter.size() == 0) {
                        emptyView.show();
                    }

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
                // An error hides the loader and shows the empty view regardless of rows already
                // loaded.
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
