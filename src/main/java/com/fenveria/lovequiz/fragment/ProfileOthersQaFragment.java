/*
 * Shows another user's answers in the question-and-answer game, or an empty state with an invite
 * button when that user has none. The user comes from the arguments written by newInstance and is
 * read in onCreate, where the adapter is built around it; onCreateView wires the list and a
 * delayed progress loader. loadQuestionOverview runs from onActivityCreated and again from
 * onActivityResult. It fetches the overview for that user, gives it to the adapter and switches
 * between the list and the empty view. The invite button sends a one-way invitation request, and
 * setScore lets the profile's main tab pass in the match percentage.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.BaseFragment;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.QaGameAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.Locale;

public class ProfileOthersQaFragment extends BaseFragment implements View.OnClickListener {

    private Context context;
    private Activity activity;

    private RecyclerView recyclerView;
    private QaGameAdapter adapter;

    private View noQuestionsView;

    private ApiClient apiClient;

    private DelayedProgress loader;

    /**
     * The user whose profile this shows, read from the arguments so that each instance keeps its
     * own, also after a restore.
     */
    private User sharedUser;

    private TextView questionText;
    private Button inviteButton;

    private String userName;


    public static ProfileOthersQaFragment newInstance(User user) {

        ProfileOthersQaFragment fragment = new ProfileOthersQaFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("user", user);
        fragment.setArguments(arguments);

        return fragment;
    }

    public ProfileOthersQaFragment() {
        // Each instance fetches the client once here, before any lifecycle call, so loads and
        // invitations share it.
        apiClient = ApiClient.getInstance();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through newInstance; without arguments getArguments()
        // returns null and this line throws.
        sharedUser = getArguments().getParcelable("user");

        // Built in onCreate rather than onCreateView, so the adapter and its data outlive a
        // recreated view. Context is already set because onAttach runs first.
        adapter = new QaGameAdapter(context, sharedUser);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment

        View view  = inflater.inflate(R.layout.fragment_profile_others_qaview, container, false);


        noQuestionsView = view.findViewById(R.id.profile_view_others_no_questions);

        inflater.inflate(R.layout.qa_game_profile_header, container, false);

        recyclerView = view.findViewById(R.id.profile_other_qa_overview_recycler);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new EnhancedLinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(linearLayoutManager);


        // The loader exists only once the view is inflated, which is why the load method checks it
        // for null before showing or hiding it.
        loader = new DelayedProgress(context, (ProgressBar) view.findViewById(R.id.profile_others_qa_list_loader));

        return view;
    }


    /**
     * Any result, whatever its request or result code, triggers a reload, so returning from
     * another activity refreshes the overview.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        loadQuestionOverview();
    }


    private void loadQuestionOverview() {

        // Without a user there is nothing to ask for, so the request is skipped and the loader is
        // not shown.
        if(sharedUser == null) {
            return;
        }

        if(loader != null) {
            loader.show();
        }

        ApiParams params = new ApiParams();
        params.addParam("user_id", sharedUser.getId());

        // Error, timeout and success each hide the loader at their end; only success changes the
        // views.
        apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_QUESTION_OVERVIEW, params, new ApiClient.ApiCallback() {
            @Override
            public void onError(Exception exception) {

                if(loader != null) {
                    loader.hide();
                }
            }

            @Override
            public void onSuccess(ApiResponse result) {
                JsonNode body = result.getBody();

                // user_qa_cnt is read without a has() check, so the body must contain it.
                // answer_request_send is optional and counts as false when missing.
                int qaCount = body.get("user_qa_cnt").asInt();
                final boolean answerRequestSent = (body.has("answer_request_send") && body.get("answer_request_send").asBoolean());

                QuizData qa = new QuizData(body);

                // The adapter gets the data in both branches, even when the list is about to be
                // hidden.
                adapter.setData(qa);

                // If user has not answered the questions yet
                if(qaCount == 0) {

                    // Set User summary to use Username in view
                    QuizData.UserSummary summary = qa.getSummary();
                    // Stored in a field before posting, so the Runnable below can read it; it
                    // fills each of the three texts.
                    userName = summary.getUsername();

                    // View changes are posted with runOnUiThread, so they run on the main thread
                    // whatever thread delivers the callback.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Hide List View
                            recyclerView.setVisibility(View.GONE);

                            // Show No List View
                            noQuestionsView.setVisibility(View.VISIBLE);

                            // Looked up from the empty view on each load. The fragment is the
                            // listener, and onClick routes by the button's id.
                            inviteButton = (Button) noQuestionsView.findViewById(R.id.profile_view_others_no_question_button);
                            inviteButton.setOnClickListener(ProfileOthersQaFragment.this);

                            // Set Title
                            TextView title = (TextView) noQuestionsView.findViewById(R.id.qa_game_profile_header_title);
                            title.setText(String.format(
                                    Locale.getDefault(),
                                    context.getResources().getString(R.string.profile_others_qa_game_user_answered_header_no_questions_text),
                                    userName));


                            // Set User Name onto No QA Text View
                            questionText = (TextView) noQuestionsView.findViewById(R.id.profile_view_others_no_question_text);

                            // If an invitation was already sent, the text switches to the invited
                            // wording and the button is hidden, so this view offers no second
                            // invite.
                            if(answerRequestSent) {
                                questionText.setText(String.format(
                                        Locale.getDefault(),
                                        context.getResources().getString(R.string.profile_view_others_no_question_text_invited),
                                        userName));

                                // Hide button
                                inviteButton.setVisibility(View.GONE);
                            }
                            else {
                                questionText.setText(String.format(
                                        Locale.getDefault(),
                                        context.getResources().getString(R.string.profile_view_others_no_question_text),
                                        userName));
                            }




                        }
                    });


                }
                else {
                    // Any non-zero count shows the list and hides the empty view, undoing an empty
                    // state left by an earlier load.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            recyclerView.setVisibility(View.VISIBLE);
                            noQuestionsView.setVisibility(View.GONE);
                        }
                    });
                }


                if(loader != null) {
                    loader.hide();
                }
            }

            @Override
            public void onTimeout(Exception exception) {

                if(loader != null) {
                    loader.hide();
                }
            }
        });
    }




    /**
     * Forwards the match percentage from ProfileOthersViewFragment.updateScore to the adapter. The
     * adapter exists only after onCreate, so a call before that throws.
     */
    public void setScore(double score) {
        adapter.setScore(score);
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity;

        this.activity = activity;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // The cast requires an Activity host; activity is later used to post view updates to the
        // main thread.
        this.activity = (Activity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The first load happens here, after onCreateView, so the list, empty view and loader are
        // all in place when the callback uses them.
        loadQuestionOverview();


    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.profile_view_others_no_question_button) {
            // User wants to invite user to play QA Game

            // Disable the button
            inviteButton.setEnabled(false);
            // The button is disabled before the request, so further taps do nothing. The call
            // returns no result, and nothing in this class enables the button again.
            ApiParams params = new ApiParams();
            params.addParam("user_id", sharedUser.getId());

            apiClient.sendFireAndForget(ApiEndpoint.QA_GAME_SEND_INVITATION, params);

        }
    }
}
