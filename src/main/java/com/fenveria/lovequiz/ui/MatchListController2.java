/*
 * Drives the paged match grid: it loads search results from the API into MatchesAdapter, appends
 * further pages as the user scrolls, reloads on pull-to-refresh, and keeps a bottom-sheet filter
 * in step with the server. The sheet's sliders, switch and radio groups write into plain fields
 * (distanceKm, ageMin, ageMax, onlyWithPicture, smokerFilter, childrenFilter). The apply button
 * copies those fields into a new SearchFilter2 and reloads from page 1. Every successful load
 * rebuilds matchFilter from the response and writes its values back into the sheet controls and
 * those fields. A refresh or reload locks the recycler, and each response path unlocks it and
 * stops the refresh indicator on the UI thread.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenveria.lovequiz.CustomViews.EnhancedRadioGroup;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.CommonOverlayDialog;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;
import com.fenveria.lovequiz.Helper.FullHeightBottomSheetDialog;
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
import com.fenveria.lovequiz.model.SearchFilter2;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.util.DelayedProgress;

import io.apptik.widget.MultiSlider;

import java.util.Locale;

@SuppressWarnings({"unused", "unchecked"})
public class MatchListController2 implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private static String[] sortItems = {"Neueste zuerst", "Matchfaktor"};
    private static String[] sortValues = {"newsest", "percentage"};

    private final String logTag = MatchListController2.class.getSimpleName();

    private Activity activity;
    private Context context;

    private Button noResultsButton;
    // Shown while the search finds no member; its button opens the filter sheet.
    private LinearLayout filterResultsLayout;

    // Null until the first successful load or an apply. showFilter only opens the sheet once it is
    // set, and applyFilterResults replaces it after every successful load.
    private SearchFilter2 matchFilter;
    private MatchesAdapter matchAdapter;
    private EnhancedRecyclerView matchRecycler;
    private EnhancedGridLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private EndlessScrollListener scrollListener;
    private EmptyView emptyStateView;
    private DelayedProgress delayedProgress;
    private CommonOverlayDialog noMatchesDialog;

    private View filterView;
    private BottomSheetDialog filterSheet;

    // Values picked in the filter sheet. Smoker and children use 0 for indifferent, 1 for yes and
    // 2 for no, and a distance of 0 means no limit.
    private boolean onlyWithPicture;
    private int smokerFilter, childrenFilter, distanceKm, ageMin, ageMax;

    // Makes the delayed progress appear only for the first request this controller sends; later
    // loads rely on the refresh indicator instead.
    private boolean firstLoad = true;

    private ApiClient api;
    private AuthHelper session = AuthHelper.getInstance();

    private EnhancedRadioGroup smokerGroup, childrenGroup;

    private MultiSlider distanceSlider, ageSlider;
    private TextView distanceLabel, ageLabel;
    private Switch onlyPictureSwitch;
    private Button applyButton;

    // The context must be an Activity whose layout is already set, because it is cast and then
    // used to find the grid, refresh layout, loader and no-results views.
    public MatchListController2(Context context)
    {
        this.context = context;
        this.activity = (Activity) context;
        this.matchRecycler = this.activity.findViewById(R.id.grid_all_matches);
        this.api = ApiClient.getInstance();
        this.matchAdapter = new MatchesAdapter(this.context, this.matchRecycler);
        this.refreshLayout = this.activity.findViewById(R.id.refresh_layout_all_matches);
        this.refreshLayout.setOnRefreshListener(this);
        this.delayedProgress = new DelayedProgress(this.context, this.activity.findViewById(R.id.match_list_all_loader));

        // Two columns. The same manager is handed to the endless scroll listener, so its paging
        // follows this grid.
        this.layoutManager = new EnhancedGridLayoutManager(this.context, 2);

        this.filterResultsLayout = this.activity.findViewById(R.id.no_filter_results_layout);
        noResultsButton = this.activity.findViewById(R.id.no_filter_results_button);
        noResultsButton.setOnClickListener(this);

        this.filterSheet = new FullHeightBottomSheetDialog(this.context);
        // Inflated with no parent; the sheet becomes its container through setContentView below.
        this.filterView = LayoutInflater.from(this.context).inflate(R.layout.search_list_bottom_filter, null);

        this.filterSheet.setContentView(this.filterView);

        this.matchRecycler.setLayoutManager(this.layoutManager);
        // Keeps up to 26 off-screen item views around before RecyclerView recycles them.
        this.matchRecycler.setItemViewCacheSize(26);
        this.matchRecycler.setAdapter(this.matchAdapter);

        // Scrolling near the end asks for the next page and appends it. No filter is passed, so
        // these requests carry no filter fields.
        this.scrollListener = new EndlessScrollListener(this.layoutManager) {
            @Override
            public void onLoadMore(int page) {
                loadMatches(false, page, null);
            }
        };

        this.scrollListener.setScalingEnabled(true);
        this.matchRecycler.addOnScrollListener(scrollListener);
        this.matchRecycler.setScrollTopButton(this.activity.findViewById(R.id.grid_all_matches_scroll_top));

        // The empty view's button shares this controller's onClick with the apply, no-results and
        // adapter extra buttons; onClick tells them apart by view id.
        this.emptyStateView = new EmptyView(this.context);
        this.emptyStateView.setImageResource(R.drawable.ic_no_matches);
        this.emptyStateView.setTitleResource(R.string.matches_no_items_heading);
        this.emptyStateView.setDescriptionResource(R.string.matches_no_items_description);
        this.emptyStateView.setButtonTextResource(R.string.matches_no_items_button);
        this.emptyStateView.setButtonClickListener(this);

        this.noMatchesDialog = new CommonOverlayDialog(this.context);
        this.noMatchesDialog.setHeader(CommonOverlayDialog.OverlayHeader.QA_GAME);
        this.noMatchesDialog.setTitle(this.context.getResources().getString(R.string.match_list_more_matches_title));
        this.noMatchesDialog.setMessage(this.context.getResources().getString(R.string.match_list_more_matches_description));
        this.noMatchesDialog.setButtonText(this.context.getResources().getString(R.string.match_list_more_matches_button_text));
        // Closes the dialog and replaces this screen with the quiz in its plain mode, the same
        // path as the empty view's button in onClick.
        this.noMatchesDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MatchListController2.this.noMatchesDialog.dismiss();

                QuizState data = new QuizState(QuizState.QuizScreen.PLAIN);

                Intent quizIntent = new Intent(MatchListController2.this.activity, QAGameActivity.class);
                quizIntent.putExtra("data", data);
                MatchListController2.this.activity.startActivity(quizIntent);
                MatchListController2.this.activity.finish();
            }
        });
        this.noMatchesDialog.setCloseButtonText(this.context.getResources().getString(R.string.common_dialog_button_close));
        this.noMatchesDialog.setCancelable(true);


        // ==============================================================================================
        //
        // COLLECT FILTER VIEW ITEMS =====================================================================
        //
        // ==============================================================================================
        this.applyButton = this.filterView.findViewById(R.id.match_list_filter_apply);
        this.applyButton.setOnClickListener(this);

        this.distanceSlider = this.filterView.findViewById(R.id.match_list_filter_distance);
        this.distanceLabel = this.filterView.findViewById(R.id.match_list_filter_distance_label);
        this.distanceSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                // The slider's last position stands for "no limit". For example, if the max were
                // 200, moving to 200 stores 0 and shows the indifferent label.
                if(value == multiSlider.getMax())
                {
                    MatchListController2.this.distanceLabel.setText("Umkreis: Egal");
                    MatchListController2.this.distanceKm = 0;
                    return;
                }

                MatchListController2.this.distanceKm = value;

                // At position 0 the distance is stored as 0 but the label keeps its previous text.
                if (MatchListController2.this.distanceKm > 0)
                {
                    MatchListController2.this.distanceLabel.setText(String.format(Locale.getDefault(), "Umkreis: %d km", value));
                }
            }
        });


        this.ageSlider = this.filterView.findViewById(R.id.match_list_filter_age);
        this.ageLabel = this.filterView.findViewById(R.id.match_list_filter_age_label);
        this.ageSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
            @Override
            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {

                // Thumb 0 is the lower bound and thumb 1 the upper. The label prints both fields,
                // so moving one thumb keeps showing the other's last value.
                if (thumbIndex == 0) {
                    MatchListController2.this.ageMin = value;
                }

                if (thumbIndex == 1) {
                    MatchListController2.this.ageMax = value;
                }

                MatchListController2.this.ageLabel.setText(String.format(Locale.getDefault(), "Alter: %d - %d Jahre", ageMin, ageMax));
            }
        });

        this.onlyPictureSwitch = this.filterView.findViewById(R.id.match_list_filter_only_picture);
        this.onlyPictureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isSwitchedOn) {
                MatchListController2.this.onlyWithPicture = isSwitchedOn;
            }
        });

        this.smokerGroup = this.filterView.findViewById(R.id.match_list_filter_smoker);
        this.smokerGroup.setTransitionListener(Transitions.newColorListener());
        this.smokerGroup.addSelectionListener(new EnhancedRadioGroup.SelectionListener() {
            @Override
            public void onChecked(RadioGroup group, View checkedView, int checkedId) {
                // Maps the checked radio id to the 0/1/2 code; any id not listed in
                // smokerIdToValue gives 0.
                MatchListController2.this.smokerFilter = MatchListController2.this.smokerIdToValue(checkedId);
            }
        });

        this.childrenGroup = this.filterView.findViewById(R.id.match_list_filter_children);
        this.childrenGroup.setTransitionListener(Transitions.newColorListener());
        this.childrenGroup.addSelectionListener(new EnhancedRadioGroup.SelectionListener() {
            @Override
            public void onChecked(RadioGroup group, View checkedView, int checkedId) {
                // Same mapping as the smoker group, through childrenIdToValue.
                MatchListController2.this.childrenFilter = MatchListController2.this.childrenIdToValue(checkedId);
            }
        });
        // ==============================================================================================
        //
        // COLLECT FILTER VIEW ITEMS [END] ===============================================================
        //
        // ==============================================================================================
    }

    /**
     * Handle all on click events
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The ids are distinct, so at most one branch acts. The dialog is shown only when not
        // already visible, so repeated taps do not open it again.
        if(id == MatchesAdapter.getAdditionalButtonId() && !noMatchesDialog.isShowing())
        {
            this.noMatchesDialog.show();
        }

        if(id == EmptyView.getButtonId())
        {
            QuizState data = new QuizState(QuizState.QuizScreen.PLAIN);

            Intent quizIntent = new Intent(this.activity, QAGameActivity.class);
            quizIntent.putExtra("data", data);
            this.activity.startActivity(quizIntent);
            this.activity.finish();
        }

        if(id == R.id.match_list_filter_apply)
        {
            // A fresh filter built from the sheet's current fields. It drives the page-1 reload
            // and is then replaced by the filter parsed from that response.
            this.matchFilter = new SearchFilter2();
            this.matchFilter.setDistance(this.distanceKm);
            this.matchFilter.setAgeFrom(this.ageMin);
            this.matchFilter.setAgeTo(this.ageMax);
            this.matchFilter.setImageOnly(onlyWithPicture);
            this.matchFilter.setSmoker(smokerFilter);
            this.matchFilter.setKids(childrenFilter);
            this.showFilter(false);
            this.reloadFromTop();
        }

        if(id == R.id.no_filter_results_button)
        {
            this.showFilter(true);
        }
    }

    /**
     * Clears the list and loads data with new filter from top.
     */
    private void reloadFromTop()
    {
        // The recycler stays locked until the load returns. loadMatches unlocks it on success,
        // timeout or error.
        this.refreshLayout.setRefreshing(true);
        this.matchRecycler.lock();
        // The paging reset and the page-1 load wait until the scroll to top finishes. The load is
        // a refresh, so its result replaces the list rather than appending.
        this.matchRecycler.scrollToTop(new EnhancedRecyclerView.ScrollTopCallback() {
            @Override
            public void onScrollTopComplete() {
                MatchListController2.this.scrollListener.reset();
                MatchListController2.this.loadMatches(true, 1, MatchListController2.this.matchFilter);
            }
        });
    }

    /**
     * Loads matches
     */
    public void loadFirstPage()
    {
        // Plain first page: not a refresh, so the result goes to the adapter's setMatches, and no
        // filter fields are sent.
        this.loadMatches(false, 1, null);
    }

    /**
     * Returns the filter visibility state
     */
    public boolean isFilterShowing()
    {
        return this.filterSheet.isShowing();
    }

    /**
     * Dynamically show the filter bottom sheet dialog.
     */
    public void showFilter(boolean show)
    {
        // Opening requires matchFilter, which is set after the first successful load or an apply;
        // before that, a request to show does nothing. Closing always dismisses.
        if(show)
        {
            if(this.matchFilter != null)
            {
                this.filterSheet.show();
            }
        }
        else {
            this.filterSheet.dismiss();
        }
    }

    /**
     * Triggered by the SwiperRefreshLayout. Resets the list and reloads.
     */
    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads page 1 without a filter and replaces the list. The lock is
        // posted to the UI thread and is released by whichever load callback runs.
        this.scrollListener.reset();

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MatchListController2.this.matchRecycler.lock();
            }
        });

        this.loadMatches(true, 1, null);
    }

    /**
     * Load matches from API
     * @param isRefresh - determines whether to add the page or refresh the if with new data
     * @param page - the page to load
     * @param filter - nullable filter
     */
    private void loadMatches(final boolean isRefresh, final int page, SearchFilter2 filter)
    {
        if(this.firstLoad)
        {
            this.delayedProgress.show();
            this.firstLoad = false;
        }

        ApiParams params = new ApiParams();
        params.addParam("user_id", this.session.getUserId());
        // The page size equals the scroll listener's threshold, and page numbers start at 1.
        params.addParam("per_page", this.scrollListener.getThreshold());
        params.addParam("page", page);

        if(filter != null)
        {
            // Only reloadFromTop passes a filter, so only the first page after an apply sends
            // filter fields.
            params.putAll(filter.toRequestParams());
        }

        this.api.sendAsync(ApiEndpoint.GET_SEARCH, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {

                // The request duration, the total count and the number of users received are fed
                // to the scroll listener for its paging.
                MatchListController2.this.scrollListener.onScrollSpeed(response.getDuration());

                try {
                    final JsonNode data = response.getBody();
                    final JsonNode users = data.get("users");

                    // total is the full result count, not the size of this page. A missing total
                    // makes get return null, which throws and is handled by the catch below.
                    MatchListController2.this.matchAdapter.setFilterCount(data.get("total").asInt());

                    MatchListController2.this.scrollListener.onScrollIdle(data.get("total").asInt());

                    MatchListController2.this.scrollListener.addScrollOffset(users.size());

                    SparseArray<User> incomeData = new SparseArray<>();

                    // Users are keyed 0..n-1 in response order; an empty users array gives an
                    // empty SparseArray.
                    for(int i = 0; i < users.size(); i++)
                    {
                        JsonNode item = users.get(i);
                        incomeData.put(i, new User(item));
                    }

                    // A refresh replaces the shown matches; otherwise the page goes to setMatches.
                    if(isRefresh)
                    {
                        MatchListController2.this.matchAdapter.replaceMatches(incomeData);
                    }
                    else {
                        MatchListController2.this.matchAdapter.setMatches(incomeData);
                    }

                    MatchListController2.this.delayedProgress.hide();

                    // The no-results layout appears only when total is 0, and the next successful
                    // load with results hides it again.
                    final boolean noResults = data.get("total").asInt() == 0;
                    MatchListController2.this.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MatchListController2.this.refreshLayout.setRefreshing(false);
                            MatchListController2.this.matchRecycler.unlock();
                            MatchListController2.this.filterResultsLayout.setVisibility(noResults ? View.VISIBLE : View.GONE);
                        }
                    });
                    // Rebuilds matchFilter from the response, so the sheet shows the filter the
                    // server applied rather than only what was last chosen.
                    MatchListController2.this.applyFilterResults(data);
                }
                catch(Exception e) {
                    // With Jackson, a missing users or total field makes get return null and ends
                    // here. The progress, refresh indicator and lock are then released as on error.
                    Log.e(MatchListController2.this.logTag, e.getMessage(), e);
                    onError(e);
                }
            }

            @Override
            public void onTimeout(Exception e) {
                // Timeout and error release the same state as success, but leave the list and the
                // no-results layout unchanged.
                MatchListController2.this.delayedProgress.hide();
                MatchListController2.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MatchListController2.this.refreshLayout.setRefreshing(false);
                        MatchListController2.this.matchRecycler.unlock();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                MatchListController2.this.delayedProgress.hide();
                MatchListController2.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MatchListController2.this.refreshLayout.setRefreshing(false);
                        MatchListController2.this.matchRecycler.unlock();
                    }
                });
            }
        });
    }

    private void applyFilterResults(JsonNode data)
    {
        // The response body is parsed into a new filter, replacing any filter built on apply.
        this.matchFilter = new SearchFilter2(data);

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A positive distance moves the thumb to that value, and 0 moves it to the end,
                // which means no limit. A negative value changes neither the thumb nor distanceKm.
                if(MatchListController2.this.matchFilter.getDistance() > 0)
                {
                    MatchListController2.this.distanceSlider.getThumb(0).setValue(MatchListController2.this.matchFilter.getDistance());
                    MatchListController2.this.distanceKm = MatchListController2.this.matchFilter.getDistance();
                }
                else if(MatchListController2.this.matchFilter.getDistance() == 0)
                {
                    // A distance of 0 means no limit, shown at the end of the slider
                    MatchListController2.this.distanceSlider.getThumb(0).setValue(MatchListController2.this.distanceSlider.getMax());
                    MatchListController2.this.distanceKm = MatchListController2.this.matchFilter.getDistance();
                }

                MatchListController2.this.ageSlider.getThumb(0).setValue(MatchListController2.this.matchFilter.getAgeFrom());
                // The fields are assigned as well, so the next apply sends the values now shown.
                MatchListController2.this.ageMin = MatchListController2.this.matchFilter.getAgeFrom();

                MatchListController2.this.ageSlider.getThumb(1).setValue(MatchListController2.this.matchFilter.getAgeTo());
                MatchListController2.this.ageMax = MatchListController2.this.matchFilter.getAgeTo();

                MatchListController2.this.onlyPictureSwitch.setChecked(MatchListController2.this.matchFilter.isImageOnly());
                // Codes other than 1 and 2 select the indifferent button.
                MatchListController2.this.smokerGroup.check(MatchListController2.this.smokerValueToId(MatchListController2.this.matchFilter.getSmoker()));
                MatchListController2.this.childrenGroup.check(MatchListController2.this.childrenValueToId(MatchListController2.this.matchFilter.getKids()));
            }
        });
    }

    // Inverse of childrenIdToValue: 1 selects yes, 2 selects no, and anything else selects
    // indifferent.
    private int childrenValueToId(int value)
    {
        switch (value) {
            case 1:
                return R.id.match_list_filter_children_yes;
            case 2:
                return R.id.match_list_filter_children_no;
            default:
            case 0:
                return R.id.match_list_filter_children_indifferent;
        }
    }

    // Inverse of smokerIdToValue: 1 selects yes, 2 selects no, and anything else selects
    // indifferent.
    private int smokerValueToId(int value)
    {
        switch (value) {
            case 1:
                return R.id.match_list_filter_smoker_yes;
            case 2:
                return R.id.match_list_filter_smoker_no;
            default:
            case 0:
                return R.id.match_list_filter_smoker_indifferent;
        }
    }

    // Turns a checked children button id into the code sent as kids; unknown ids give 0, the same
    // as indifferent.
    private int childrenIdToValue(int id)
    {
        switch (id) {
            case R.id.match_list_filter_children_yes:
                return 1;
            case R.id.match_list_filter_children_no:
                return 2;
            case R.id.match_list_filter_children_indifferent:
                return 0;
            default:
                return 0;
        }
    }

    // Turns a checked smoker button id into the code sent as smoker; unknown ids give 0, the same
    // as indifferent.
    private int smokerIdToValue(int id)
    {
        switch (id) {
            case R.id.match_list_filter_smoker_yes:
                return 1;
            case R.id.match_list_filter_smoker_no:
                return 2;
            case R.id.match_list_filter_smoker_indifferent:
                return 0;
            default:
                return 0;
        }
    }
}
