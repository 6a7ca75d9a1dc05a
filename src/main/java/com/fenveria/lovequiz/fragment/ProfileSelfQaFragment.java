/*
 * Fetches the current user's quiz question overview from the API and shows it in a vertical list.
 * onAttach stores the context, onCreate builds the adapter with it, and onCreateView puts that
 * adapter into the recycler view and passes the list to the base class through setView.
 * onLayoutReady starts the first request. A successful reply is turned into a QuizData summary for
 * the adapter and sets loaded, and after that each onResume fetches again. Timeouts and errors are
 * dropped, so the list keeps whatever summary it already had.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.LayoutReadyFragment;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.QaGameListAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.QuizData;

/**
 * Shows the question overview of the current user's quiz game.
 */

public class ProfileSelfQaFragment extends LayoutReadyFragment {

    private AuthHelper session = AuthHelper.getInstance();
    private ApiClient api = ApiClient.getInstance();
    private Context context;

    private QaGameListAdapter adapter; // the list adapter

    private EnhancedRecyclerView recyclerView;

    /**
     * Set only by a successful load. While it is false, onResume does not fetch, so a failed first
     * request is not retried from there.
     */
    private boolean loaded = false;

    private void loadQuestionOverview  () {

        ApiParams params = new ApiParams();
        // The only parameter is the session's user id, so the overview always belongs to the
        // logged-in user.
        params.addParam("user_id", session.getUserId());

        api.sendAsync(ApiEndpoint.QA_GAME_GET_QUESTION_OVERVIEW, params, new ApiClient.ApiCallback() {
            @Override
            public void onTimeout(Exception e) {
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onSuccess(ApiResponse response) {

                JsonNode body = response.getBody();
                QuizData summary = new QuizData(body);

                // The adapter exists here because onCreate builds it before the layout can become
                // ready and start this request.
                adapter.setSummary(summary);

                loaded = true;

            }
        });

    }

    public static ProfileSelfQaFragment newInstance() {

        ProfileSelfQaFragment fragment = new ProfileSelfQaFragment();
        return fragment;

    }

    public ProfileSelfQaFragment() {
        // Required empty public constructor
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both onAttach overloads store the same context, so context is set whichever one the
        // platform calls.
        this.context = activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // onAttach runs before onCreate, so context is already set when the adapter is built
        // here.
        this.adapter = new QaGameListAdapter(context);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_self_qa_view, container, false);
        // The cast requires the layout's list view to be an EnhancedRecyclerView.
        this.recyclerView = (EnhancedRecyclerView) view.findViewById(R.id.profile_self_view_qa_list);

        this.recyclerView.setAdapter(adapter);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Hands the list to the LayoutReadyFragment base class, which declares the onLayoutReady
        // callback used below.
        this.setView(recyclerView);

        return view;

    }

    @Override
    public void onResume() {

        super.onResume();

        // On the first resume loaded is still false, so the first fetch is left to onLayoutReady.
        // Later resumes fetch the overview again.
        if (this.loaded) {
            loadQuestionOverview();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLayoutReady() {

        // First fetch of the overview. Later fetches come from onResume, but only once one of
        // these requests has succeeded.
        loadQuestionOverview();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        Activity activity = (Activity) context;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

}
