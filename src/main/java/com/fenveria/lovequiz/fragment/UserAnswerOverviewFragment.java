/*
 * Shows one user's answered questions in one category and opens the game screen for the question
 * tapped. The static QuizState set by newInstance supplies the request: its current index is sent
 * as the user id and its total count as the category. The server's match factor is written back
 * into that same state as the score. Taps launch QAGameActivity for result code 10 and any result
 * reloads the list, while the empty view's button starts a PLAIN game for the category and closes
 * this activity.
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
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.LayoutReadyFragment;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.QuestionOverviewAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.util.DelayedProgress;

public class UserAnswerOverviewFragment extends LayoutReadyFragment implements QuestionOverviewAdapter.OnQuestionClickListener {

    private Context context;
    private QuestionOverviewAdapter adapter;
    private DelayedProgress loadingIndicator;
    private RecyclerView recyclerView;
    private Activity activity;
    private EmptyView emptyView;
    /**
     * Static so newInstance can pass the state in; every instance shares it, and onCreate, the
     * load, clicks and applyMatchFactor all read it.
     */
    private static QuizState args;
    private ApiClient apiClient;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading waits until the activity exists, by which point onCreateView has made the
        // loadingIndicator and emptyView that the load uses.
        if (UserAnswerOverviewFragment.args != null) {
            this.loadAnsweredByCategory(UserAnswerOverviewFragment.args.getCurrentIndex(), UserAnswerOverviewFragment.args.getTotalCount());
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any returning result, whatever its codes, reloads the list with the same arguments, so
        // answers changed on the game screen appear.
        this.loadAnsweredByCategory(UserAnswerOverviewFragment.args.getCurrentIndex(), UserAnswerOverviewFragment.args.getTotalCount());
    }

    public UserAnswerOverviewFragment() {
        this.apiClient = ApiClient.getInstance();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (Activity) context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the static args, so newInstance must run before this fragment is created.
        this.adapter = new QuestionOverviewAdapter(this.context, UserAnswerOverviewFragment.args);
        this.adapter.setOnQuestionClickListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_qagame_user_answer_overview, null);
        this.recyclerView = (RecyclerView) fragmentView.findViewById(R.id.qagame_user_answer_overview);
        final LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(this.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.loadingIndicator = new DelayedProgress(this.context, (ProgressBar) fragmentView.findViewById(R.id.qagame_loader));
        this.emptyView = new EmptyView(this.context, fragmentView);
        this.emptyView.setImage(null);
        this.emptyView.setTitle(this.context.getResources().getString(R.string.qagame_user_answer_result_empty_view_title));
        this.emptyView.setDescription(this.context.getResources().getString(R.string.qagame_user_answer_result_empty_view_description));
        this.emptyView.setButtonText(this.context.getResources().getString(R.string.qagame_user_answer_result_empty_view_button_text));
        this.emptyView.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The PLAIN game gets the category in its total count; the questions fragment
                // turns a positive count into its one category id.
                final QuizState quizState = new QuizState(QuizState.QuizScreen.PLAIN);
                final Intent intent = new Intent(UserAnswerOverviewFragment.this.activity, QAGameActivity.class);
                quizState.setTotalCount(UserAnswerOverviewFragment.args.getTotalCount());
                intent.putExtra("data", quizState);
                UserAnswerOverviewFragment.this.activity.startActivityForResult(intent, 10);
                UserAnswerOverviewFragment.this.activity.finish();
            }
        });
        return fragmentView;
    }

    public static UserAnswerOverviewFragment newInstance(final QuizState quizState) {
        UserAnswerOverviewFragment.args = quizState;
        final UserAnswerOverviewFragment fragment = new UserAnswerOverviewFragment();
        return fragment;
    }

    @Override
    public void onLayoutReady() {
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Sets both fields straight from the activity, so either onAttach overload leaves them
        // pointing at it.
        this.context = activity;
        this.activity = activity;
    }

    @Override
    public void onQuestionClick(final QuizData.Question question, final int matchCount) {
        if (question == null) {
            return;
        }
        if (question.isAnswerable()) {
            final Intent intent = new Intent(this.context, QAGameActivity.class);
            final QuizState state = new QuizState(QuizState.QuizScreen.ANSWER_RESULT);
            state.setQuestions(this.adapter.getAnsweredQuestions());
            state.setPendingQuestions(this.adapter.getUnansweredQuestions());
            state.setCurrentQuestion(question);
            state.setMatchCount(matchCount);
            state.setUserInfos(this.adapter.getUserInfos());
            // The score comes from args, which applyMatchFactor may have updated on the last load.
            state.setScore(UserAnswerOverviewFragment.args.getScore());
            state.setCurrentIndex(UserAnswerOverviewFragment.args.getCurrentIndex());
            intent.putExtra("data", state);
            this.activity.startActivityForResult(intent, 10);
        }
        if (!question.isAnswerable()) {
            final Intent intent = new Intent(this.context, QAGameActivity.class);
            final QuizState state = new QuizState(QuizState.QuizScreen.ANSWER_UNANSWERED);
            state.setCurrentQuestion(question);
            state.setMatchCount(matchCount);
            state.setPendingQuestions(this.adapter.getUnansweredQuestions());
            state.setUserInfos(this.adapter.getUserInfos());
            state.setScore(UserAnswerOverviewFragment.args.getScore());
            state.setCurrentIndex(UserAnswerOverviewFragment.args.getCurrentIndex());
            state.setTotalCount(UserAnswerOverviewFragment.args.getTotalCount());
            intent.putExtra("data", state);
            this.activity.startActivityForResult(intent, 10);
        }
    }

    /**
     * Requests answered questions with user_id, a one-element categories array and include_own set
     * to true, e.g. userId 42 and category 7 send categories [7].
     */
    private void loadAnsweredByCategory(final int userId, final int category) {
        this.loadingIndicator.show();
        final int[] categoryIds = { category };
        final ApiParams params = new ApiParams();
        params.addParam("user_id", userId);
        params.addParam("categories", categoryIds);
        params.addParam("include_own", true);
        this.apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_ANSWERED_BY_CATEGORY, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                final JsonNode node = response.getBody();
                final QuizData quiz = new QuizData(node);
                // On success the adapter's quiz is replaced, the empty view shows only when no
                // questions came back, and the score is updated; timeout and error only hide the
                // indicator and keep the previous list.
                UserAnswerOverviewFragment.this.adapter.setQuiz(quiz);
                UserAnswerOverviewFragment.this.emptyView.setVisible(quiz.getQuestions().size() == 0);
                UserAnswerOverviewFragment.this.loadingIndicator.hide();
                UserAnswerOverviewFragment.this.applyMatchFactor(node);
            }

            @Override
            public void onTimeout(final Exception e) {
                UserAnswerOverviewFragment.this.loadingIndicator.hide();
            }

            @Override
            public void onError(final Exception e) {
                UserAnswerOverviewFragment.this.loadingIndicator.hide();
            }
        });
    }

    /**
     * Writes the body's match_factor, read as a double, into the shared args score, e.g. 0.82
     * becomes the score later clicks pass on; a body without the key leaves the score unchanged.
     */
    private void applyMatchFactor(final JsonNode body) {
        if (body.has("match_factor")) {
            final double matchFactor = body.get("match_factor").asDouble();
            UserAnswerOverviewFragment.args.setScore(matchFactor);
        }
    }
}
