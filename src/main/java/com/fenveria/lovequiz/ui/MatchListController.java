package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenveria.lovequiz.CustomViews.EnhancedRadioGroup;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.CommonOverlayDialog;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedGridLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.MatchesAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.model.SearchFilter;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.util.DelayedProgress;

import io.apptik.widget.MultiSlider;

import java.util.Locale;

/**
 * Shows matches in a two-column grid with endless paging, pull-to-refresh and a bottom-sheet
 * filter for distance, age range and sort order. Applying the filter sends maxDistance, ageFrom,
 * ageTo and sortOrder to the server and reloads page 1. The filter in each server response then
 * drives the sheet's controls through updateFilter.
 */
public class MatchListController implements
    SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
    EnhancedRadioGroup.SelectionListener {

    /**
     * Tag for the log entry written when a match response cannot be parsed.
     */
    private final String TAG = MatchListController.class.getSimpleName();

    /**
     * Private properties
     */
    private MatchesAdapter adapter;

    private Context context;

    private Activity activity;

    private EnhancedRecyclerView recyclerView;

    private SwipeRefreshLayout refreshLayout;

    private DelayedProgress loader;

    private EnhancedGridLayoutManager layoutManager;

    private LinearLayout emptyLayout;

    private Button retryButton;

    private BottomSheetDialog filterSheet;

    private View filterView;

    private SearchFilter filter;

    /**
     * 0 sorts by date, 1 by match percentage. saveFilterSettings sends it only when it is above
     * -1.
     */
    private int sortOrder;

    /**
     * 0 stands for no distance limit. The distance listener stores 0 when its thumb is at the
     * slider maximum, and updateFilter maps 0 back to that position.
     */
    private int maxDistance;

    private EnhancedRadioGroup sortGroup;

    /**
     * Lower bound from age thumb 0. ageTo holds the upper bound from thumb 1.
     */
    private int ageFrom;

    private int ageTo;

    /**
     * Index follows the sort values used by getSortMode: 0 is by date, 1 is by percentage.
     */
    private static final String[] sortLabels = {"Neueste zuerst", "Matchfaktor"};

    private static final String[] sortKeys = {"newsest", "percentage"};

    private EndlessScrollListener endlessScroll;

    private EmptyView emptyState;

    private CommonOverlayDialog moreMatchesCard;

    private ApiClient api = ApiClient.getInstance();

    private AuthHelper session = AuthHelper.getInstance();

    private Button applyButton;

    private MultiSlider distanceSlider;

    private TextView distanceLabel;

    private MultiSlider ageSlider;

    private TextView ageLabel;

    /**
     * The following variables are used to check if the filters were applied
     */
    private SearchFilter appliedFilter = new SearchFilter();

    /**
     * Only the first loadMatches call shows the progress loader. Later loads show the swipe
     * refresh indicator instead.
     */
    private boolean firstLoad = true;

    /**
     * Public constructor
     *
     * @param context
     */
    public MatchListController(Context context) {

        // Initialize the context
        this.context = context;

        // Cast the context to an activity
        this.activity = (Activity)context;

        // Initialize the recycler view
        this.recyclerView = (EnhancedRecyclerView) activity.findViewById(R.id.grid_all_matches);

        // Initialize the adapter
        this.adapter = new MatchesAdapter(context, this.recyclerView);

        // Initialize the refresh layout
        this.refreshLayout = (SwipeRefreshLayout) activity.findViewById(
            R.id.refresh_layout_all_matches
        );

        // Set the on refresh listener
        this.refreshLayout.setOnRefreshListener(this);

        // Initialize the loader
        this.loader = new DelayedProgress(
            context,
            (ProgressBar)activity.findViewById(R.id.match_list_all_loader)
        );

        // Initialize the layout manager
        this.layoutManager = new EnhancedGridLayoutManager(context, 2);

        // Let's get the empty layout
        this.emptyLayout = (LinearLayout) activity.findViewById(R.id.no_filter_results_layout);

        // Let's get the retry button
        this.retryButton = (Button) activity.findViewById(R.id.no_filter_results_button);

        // Add the click listener
        retryButton.setOnClickListener(this);

        // Create the bottom sheet
        this.filterSheet = new BottomSheetDialog(this.context);

        // Let's get the layout
        this.filterView = LayoutInflater.from(context).inflate(
            R.layout.match_list_bottom_filter, null
        );

        // Set the content
        filterSheet.setContentView(filterView);

        // Let's get the sort group
        this.sortGroup = (EnhancedRadioGroup) this.filterView.findViewById(
            R.id.match_list_filter_sorting
        );

        // Set the transition listener
        this.sortGroup.setTransitionListener(Transitions.newColorListener());

        // Set the selection listener
        this.sortGroup.addSelectionListener(this);

        // Set the layout manager
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Preload some items to smooth the scrolling
        this.recyclerView.setItemViewCacheSize(26);

        // Assign the adapter to the recycler view
        this.recyclerView.setAdapter(this.adapter);

        // Create the on scroll listener
        this.endlessScroll = new EndlessScrollListener(this.layoutManager) {

            // Further pages are appended (refresh false) using the filter from the latest server
            // response.
            @Override
            public void onLoadMore(int page) {

                // Load matches
                loadMatches(false, page, filter);
            }

        };

        // Enable scaling
        this.endlessScroll.setScalingEnabled(true);

        // Add the on scroll listener
        this.recyclerView.addOnScrollListener(this.endlessScroll);

        // Set the scroll top button
        this.recyclerView.setScrollTopButton(
            activity.findViewById(R.id.grid_all_matches_scroll_top)
        );

        // Set the additional button
        this.adapter.addAdditionalButton("Noch mehr Matches", this);

        // Create the empty state
        this.emptyState = new EmptyView(context);

        // Set the image
        this.emptyState.setImageResource(R.drawable.ic_no_matches);

        // Set the title
        this.emptyState.setTitleResource(R.string.matches_no_items_heading);

        // Set the description
        this.emptyState.setDescriptionResource(R.string.matches_no_items_description);

        // Set the button text
        this.emptyState.setButtonTextResource(R.string.matches_no_items_button);

        // Set the click listener
        this.emptyState.setButtonClickListener(this);

        // Create the more matches card
        this.moreMatchesCard = new CommonOverlayDialog(this.context);

        // Set the header image
        this.moreMatchesCard.setHeader(CommonOverlayDialog.OverlayHeader.QA_GAME);

        // Set the title
        this.moreMatchesCard.setTitle(
            context.getResources().getString(R.string.match_list_more_matches_title)
        );

        // Set the message
        this.moreMatchesCard.setMessage(
            context.getResources().getString(R.string.match_list_more_matches_description)
        );

        // Set the button text
        this.moreMatchesCard.setButtonText(
            context.getResources().getString(R.string.match_list_more_matches_button_text)
        );

        // Set the button click listener
        this.moreMatchesCard.setButtonClickListener(new View.OnClickListener() {

            // Opens a plain quiz and finishes this activity, so Back does not return to the list.
            @Override
            public void onClick(View view) {

                // Hide the more matches card
                moreMatchesCard.dismiss();

                // Initialize the quiz state
                QuizState quizState = new QuizState(QuizState.QuizScreen.PLAIN);

                // Initialize the intent
                Intent gameIntent = new Intent(activity, QAGameActivity.class);

                // Set the data as serializable
                gameIntent.putExtra("data", quizState);

                // Start the activity
                activity.startActivity(gameIntent);

                // Finish the call
                activity.finish();
            }
        });

        // Set the close button text
        this.moreMatchesCard.setCloseButtonText(
            context.getResources().getString(R.string.common_dialog_button_close)
        );

        // Enable the cancellation
        this.moreMatchesCard.setCancelable(true);

        // Let's get the apply button
        this.applyButton = this.filterView.findViewById(R.id.match_list_filter_apply);

        // Set the click listener
        this.applyButton.setOnClickListener(this);

        // Let's get the distance slider
        this.distanceSlider = this.filterView.findViewById(R.id.match_list_filter_distance);

        // Let's get the distance label
        this.distanceLabel = this.filterView.findViewById(R.id.match_list_filter_distance_label);

        // Listen to changes
        this.distanceSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            // The slider's maximum position means "any distance" and is stored as 0. For example,
            // a thumb at 50 stores 50 and shows "Umkreis: 50 km", while a thumb at the maximum
            // stores 0 and shows "Umkreis: Egal".
            @Override
            public void onValueChanged(MultiSlider slider, MultiSlider.Thumb thumb, int thumbIndex, int value) {

                // Check if the value equals the upper limit
                if (value == slider.getMax()) {
                    distanceLabel.setText("Umkreis: Egal");
                    maxDistance = 0;
                    return;
                }

                // Set the distance
                maxDistance = value;

                // Check if there is a max distance
                if (maxDistance > 0) {
                    distanceLabel.setText(String.format(
                        Locale.getDefault(), "Umkreis: %d km", value
                    ));
                }
            }
        });

        // Let's get the age slider
        this.ageSlider = this.filterView.findViewById(R.id.match_list_filter_age);

        // Let's get the age label
        this.ageLabel = this.filterView.findViewById(R.id.match_list_filter_age_label);

        // Listen to changes
        this.ageSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            // Only the moved thumb's bound is updated, and the label shows both. For example,
            // thumbs at 25 and 35 show "Alter: 25 - 35 Jahre". Until a thumb moves or updateFilter
            // runs, its bound keeps its earlier value.
            @Override
            public void onValueChanged(MultiSlider slider, MultiSlider.Thumb thumb, int thumbIndex, int value) {

                // Check if the thumb index equals 0
                if (thumbIndex == 0) {
                    ageFrom = value;
                }

                // Check if the thumb index equals 1
                if (thumbIndex == 1) {
                    ageTo = value;
                }

                // Set the label value
                ageLabel.setText(String.format(
                    Locale.getDefault(), "Alter: %d - %d Jahre", ageFrom, ageTo
                ));
            }
        });

        // Set the click listener
        this.adapter.setFilterClickListener(this);
    }

    /**
     * Handle click events :)
     *
     * @param view
     */
    @Override
    public void onClick(View view) {

        // Get the ID
        int eventID = view.getId();

        // Check if the more matches button was pressed
        if (eventID == MatchesAdapter.getAdditionalButtonId()) {

            // Show the more matches card if it is not showing already
            if (!moreMatchesCard.isShowing()) {
                // Skips show() when the card is already visible, which happens when the button is
                // tapped again.
                moreMatchesCard.show();
            }
        }

        // Check if the empty state button was pressed
        if (eventID == EmptyView.getButtonId()) {

            // Initialize the quiz state
            QuizState quizState = new QuizState(QuizState.QuizScreen.PLAIN);

            // Initialize the intent
            Intent gameIntent = new Intent(activity, QAGameActivity.class);

            // Set the data as serializable
            gameIntent.putExtra("data", quizState);

            // Start the activity
            activity.startActivity(gameIntent);

            // Finish the call
            activity.finish();
        }

        // Apply the filter settings
        if (eventID == R.id.match_list_filter_apply) {

            // Create a new search filter
            filter = new SearchFilter();

            // Set the max distane
            filter.setDistance(maxDistance);

            // Set the sort mode
            filter.setSort(getSortMode());

            // Set the ages
            filter.setAgeFrom(ageFrom);
            // The server receives the fields themselves, not this object. The response to the
            // following reload replaces filter through updateFilter.
            filter.setAgeTo(ageTo);

            // Hide the filter
            showFilter(false);

            // Save the filter
            saveFilterSettings(false);
        }

        // Check if the retry button was pressed
        if (eventID == R.id.no_filter_results_button) {

            // Show the filter sheet
            showFilter(true);
        }

        // Sort based on the receiving time
        if (eventID == MatchesAdapter.getFilterButtonId()) {

            // Set the sort oredr
            filter.setSort(0);

            // Assign the sort order
            sortOrder = 0;

            // Select the option
            selectSortOption(sortOrder);

            // Save the settings
            this.saveFilterSettings(false);
        }
    }

    /**
     * Get the sort mode
     *
     * @return
     */
    private int getSortMode() {

        // Get the sort order
        int sortMode;

        // Switch based on the checked id
        switch (sortGroup.getCheckedRadioButtonId()) {

            // Sort value 0, the same value selectSortOption maps back to this button.
            case R.id.match_list_filter_sort_by_date:

                // Set the sort value
                sortMode = 0;

                // Exit here
                break;

            case R.id.match_list_filter_sort_by_percentage:

                // Set the sort value
                sortMode = 1;

                // Exit here
                break;

            // Nothing checked falls back to date sorting.
            default:

                // Set the sort value
                sortMode = 0;
        }

        // Return the sort mode
        return sortMode;
    }

    /**
     * Load the first page of matches from the API
     */
    public void loadFirstPage() {

        // Load matches
        loadMatches(false, 1, this.filter);
    }

    /**
     * Check if filter is showing..
     *
     * @return Boolean flag if the filter was shown
     */
    public boolean isFilterShowing() {

        // Check if the filter is still showing
        return filterSheet.isShowing();
    }

    /**
     * Save the filter settings
     */
    private void saveFilterSettings(boolean refresh) {

        // Initialize the params
        ApiParams profileParams = new ApiParams();

        // Check if the sort order shall be applied
        if (sortOrder > -1) {

            // Add the sort param
            profileParams.addParam("filter_matches_sort", sortOrder);
        }

        // Add the distance
        profileParams.addParam("filter_matches_distance", maxDistance);

        // Add the age parameters
        profileParams.addParam("filter_matches_age_from", ageFrom);
        // Distance and ages are always sent, so 0 for distance is sent as well.
        profileParams.addParam("filter_matches_age_to", ageTo);

        // Lock the recycler view
        activity.runOnUiThread(new Runnable() {
            // The list stays locked and the indicator spinning until a reload in loadMatches
            // finishes and releases them on the UI thread.
            @Override
            public void run() {

                // Lock the refresh layout
                refreshLayout.setRefreshing(true);

                // Lock the recycler view
                recyclerView.lock();
            }
        });

        // Send the data
        api.sendAsync(
            ApiEndpoint.SETTINGS_SAVE_FILTER_SETTINGS,
            profileParams,
            new ApiClient.ApiCallback() {

                // Paging is reset only after the scroll to top has finished. Page 1 is then loaded
                // with refresh set, so the adapter replaces its items instead of appending to
                // them.
                @Override
                public void onSuccess(ApiResponse result) {

                    // Scroll the recycler view to top
                    recyclerView.scrollToTop(new EnhancedRecyclerView.ScrollTopCallback() {
                        @Override
                        public void onScrollTopComplete() {

                            // Reset the load more
                            endlessScroll.reset();

                            // Reload the matches
                            loadMatches(true, 1, filter);
                        }
                    });
                }

                @Override
                public void onTimeout(Exception ex) {
                    releaseList();
                }

                @Override
                public void onError(Exception ex) {
                    releaseList();
                }

            }
        );
    }

    /**
     * Hide the refresher and unlock the recycler view on the main thread
     */
    private void releaseList() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
                recyclerView.unlock();
            }
        });
    }

    /**
     * Select the sort option
     *
     * @param sortOrder
     */
    private void selectSortOption(int sortOrder) {

        // Switch based on the sort order
        switch (sortOrder) {

            // Newsest first
            case 0:

                // Check the date option
                sortGroup.check(R.id.match_list_filter_sort_by_date);

                // Exit the switch
                break;

            // Matchfaktor
            case 1:

                // Check the percentage option
                sortGroup.check(R.id.match_list_filter_sort_by_percentage);

                // Exit the switch
                break;

        }
    }

    /**
     * Show or hide the filter sheet
     *
     * @param show Should the sheet be shown or hidden
     */
    public void showFilter(boolean show) {

        // Check if the filter was set
        if (show) {

            // Check if filter is available
            if (this.filter != null) {

                // Show the filter
                this.filterSheet.show();
            }

            // Exit call
            return;
        }

        // Hide the filter
        this.filterSheet.dismiss();
    }

    /**
     * Listen to refresh event on the swipe refresh layout
     */
    @Override
    public void onRefresh() {

        // Reset the load more
        endlessScroll.reset();

        // Lock the recycler view
        activity.runOnUiThread(new Runnable() {
            // Locking has to run on the UI thread. The reload below replaces the items from page
            // 1.
            @Override
            public void run() {
                recyclerView.lock();
            }
        });

        // Load matches
        loadMatches(true, 1, this.filter);
    }

    /**
     * Load matches from the API
     *
     * @param refresh
     * @param page
     * @param filter
     */
    private void loadMatches(final boolean refresh, int page, SearchFilter filter) {

        // Check if this is the first time the data is loaded
        if (firstLoad) {

            // Show the loader
            this.loader.show();

            // Untag the flag after this run
            this.firstLoad = false;
        }

        // Initialize the params
        ApiParams apiParams = new ApiParams();

        // Set the necessary params
        apiParams.addParam("user_id", this.session.getUserId());
        // Page size follows endlessScroll's threshold, so changing the threshold changes what the
        // server is asked for.
        apiParams.addParam("per_page", this.endlessScroll.getThreshold());
        // Pages start at 1. Refreshes and loadFirstPage always request page 1.
        apiParams.addParam("page", page);

        // Send the data
        api.sendAsync(
            ApiEndpoint.GET_FILTERED_TOP_MATCHES,
            apiParams,
            new ApiClient.ApiCallback() {

                // The response duration is passed on before parsing, so it is recorded even when
                // parsing fails. The body must contain "users", "filter.sort.is_filtered" and
                // "total", while "unread_count" is optional. A missing required key throws inside
                // the try, and the remaining steps are skipped, but the catch still hides the
                // loader and unlocks the list.
                @Override
                public void onSuccess(ApiResponse result) {

                    // Let the scroller know how fast the items were loaded
                    endlessScroll.onScrollSpeed(result.getDuration());

                    try {

                        // Let's init the root node
                        JsonNode rootNode = result.getBody();

                        // Get the users node
                        JsonNode nodeData = rootNode.get("users");

                        // Let's get the filtered status
                        boolean filtered = rootNode.get("filter").get("sort").get("is_filtered").asBoolean();

                        // Check if this is the pending status
                        adapter.setHasFilter(filtered);

                        // Tell the adapter what type of item is on this position
                        adapter.setFilterCount(rootNode.get("total").asInt());

                        // Check if the unread count is available
                        if (rootNode.has("unread_count")) {

                            // Set the unread count
                            adapter.setFilterCount(rootNode.get("unread_count").asInt());
                        }

                        // Tell the endless scroller that the user is idling
                        endlessScroll.onScrollIdle(rootNode.get("total").asInt());

                        // Add the number of items to the scroller
                        endlessScroll.addScrollOffset(nodeData.size());

                        // Let's loop through the data
                        SparseArray<User> usersArray = new SparseArray<User>();

                        // Let's loop throug the list
                        for (int index = 0; index < nodeData.size(); index++) {

                            // Let's get the user node
                            JsonNode userNode = nodeData.get(index);

                            // Init the user model
                            usersArray.put(index, new User(userNode));
                        }

                        // Check if this is a refresh
                        if (refresh) {

                            // Replace the items
                            adapter.replaceMatches(usersArray);
                        } else {

                            // Assign the user object to the adapter
                            adapter.setMatches(usersArray);
                        }

                        // Stop the loader
                        loader.hide();

                        // Update the filter
                        updateFilter(rootNode);

                        // Update the UI on the main thread
                        activity.runOnUiThread(new Runnable() {
                            // The callback may run off the main thread, so view changes are
                            // posted. Unlocking happens only after the adapter has received the
                            // items.
                            @Override
                            public void run() {

                                // Hide the refresher
                                refreshLayout.setRefreshing(false);

                                // Unlock the recycler view after the items were set
                                recyclerView.unlock();
                            }
                        });

                    } catch (Exception ex) {

                        // Check the call
                        Log.e(TAG, ex.getMessage(), ex);
                        onError(ex);
                    }
                }

                // A timeout hides the loader, clears the refresh indicator and unlocks the list.
                @Override
                public void onTimeout(Exception ex) {

                    // Stop the loader
                    loader.hide();

                    // Update the UI on the main threat
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.unlock();
                        }
                    });
                }

                // An error hides the loader, clears the refresh indicator and unlocks the list.
                @Override
                public void onError(Exception ex) {

                    // Stop the loader
                    loader.hide();

                    // Update the UI on the main threat
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                            recyclerView.unlock();
                        }
                    });
                }
            }
        );
    }

    /**
     * Update the filter
     */
    private void updateFilter(JsonNode node) {

        // Get the filter object
        this.filter = new SearchFilter(node);

        // Check if the filters were applied
        if (!this.filter.equals(this.appliedFilter)) {

            // Update the applied filter
            this.appliedFilter = this.filter;

            // Update the UI
            this.activity.runOnUiThread(new Runnable() {
                // filter is replaced by each server response, but the controls are reset only when
                // it differs from the last applied one. This way, paging with an unchanged filter
                // keeps slider edits that have not been applied yet. emptyLayout shows when the
                // filter matches nothing, and emptyState shows when there are no matches at all.
                @Override
                public void run() {

                    // Check if the distance is set
                    if (filter.getDistance() > 0) {
                        // A positive distance moves the first thumb to it, and 0 puts the thumb at
                        // the maximum ("Egal"). A negative distance leaves both the slider and
                        // maxDistance as they were.
                        distanceSlider.getThumb(0).setValue(filter.getDistance());
                        maxDistance = filter.getDistance();
                    } else if (filter.getDistance() == 0) {
                        distanceSlider.getThumb(0).setValue(distanceSlider.getMax());
                        maxDistance = filter.getDistance();
                    }

                    // Set the age from
                    ageSlider.getThumb(0).setValue(filter.getAgeFrom());
                    // The fields are assigned along with the thumbs, so a save right after sends
                    // the server's values even if no thumb moved.
                    ageFrom = filter.getAgeFrom();

                    // Set the age to
                    ageSlider.getThumb(1).setValue(filter.getAgeTo());
                    ageTo = filter.getAgeTo();

                    // Select the sort option
                    selectSortOption(filter.getSort());

                    // Update the sort order
                    sortOrder = filter.getSort();

                    // Check if there are any matches for the filter
                    emptyLayout.setVisibility(
                        (filter.getFilteredCount() == 0) ? View.VISIBLE : View.GONE
                    );

                    // Check if there are any items
                    emptyState.setVisible((filter.getTotal() == 0));
                }
            });
        }
    }

    /**
     * Only the local sort order changes here. It reaches the server with the next save.
     */
    @Override
    public void onChecked(RadioGroup rg, View view, int id) {

        // Update the sort order
        sortOrder = getSortMode();
    }
}
