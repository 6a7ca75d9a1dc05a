package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AppState;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.Helper.InfoBanner;
import com.fenveria.lovequiz.Helper.JsonBundle;
import com.fenveria.lovequiz.Recycler.EnhancedGridLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.MatchesAdapter;
import com.fenveria.lovequiz.adapter.VisitorListAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.NotificationCounts;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.UserItem;

import java.util.ArrayList;

/**
 * The Fragment for the User Visitors screen, showing the visitors of the own profile
 * in a grid.
 *
 * Non-premium users get a preview banner instead of the paged list.
 */

public class ProfileVisitorsFragment extends Fragment
        implements View.OnClickListener, AppState.BadgeListener, SwipeRefreshLayout.OnRefreshListener {

    /******************/
    /***** Fields *****/
    /******************/

    private Context context;
    private Activity activity;

    private ApiClient api; // reference to the api client
    private AuthHelper session; // reference to the session
    private AppState eventBus; // intercepts the badge listener events
    private UserItem currentUser;

    private VisitorListAdapter adapter; // the list adapter
    /**
     * visitorsAdapter backs the paged grid for paid users. adapter is rebuilt by each preview load
     * and only feeds headerBanner.
     */
    private MatchesAdapter visitorsAdapter;

    private EnhancedRecyclerView visitorsList;
    private EnhancedGridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private EndlessScrollListener scrollListener;

    /**
     * Written only by loadVisitors. Saved under "d" in onSaveInstanceState.
     */
    private JsonNode visitorsNode; // cached json node for the saved instance state
    private InfoBanner headerBanner;
    private EmptyView emptyState;

    /**************************/
    /***** Public Methods *****/
    /**************************/

    /**
     * Returns a new instance of the ProfileVisitorsFragment
     *
     * @return ProfileVisitorsFragment instance
     */

    public static ProfileVisitorsFragment newInstance() {

        return new ProfileVisitorsFragment();

    }

    /**
     * Constructor which is also required for initializing the fields
     */

    public ProfileVisitorsFragment() {

        this.api = ApiClient.getInstance();
        this.session = AuthHelper.getInstance();
        this.eventBus = AppState.getInstance();
        // The user is read once at construction. onCreateView treats a null user as paid.
        this.currentUser = LoveQuiz.getUserProfile();

    }

    public void onVisible () {}

    /**
     * Callback after activity has been created
     *
     * @param savedInstanceState Bundle with the saved state of the fragment
     */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Two-column grid. The same manager drives the endless scroll listener.
        this.layoutManager = new EnhancedGridLayoutManager(context, 2);
        this.visitorsList.setLayoutManager(layoutManager);

        this.visitorsAdapter = new MatchesAdapter(context, visitorsList);
        this.visitorsList.setAdapter(visitorsAdapter);
        this.visitorsList.setHasFixedSize(true);

        // add the scroll listener
        this.scrollListener = new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadVisitorPage(false, page);
            }
        };
        this.scrollListener.setScalingEnabled(true);
        this.visitorsList.addOnScrollListener(scrollListener);

    }

    /**
     * Callback after activity has been attached
     *
     * @param context The activity context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (Activity) context;
    }

    /**
     * Click handler: opens the match list
     *
     * @param v The button view
     */

    @Override
    public void onClick(View v) {

        if (v.getId() == EmptyView.getButtonId()) {
            Intent intent = new Intent(activity, MatchListActivity.class);
            activity.startActivity(intent);
        }

    }

    /**
     * Callback after Fragment has been created
     *
     * @param savedInstanceState Bundle with the saved state of the fragment
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.addBadgeListener(this);
    }

    /**
     * Callback after the Fragment has been created.
     * Loads the adapter for the list
     *
     * @param inflater The inflater object (passed)
     * @param container The container group for the view (passed)
     * @param savedInstanceState Bundle object with the Fragment state (passed)
     * @return The view instance (inflated)
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_self_visitors, container, false);
        this.visitorsList = (EnhancedRecyclerView) view.findViewById(R.id.profile_self_visitors_list);
        this.visitorsList.setScrollTopButton(view.findViewById(R.id.profile_self_visitors_scroll_top));

        this.refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.profile_self_visitors_refresh_layout);
        this.refreshLayout.setOnRefreshListener(this);

        // Paid users, and a null user, get the paged grid starting at page 1. Others get the
        // 10-item preview banner.
        if (currentUser == null || currentUser.isPaid()) {
            loadVisitorPage(false, 1);
        } else {
            loadVisitors(false);
        }

        this.emptyState = new EmptyView(context, view);
        emptyState.setImageResource(R.drawable.visitors_no_visitors);
        emptyState.setTitleResource(R.string.visitors_no_items_heading);
        emptyState.setDescriptionResource(R.string.visitors_no_items_description);
        emptyState.setButtonTextResource(R.string.visitors_no_items_button);
        emptyState.setButtonClickListener(this);

        // The banner texts are fixed strings, not resources.
        this.headerBanner = new InfoBanner(context, view);
        headerBanner.setTitle("Deine Profilbesucher");
        headerBanner.setDescription("Als Premium-Mitglied werden dir alle Profilbesucher angezeigt.");

        return view;

    }

    /**
     * Callback on Fragment destroy: unregisters the notification event listener
     */

    @Override
    public void onDestroy() {
        // The listener is removed here as well as in onDetach. It is added once in onCreate.
        eventBus.removeBadgeListener(this);
        super.onDestroy();
    }

    /**
     * Callback on Fragment detach: unregisters the notification event listener
     */

    @Override
    public void onDetach() {
        eventBus.removeBadgeListener(this);
        super.onDetach();
    }

    /**
     * Callback on the saved instance state.
     * Stores the visitors node as json for recreating.
     *
     * @param outState The bundle for saving the instance state (passed)
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Saved only after a preview load has set visitorsNode. Paged loads leave nothing to save.
        if (visitorsNode != null) {
            JsonBundle data = new JsonBundle();
            data.put("d", visitorsNode);
            data.copyTo(outState);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = activity;
    }

    /**
     * Called when the badge counts have changed
     *
     * @param counts The notification object
     */

    @Override
    public void onCountsChanged(NotificationCounts counts) {

        // Only a positive new-visit count triggers a reload. Paging is reset first, so the next
        // scroll request starts over from page 1.
        if (counts.getVisitsNew() > 0) {

            // reset the paging
            scrollListener.reset();

            if (currentUser != null && !currentUser.isPaid()) {
                loadVisitors(true);
            } else {
                loadVisitorPage(true, 1);
            }

        }

    }

    /**
     * Reloads the visitors and resets the paging.
     */

    @Override
    public void onRefresh() {

        // reset the paging
        scrollListener.reset();

        if (currentUser != null && !currentUser.isPaid()) {
            loadVisitors(true);
        } else {
            loadVisitorPage(true, 1);
        }

    }

    /**********************************/
    /**** Business Logic Methods ****/
    /********************************/

    /**
     * Loads the first visitors for the preview banner shown to non-premium users.
     */

    public void loadVisitors(boolean dontCheck) {

        ApiParams params = new ApiParams();
        params.addParam("user_id", session.getUserId());
        params.addParam("dontCheck", !dontCheck);
        // The preview always asks for the first page with 10 items.
        params.addParam("per_page", 10);
        params.addParam("page", 1);

        api.sendAsync(ApiEndpoint.USER_GET_VISITORS, params, new ApiClient.ApiCallback() {

            @Override
            public void onTimeout(Exception e) {
                onError(e);
            }

            @Override
            public void onError(Exception e) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });

                emptyState.show();

            }

            @Override
            public void onSuccess(ApiResponse response) {

                    JsonNode body = response.getBody();
                    JsonNode users = body.get("users");
                    visitorsNode = users;

                    ArrayList<User> models = new ArrayList<>();

                    for (int i = 0; i < users.size(); i++) {
                        models.add(new User(users.get(i)));
                    }

                    // A new adapter is built on every preview load and replaces the previous one.
                    adapter = new VisitorListAdapter(context);
                    adapter.setItems(models);

                    // hide the refresh indicator

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });

                    // With at least one visitor, the empty state is hidden and the banner shows
                    // the preview together with the body's "total". With none, the empty state
                    // shows instead.
                    if (adapter.getCount() > 0) {
                        emptyState.hide();
                        headerBanner.setPreview(adapter, body.get("total").asInt());
                        headerBanner.show();
                    } else {
                        emptyState.show();
                        headerBanner.hide();
                    }

            }
        });

    }


    /**
     * Loads one page of the api endpoint for retrieved visitors.
     *
     * @param refresh Whether the list shall be refreshed or not
     * @param page The page to load
     */

    private void loadVisitorPage(boolean refresh, int page) {

        // On refresh, scrolling is turned off until a callback answers. All three callbacks turn
        // it back on.
        if (refresh) {
            visitorsList.setScrollingEnabled(false);
        }

        ApiParams params = new ApiParams();
        params.addParam("user_id", session.getUserId());
        // Pages hold 20 entries, twice the size of the non-paid preview.
        params.addParam("per_page", 20);
        params.addParam("page", page);
        params.addParam("dontCheck", !refresh);

        api.sendAsync(ApiEndpoint.USER_GET_VISITORS, params, new ApiClient.ApiCallback() {

            @Override
            public void onTimeout(Exception e) {

                // A timeout stops the spinner and shows the empty state, even if earlier pages are
                // already in the grid.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        visitorsList.setScrollingEnabled(true);
                    }
                });

                emptyState.show();

            }

            @Override
            public void onError(Exception e) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                        visitorsList.setScrollingEnabled(true);
                    }
                });

                emptyState.show();

            }

            @Override
            public void onSuccess(ApiResponse response) {

                    // Feeds the request duration and the page's entry count to the scroll
                    // listener. An empty page adds an offset of 0.
                    scrollListener.onScrollSpeed(response.getDuration());
                    JsonNode body = response.getBody();

                    JsonNode entries = body.get("users");
                    scrollListener.addScrollOffset(entries.size());

                    // An empty page leaves the adapter untouched, even on refresh.
                    if (entries.size() > 0) {

                        // Keys are indexes within this page, from 0 to size minus 1, not positions
                        // in the whole grid.
                        SparseArray<User> matches = new SparseArray<>();

                        for (int i = 0; i < entries.size(); i++) {
                            JsonNode node = entries.get(i);
                            matches.put(i, new User(node));
                        }

                        // A refresh replaces the grid's items. A normal page goes through
                        // setMatches.
                        if (refresh) {
                            visitorsAdapter.replaceMatches(matches);
                        } else {
                            visitorsAdapter.setMatches(matches);
                        }

                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            visitorsList.setScrollingEnabled(true);
                        }
                    });

                    if (visitorsAdapter.getItemCount() > 0) {
                        emptyState.hide();
                    } else {
                        emptyState.show();
                    }

            }
        });

    }

}
