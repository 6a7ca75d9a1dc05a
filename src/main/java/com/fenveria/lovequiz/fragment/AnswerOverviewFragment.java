/*
 * Shows a vertical list of the user's answered questions fetched from the server, with a delayed
 * loader while the request runs and an empty view whose button starts a new game. newInstance
 * stores the QuizState in a static field that every instance reads; its total count is sent as the
 * only category and is copied into the game started from the empty view. Loading starts from
 * onLayoutReady and runs again from onActivityResult, and each non-empty response is diffed into
 * the adapter created in onCreate. Both onAttach overloads capture the context and activity before
 * onCreate and onCreateView use them.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.AnswerListAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.LayoutReadyFragment;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.util.DelayedProgress;

public class AnswerOverviewFragment extends LayoutReadyFragment {

    private AnswerListAdapter adapter;
    private EnhancedRecyclerView recyclerView;
    private DelayedProgress loaderView;
    private EmptyView emptyView;
    /**
     * Static, so it holds the QuizState from the most recent newInstance call for all instances;
     * nothing restores it from fragment arguments.
     */
    private static QuizState sharedArgs;
    private Context context;
    private Activity activity;

    private ApiClient apiClient = ApiClient.getInstance();
    private AuthHelper session = AuthHelper.getInstance();

    /**
     * Reloads the list for any returning result; the request code, result code and data are not
     * inspected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.loadQuestionOverview();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast requires the host context to be an Activity, otherwise a ClassCastException is
        // thrown here.
        activity = (Activity) this.context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter needs the context captured in onAttach, which the fragment lifecycle
        // delivers before onCreate.
        adapter = new AnswerListAdapter(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout's top-level layout parameters are not resolved against the
        // container.
        View result = inflater.inflate(R.layout.fragment_qagame_answer_overview, null);

        recyclerView = (EnhancedRecyclerView) result.findViewById(R.id.qagame_answer_overview_list);
        recyclerView.setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());

        LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setScrollTopButton(result.findViewById(R.id.answer_list_scroll_top));

        // The loader wraps the layout's progress bar and is shown and hidden around each request
        // in loadQuestionOverview.
        loaderView = new DelayedProgress(context, (ProgressBar) result.findViewById(R.id.qa_game_answer_list_loader));
        emptyView  = new EmptyView(context, result);

        emptyView.setImage(null);
        emptyView.setTitle(
                context.getResources().getString(
                        R.string.qagame_user_answer_overview_empty_view_title
                )
        );
        emptyView.setDescription(
                context.getResources().getString(
                        R.string.qagame_user_answer_overview_empty_view_description
                )
        );
        emptyView.setButtonText(
                context.getResources().getString(
                        R.string.qagame_user_answer_overview_empty_view_button_text
                )
        );
        emptyView.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new game opens on the PLAIN screen and carries only the total count from
                // sharedArgs; other state is not forwarded.
                QuizState args = new QuizState(QuizState.QuizScreen.PLAIN);
                Intent qagameActivity = new Intent(activity, QAGameActivity.class);

                args.setTotalCount(sharedArgs.getTotalCount());
                qagameActivity.putExtra("data", args);
                // Launches the game with request code 10 and then finishes the host activity.
                activity.startActivityForResult(qagameActivity, 10);
                activity.finish();

            }
        });

        this.setView(recyclerView);

        return result;
    }

    /**
     * Static factory: the args are kept in the static field rather than in a Bundle, so they do
     * not survive process recreation.
     */
    public static AnswerOverviewFragment newInstance(QuizState args) {
        sharedArgs = args;
        return new AnswerOverviewFragment();
    }

    private void loadQuestionOverview() {
        loaderView.show();

        ApiParams params = new ApiParams();
        // The total count is sent as a one-element Integer array under "categories", and
        // include_own false is passed to the endpoint.
        params.addParam("categories", new Integer[] { sharedArgs.getTotalCount() } );
        params.addParam("user_id", session.getUserId());
        params.addParam("include_own", false);

        apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_ANSWERED, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JsonNode data = response.getBody();
                QuizData responseData = new QuizData(data);

                // An empty question list leaves the adapter unchanged, so items from an earlier
                // load stay on screen.
                if (responseData.getQuestions().size() > 0) {
                    adapter.updateItemsWithDiff(responseData.getQuestions());
                }

                // The empty view depends on the adapter's count, not on the response, so it
                // appears only when nothing has ever been loaded.
                emptyView.setVisible(adapter.getItemCount() == 0);
                loaderView.hide();
            }

            // Timeouts and errors only hide the loader; the list and the empty view keep their
            // previous state.
            @Override
            public void onTimeout(Exception e) {
                loaderView.hide();
            }

            @Override
            public void onError(Exception e) {
                loaderView.hide();
            }
        });
    }

    @Override
    public void onLayoutReady() {
        this.loadQuestionOverview();
    }

    /**
     * Activity overload of onAttach; it sets the same two fields as the Context overload, so
     * either callback leaves them filled.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = activity;
    }
}
