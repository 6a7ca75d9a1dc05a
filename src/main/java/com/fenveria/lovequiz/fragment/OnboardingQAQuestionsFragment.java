/*
 * Drives a question-answering screen whose setup depends on the screen kind in a static QuizState,
 * which newInstance must set before the fragment's onCreate runs. In onboarding mode it fetches a
 * fixed question list and steps through it with advanceQuestion. It then builds one batched
 * answers payload from the recorded selections. In the other modes it fetches or shows single
 * questions and posts each answer or skip to the server as it happens. A requestInFlight flag
 * drops new answer or skip taps while one is pending, and a loading overlay is scheduled 500 ms
 * after each such request so quick responses never show it.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.QaGameAdapter2;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.callback.SelectionListener;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the adapter's answer and skip listener and as a SelectionListener, whose methods
 * cover category picks, the onboarding step-through and the batched answers payload.
 */
public class OnboardingQAQuestionsFragment extends BaseFragment3 implements QaGameAdapter2.AnswerListener, SelectionListener {
    private EmptyView emptyView;
    private DelayedProgress loadingIndicator;
    private RecyclerView recyclerView;
    private EnhancedLinearLayoutManager layoutManager;
    private QaGameAdapter2 adapter;
    private Context context;
    private Activity activity;
    /**
     * Ids sent as the categories of each next-question request. They are replaced by
     * onSelectionChanged and cleared by onConfirm, and onCreate seeds them with the state's total
     * count when that count is positive.
     */
    private ArrayList<Integer> categoryIds;
    /**
     * Onboarding questions in server order, appended on each successful onboarding fetch.
     */
    private ArrayList<QuizData.Question> questions;
    /**
     * Position in questions of the onboarding question on screen; it equals questions.size() once
     * the last one has been advanced past.
     */
    private int currentIndex;
    /**
     * Selections recorded by advanceQuestion, one per advanced onboarding question, in order, for
     * buildAnswersPayload.
     */
    private ArrayList<QaGameAdapter2.AnswerSelection> answers;
    /**
     * Static so newInstance can hand the state to the instance it creates; every instance reads
     * whichever state was set last.
     */
    private static QuizState quizState;
    private ApiClient apiClient;
    /**
     * Set when an answer or skip is sent. It is cleared on timeout or error, 750 ms after a next
     * question arrives, or when any item animation finishes, and while set further answers and
     * skips are ignored.
     */
    private boolean requestInFlight;
    /**
     * Bound to the looper of the thread that constructs the fragment; used to schedule and cancel
     * showLoadingRunnable.
     */
    private Handler handler;
    private RelativeLayout loadingOverlay;
    /**
     * One shared instance, so removeCallbacks can cancel exactly the post made by skipQuestion or
     * submitAnswer.
     */
    private Runnable showLoadingRunnable;


    public OnboardingQAQuestionsFragment() {
        this.categoryIds = new ArrayList<Integer>();
        this.questions = new ArrayList<QuizData.Question>();
        this.currentIndex = 0;
        this.answers = new ArrayList<QaGameAdapter2.AnswerSelection>();
        this.handler = new Handler();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast assumes the fragment is attached to an Activity; any other Context would throw
        // ClassCastException here.
        this.activity = (Activity) this.context;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.apiClient = ApiClient.getInstance();
        (this.layoutManager = new EnhancedLinearLayoutManager(this.context)).setOrientation(LinearLayoutManager.VERTICAL);
        // The adapter is built before any view exists so the screen-specific calls below can fill
        // it early; it takes the static state, so newInstance must already have run.
        this.adapter = new QaGameAdapter2(this.activity, OnboardingQAQuestionsFragment.quizState);
        this.adapter.setAnswerListener(this);
        if (OnboardingQAQuestionsFragment.quizState != null) {
            final int totalCount = OnboardingQAQuestionsFragment.quizState.getTotalCount();
            if (totalCount > 0) {
                // The state's total count becomes the one category id for next-question requests,
                // e.g. a total count of 7 sends categories [7].
                this.categoryIds.add(totalCount);
            }
            // At most one branch below matches, since each compares the same screen value;
            // ONBOARDING is handled in onCreateView instead because it needs the loading indicator
            // created there.
            if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.PLAIN) {
                this.loadNextQuestion();
            }
            if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.FROM_MATCH) {
                this.adapter.showQuestion(OnboardingQAQuestionsFragment.quizState.getCurrentQuestion());
            }
            if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.FROM_EXISTING_ANSWER) {
                this.adapter.loadQuestion(OnboardingQAQuestionsFragment.quizState.getCurrentQuestion());
            }
            if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.ANSWER_UNANSWERED) {
                // get(1) needs the state's user list to hold at least two entries.
                this.adapter.addQuestionWithRange(OnboardingQAQuestionsFragment.quizState.getCurrentQuestion(), OnboardingQAQuestionsFragment.quizState.getUserInfos().get(1));
            }
            if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.EDIT_ANSWERED) {
                this.adapter.addQuestionWithUser(OnboardingQAQuestionsFragment.quizState.getCurrentQuestion(), OnboardingQAQuestionsFragment.quizState.getUserInfos().get(1));
            }
        }
        this.showLoadingRunnable = new ShowLoadingRunnable();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_qagame_answer_general, null);
        (this.recyclerView = (RecyclerView) fragmentView.findViewById(R.id.qagame_questions_recycler)).setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        // Eight off-screen item views stay cached, so scrolling back to them does not rebind them.
        this.recyclerView.setItemViewCacheSize(8);
        this.loadingOverlay = (RelativeLayout) fragmentView.findViewById(R.id.qagame_questions_loading_overlay);
        // Releases the request lock once an item animation has run
        this.recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(final RecyclerView.ViewHolder viewHolder) {
                if (OnboardingQAQuestionsFragment.this.requestInFlight) {
                    OnboardingQAQuestionsFragment.this.requestInFlight = false;
                }
            }
        });
        // The empty view, the progress indicator and the onboarding fetch all need an attached
        // context; without one the inflated view is returned bare.
        if (this.context != null) {
            this.emptyView = new EmptyView(this.context, fragmentView);
            this.emptyView.setImageResource(R.drawable.ic_no_matches);
            this.emptyView.setTitle(this.context.getResources().getString(R.string.qagame_empty_view_title));
            this.emptyView.setDescription(this.context.getResources().getString(R.string.qagame_empty_view_description));
            this.emptyView.setButtonText(this.context.getResources().getString(R.string.qagame_empty_view_button_text));
            this.emptyView.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Intent intent = new Intent(OnboardingQAQuestionsFragment.this.activity, MatchListActivity.class);
                    OnboardingQAQuestionsFragment.this.activity.startActivity(intent);
                    OnboardingQAQuestionsFragment.this.activity.finish();
                }
            });
            final ProgressBar loadingProgress = (ProgressBar) fragmentView.findViewById(R.id.qagame_auto_progress);
            if (loadingProgress != null) {
                this.loadingIndicator = new DelayedProgress(this.context, loadingProgress);
            }
            // The onboarding fetch starts only here, once loadingIndicator exists, because
            // loadOnboardingQuestions shows and hides it.
            if (OnboardingQAQuestionsFragment.quizState != null && OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.ONBOARDING) {
                this.loadOnboardingQuestions();
            }
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Fades the overlay out over 350 ms and sets it GONE when the fade ends. It acts only when the
     * overlay is VISIBLE, so repeated calls don't restart the fade, and it runs through
     * runOnUiThread so API callbacks can call it on any thread.
     */
    private void hideLoadingOverlay() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OnboardingQAQuestionsFragment.this.loadingOverlay.getVisibility() == View.VISIBLE) {
                    final AlphaAnimation chooseAnimation = new AlphaAnimation(1.0f, 0.0f);
                    chooseAnimation.setDuration(350L);
                    chooseAnimation.setInterpolator(Interpolators.getInterpolator());
                    chooseAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationRepeat(final Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(final Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            // GONE rather than merely transparent, so the GONE check in
                            // showLoadingOverlay lets the next request fade it in again.
                            OnboardingQAQuestionsFragment.this.loadingOverlay.setVisibility(View.GONE);
                        }
                    });
                    OnboardingQAQuestionsFragment.this.loadingOverlay.startAnimation(chooseAnimation);
                }
            }
        });
    }

    /**
     * Asks the server for the next question in the current categoryIds; the response replaces the
     * adapter's quiz data, toggles the empty view and hides the overlay. It is called on a PLAIN
     * start, after each non-onboarding answer or skip, and when onToggle turns on.
     */
    private void loadNextQuestion() {
        final ApiParams params = new ApiParams();
        // Sent as an Integer array, e.g. categoryIds [3, 5] becomes categories [3, 5]; an empty
        // list sends an empty array.
        params.addParam("categories", this.categoryIds.toArray(new Integer[this.categoryIds.size()]));
        this.apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_NEXT_QUESTION, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                final JsonNode node = response.getBody();
                final QuizData quiz = new QuizData(node);
                OnboardingQAQuestionsFragment.this.adapter.setQuizData(quiz);
                // Cancels the overlay if its 500 ms delay has not yet passed, so fast replies
                // never flash it.
                OnboardingQAQuestionsFragment.this.handler.removeCallbacks(OnboardingQAQuestionsFragment.this.showLoadingRunnable);
                // The empty view shows only when the response holds no questions.
                OnboardingQAQuestionsFragment.this.emptyView.setVisible(quiz.getQuestions().size() == 0);
                OnboardingQAQuestionsFragment.this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Keeps requestInFlight set 750 ms longer, so answers and skips on the new
                        // question are dropped during that time. This Handler uses the main looper
                        // because it is created inside runOnUiThread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                OnboardingQAQuestionsFragment.this.requestInFlight = false;
                            }
                        }, 750L);
                    }
                });
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
            }

            @Override
            public void onTimeout(final Exception e) {
                // On timeout the lock and overlay are released at once, so another answer or skip
                // can be sent.
                OnboardingQAQuestionsFragment.this.requestInFlight = false;
                OnboardingQAQuestionsFragment.this.handler.removeCallbacks(OnboardingQAQuestionsFragment.this.showLoadingRunnable);
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
            }

            @Override
            public void onError(final Exception e) {
                OnboardingQAQuestionsFragment.this.requestInFlight = false;
                OnboardingQAQuestionsFragment.this.handler.removeCallbacks(OnboardingQAQuestionsFragment.this.showLoadingRunnable);
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
            }
        });
    }

    /**
     * Fetches the onboarding set and appends every entry of the body's questions array to
     * questions. It then shows the entry at currentIndex numbered against the total, e.g. index 0
     * of 5. Progress here goes through loadingIndicator rather than the overlay.
     */
    private void loadOnboardingQuestions() {
        if (this.loadingIndicator != null) {
            this.loadingIndicator.show();
        }
        final ApiParams params = new ApiParams();
        this.apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_ONBOARDING, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                final JsonNode body = response.getBody();
                final JsonNode onboardedQuestions = body.get("questions");
                for (int i = 0; i < onboardedQuestions.size(); ++i) {
                    final JsonNode question = onboardedQuestions.get(i);
                    OnboardingQAQuestionsFragment.this.questions.add(new QuizData.Question(question));
                }
                OnboardingQAQuestionsFragment.this.adapter.showQuestionWithNumber(OnboardingQAQuestionsFragment.this.questions.get(OnboardingQAQuestionsFragment.this.currentIndex), OnboardingQAQuestionsFragment.this.currentIndex, OnboardingQAQuestionsFragment.this.questions.size());
                // Position 0 fires the first onboarding tracking event; advanceQuestion tracks the
                // later ones.
                OnboardingQAQuestionsFragment.this.trackOnboardingStep(OnboardingQAQuestionsFragment.this.currentIndex);
                if (OnboardingQAQuestionsFragment.this.loadingIndicator != null) {
                    OnboardingQAQuestionsFragment.this.loadingIndicator.hide();
                }
            }

            @Override
            public void onTimeout(final Exception e) {
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
                if (OnboardingQAQuestionsFragment.this.loadingIndicator != null) {
                    OnboardingQAQuestionsFragment.this.loadingIndicator.hide();
                }
            }

            @Override
            public void onError(final Exception e) {
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
                if (OnboardingQAQuestionsFragment.this.loadingIndicator != null) {
                    OnboardingQAQuestionsFragment.this.loadingIndicator.hide();
                }
            }
        });
    }

    /**
     * Fades the overlay in over 350 ms, acting only when it is GONE, so a post while it is already
     * shown changes nothing. fillAfter keeps it fully opaque after the fade; it is reached only
     * through showLoadingRunnable.
     */
    private void showLoadingOverlay() {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (OnboardingQAQuestionsFragment.this.loadingOverlay.getVisibility() == View.GONE) {
                    final AlphaAnimation chooseAnimation = new AlphaAnimation(0.0f, 1.0f);
                    chooseAnimation.setFillAfter(true);
                    chooseAnimation.setDuration(350L);
                    chooseAnimation.setInterpolator(Interpolators.getInterpolator());
                    OnboardingQAQuestionsFragment.this.loadingOverlay.setVisibility(View.VISIBLE);
                    OnboardingQAQuestionsFragment.this.loadingOverlay.startAnimation(chooseAnimation);
                }
            }
        });
    }

    /**
     * Sends the selection and, once the server accepts it, chooses by screen. EDIT_ANSWERED and
     * ANSWER_UNANSWERED replace this activity with an ANSWER_RESULT game screen,
     * FROM_EXISTING_ANSWER returns RESULT_OK and closes, and any other screen loads another
     * question. On timeout or error only the lock and overlay are reset.
     */
    @Override
    public void onAnswer(final QaGameAdapter2.AnswerSelection selection) {
        this.submitAnswer(selection, new AnswerCallback() {
            @Override
            public void onDone() {
                if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.EDIT_ANSWERED) {
                    final Intent intent = new Intent(OnboardingQAQuestionsFragment.this.context, QAGameActivity.class);
                    final QuizState state = new QuizState(QuizState.QuizScreen.ANSWER_RESULT);
                    state.setActive(false);
                    state.setLoading(false);
                    state.setUserInfos(OnboardingQAQuestionsFragment.quizState.getUserInfos());
                    state.setScore(OnboardingQAQuestionsFragment.quizState.getScore());
                    state.setCurrentIndex(OnboardingQAQuestionsFragment.quizState.getCurrentIndex());
                    // The answered question's id travels in the new state's remaining count.
                    state.setRemainingCount(selection.getQuestionId());
                    state.setTotalCount(OnboardingQAQuestionsFragment.quizState.getTotalCount());
                    intent.putExtra("data", state);
                    OnboardingQAQuestionsFragment.this.activity.startActivity(intent);
                    OnboardingQAQuestionsFragment.this.activity.finish();
                } else if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.FROM_EXISTING_ANSWER) {
                    // RESULT_OK reaches whichever activity started this one for a result.
                    OnboardingQAQuestionsFragment.this.activity.setResult(Activity.RESULT_OK);
                    OnboardingQAQuestionsFragment.this.activity.finish();
                } else if (OnboardingQAQuestionsFragment.quizState.getScreen() == QuizState.QuizScreen.ANSWER_UNANSWERED) {
                    final Intent intent = new Intent(OnboardingQAQuestionsFragment.this.context, QAGameActivity.class);
                    final QuizState state = new QuizState(QuizState.QuizScreen.ANSWER_RESULT);
                    state.setActive(false);
                    // Differs from the EDIT_ANSWERED branch only in starting the new screen with
                    // loading set to true.
                    state.setLoading(true);
                    state.setUserInfos(OnboardingQAQuestionsFragment.quizState.getUserInfos());
                    state.setScore(OnboardingQAQuestionsFragment.quizState.getScore());
                    state.setCurrentIndex(OnboardingQAQuestionsFragment.quizState.getCurrentIndex());
                    state.setRemainingCount(selection.getQuestionId());
                    state.setTotalCount(OnboardingQAQuestionsFragment.quizState.getTotalCount());
                    intent.putExtra("data", state);
                    OnboardingQAQuestionsFragment.this.activity.startActivity(intent);
                    OnboardingQAQuestionsFragment.this.activity.finish();
                } else {
                    OnboardingQAQuestionsFragment.this.loadNextQuestion();
                }
            }
        });
    }

    @Override
    public boolean isFinished() {
        // True only after advanceQuestion has moved past the last onboarding question, e.g. 5
        // questions and currentIndex 5; an empty list never counts as finished.
        return this.currentIndex == this.questions.size() && this.questions.size() > 0;
    }

    @Override
    public ApiParams buildAnswersPayload() {
        final ApiParams payload = new ApiParams();
        final JSONArray answersArray = new JSONArray();
        try {
            for (int i = 0; i < this.answers.size(); ++i) {
                final QaGameAdapter2.AnswerSelection answer = this.answers.get(i);
                final JSONObject item = new JSONObject();
                item.put("question_id", answer.getQuestionId());
                item.put("answer_values", answer.getAnswerValue());
                item.put("accepted_answers", answer.getAcceptedAnswers());
                item.put("importance", answer.getImportance());
                answersArray.put(item);
            }
        } catch (final JSONException e) {
            e.printStackTrace();
        }
        payload.addParam("ANSWERS", answersArray);
        return payload;
    }

    @Override
    public void advanceQuestion() {
        if (this.adapter.canSubmitAnswer()) {
            this.answers.add(this.adapter.currentSelection());
            ++this.currentIndex;
            if (this.currentIndex < this.questions.size()) {
                this.adapter.showQuestionWithNumber(this.questions.get(this.currentIndex), this.currentIndex, this.questions.size());
                this.trackOnboardingStep(this.currentIndex);
            }
        }
    }

    @Override
    public void onConfirm() {
        // With the list empty, later next-question requests send no categories until
        // onSelectionChanged fills it again.
        this.categoryIds.clear();
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    @Override
    public void onPageHidden() {
    }

    /**
     * Stores the state in the static field before constructing, because onCreate reads it from
     * there rather than from fragment arguments.
     */
    public static OnboardingQAQuestionsFragment newInstance(final QuizState quizState) {
        OnboardingQAQuestionsFragment.quizState = quizState;
        return new OnboardingQAQuestionsFragment();
    }

    @Override
    public String getScreenName() {
        return "OnboardingQAQuestions";
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Takes the previously attached activity; onAttach(Context) sets both fields afterwards
        this.context = this.activity;
        this.activity = activity;
    }

    /**
     * Sends a skip for the question id unless another request is pending, and schedules the
     * overlay for 500 ms later. On success only the callback runs; the lock stays set until the
     * next question arrives or an item animation clears it.
     */
    private void skipQuestion(final int questionId, final AnswerCallback callback) {
        if (this.requestInFlight) {
            return;
        }
        this.requestInFlight = true;
        this.handler.postDelayed(this.showLoadingRunnable, 500L);
        final ApiParams params = new ApiParams();
        params.addParam("question_id", questionId);
        this.apiClient.sendAsync(ApiEndpoint.QA_GAME_SKIP_QUESTION, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                callback.onDone();
            }

            @Override
            public void onTimeout(final Exception e) {
                OnboardingQAQuestionsFragment.this.requestInFlight = false;
                OnboardingQAQuestionsFragment.this.handler.removeCallbacks(OnboardingQAQuestionsFragment.this.showLoadingRunnable);
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
            }

            @Override
            public void onError(final Exception e) {
                OnboardingQAQuestionsFragment.this.requestInFlight = false;
                OnboardingQAQuestionsFragment.this.handler.removeCallbacks(OnboardingQAQuestionsFragment.this.showLoadingRunnable);
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
            }
        });
    }

    /**
     * Uses the same guard and overlay timing as skipQuestion, posts the selection's four fields to
     * the answer endpoint and runs the callback on success.
     */
    private void submitAnswer(final QaGameAdapter2.AnswerSelection selection, final AnswerCallback callback) {
        if (this.requestInFlight) {
            return;
        }
        this.requestInFlight = true;
        this.handler.postDelayed(this.showLoadingRunnable, 500L);
        final ApiParams params = new ApiParams();
        params.addParam("question_id", selection.getQuestionId());
        params.addParam("answer_values", selection.getAnswerValue());
        params.addParam("accepted_answers", selection.getAcceptedAnswers());
        params.addParam("importance", selection.getImportance());
        this.apiClient.sendAsync(ApiEndpoint.QA_GAME_ANSWER_QUESTION, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(final ApiResponse response) {
                callback.onDone();
            }

            @Override
            public void onTimeout(final Exception e) {
                OnboardingQAQuestionsFragment.this.requestInFlight = false;
                OnboardingQAQuestionsFragment.this.handler.removeCallbacks(OnboardingQAQuestionsFragment.this.showLoadingRunnable);
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
            }

            @Override
            public void onError(final Exception e) {
                OnboardingQAQuestionsFragment.this.requestInFlight = false;
                OnboardingQAQuestionsFragment.this.handler.removeCallbacks(OnboardingQAQuestionsFragment.this.showLoadingRunnable);
                OnboardingQAQuestionsFragment.this.hideLoadingOverlay();
            }
        });
    }

    /**
     * A skip from the adapter is sent to the skip endpoint, and then a next question
     * is loaded.
     */
    @Override
    public void onSkip(final QaGameAdapter2.AnswerSelection selection) {
        // A skip made while a request is pending is dropped by skipQuestion's guard, so no new
        // question is loaded for it.
        this.skipQuestion(selection.getQuestionId(), new AnswerCallback() {
            @Override
            public void onDone() {
                OnboardingQAQuestionsFragment.this.loadNextQuestion();
            }
        });
    }

    @Override
    public void onSelectionChanged(final ArrayList<Integer> arrayList, final ArrayList<?> items, final int selectedCount) {
        // Rebuilds categoryIds from the selected items in order, casting each to
        // QuizData.Category; an empty item list leaves no categories.
        this.categoryIds.clear();
        for (int i = 0; i < items.size(); ++i) {
            final QuizData.Category category = (QuizData.Category) items.get(i);
            this.categoryIds.add(category.getId());
        }
    }

    @Override
    public void onToggle(final boolean enabled) {
        // Turning on loads a question at once with the current categories; turning off does
        // nothing.
        if (enabled) {
            this.loadNextQuestion();
        }
    }

    @Override
    public void onItemsChanged(final ArrayList<ApiParams> items) {
    }

    /**
     * Maps onboarding positions 0 to 4 to the five tracking events; any later position records
     * nothing.
     */
    private void trackOnboardingStep(final int step) {
        switch (step) {
            case 0: {
                Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_QUESTION_ONE);
                break;
            }
            case 1: {
                Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_QUESTION_TWO);
                break;
            }
            case 2: {
                Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_QUESTION_THREE);
                break;
            }
            case 3: {
                Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_QUESTION_FOUR);
                break;
            }
            case 4: {
                Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_QUESTION_FIVE);
                break;
            }
        }
    }

    /**
     * Continuation run only after a successful answer or skip request.
     */
    private interface AnswerCallback {
        void onDone();
    }

    /**
     * Posted with a delay and removed when the response arrives, which is why it is kept as a
     * single instance.
     */
    private class ShowLoadingRunnable implements Runnable {
        @Override
        public void run() {
            OnboardingQAQuestionsFragment.this.showLoadingOverlay();
        }
    }
}
