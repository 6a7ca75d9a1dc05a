/*
 * Drives a RecyclerView that shows a quiz question as a stack of rows and collects the user's
 * choice into an AnswerSelection. The rows are an optional header, the question, answer choices,
 * accepted answers, importance and a footer. Public builders such as setQuizData, showQuestion,
 * loadQuestion and the addQuestion methods fill the items list with small row-model objects;
 * getItemViewType maps each model to a numeric view type, and onCreateViewHolder and
 * onBindViewHolder turn those into view holders. Three listeners write the user's picks into
 * shared fields, and the footer buttons package them for the AnswerListener, showing hint dialogs
 * for unchanged or incomplete answers. Top matches and avatars load asynchronously through
 * ApiClient and BitmapCache, and every UI update is posted to the Activity's UI thread. The
 * adapter must be attached to a RecyclerView with a LinearLayoutManager before setQuizData or
 * showQuestionWithNumber run their posted scrolls.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.CustomViews.EnhancedRadioGroup;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.CommonOverlayDialog;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizData.Question.Answer;
import com.fenveria.lovequiz.model.QuizData.Question.AnswerPossibility;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.model.QuizState.QuizScreen;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.viewholders.QaGameAcceptedAnswersViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameAnswerViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameDelayViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameFooterViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameImportanceViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameLabelViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameOptionLabelViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameRowQuestionViewHolder;
import com.fenveria.lovequiz.viewholders.QaGameUserMatchViewHolder;
import com.fenveria.lovequiz.viewholders.TopMatchesHolder;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import okhttp3.Response;

public class QaGameAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Callbacks fired by footer clicks in onClick. onAnswer fires only after canSubmitAnswer
     * passes and, on the EDIT_ANSWERED screen, only when the selection differs from
     * defaultSelection. onSkip fires whenever the skip button is pressed, with whatever is
     * currently picked.
     */
    public interface AnswerListener {
        void onSkip(AnswerSelection selection);
        void onAnswer(AnswerSelection selection);
    }

    /**
     * Cast from the constructor's context and used to post every notify and image update onto the
     * UI thread, so the builders can be called from any thread.
     */
    private Activity activity;
    private QuizState gameState;
    /**
     * Created once in the constructor and handed to every top-matches header holder, so rebinding
     * the header keeps the users already loaded.
     */
    private TopMatchesAdapter topMatchesAdapter;
    private Context context;
    private ApiClient apiClient;
    private BitmapCache imageCache;
    /**
     * recyclerView and layoutManager are set only in onAttachedToRecyclerView and are null until
     * then. The posted scrolls and the smooth scroll in answerCheckListener need the adapter
     * attached first.
     */
    private RecyclerView recyclerView;
    private AnswerListener answerListener;
    private LinearLayoutManager layoutManager;

    /**
     * Every layout builder rebuilds these row models and places the same objects in items, so
     * setters such as setCheckedId change what the next bind shows.
     */
    private TopMatchesHeaderItem topMatchesHeaderItem;
    private TitleItem questionTitleItem;
    private QuestionItem questionItem;
    private AnswerItem answerItem;
    private TitleItem acceptedAnswersTitleItem;
    private AcceptedAnswersItem acceptedAnswersItem;
    private TitleItem importanceTitleItem;
    private ImportanceItem importanceItem;
    private FooterItem footerItem;

    /**
     * Set to false while a waiting question is shown, which disables the answer, accepted-answer
     * and importance inputs; setQuizData and showQuestion set it back to true.
     */
    private boolean answersEditable;
    /**
     * Rebuilt from the live selection fields on each footer click and passed to the listener.
     */
    private AnswerSelection currentSelection;
    /**
     * Baseline for change detection on the EDIT_ANSWERED screen. It holds the stored answer for
     * loadQuestion and the addQuestion methods, or the reset values (-1, 0, 2) for setQuizData,
     * showQuestion and showQuestionWithNumber.
     */
    private AnswerSelection defaultSelection;

    /**
     * Supplies the user id for top-match requests and the auth token that decides whether they
     * load at all.
     */
    private AuthHelper session;
    /**
     * Both hint dialogs are built once in the constructor and reused. onClick shows the
     * same-answer one for an unchanged edit and the empty-answer one when canSubmitAnswer fails.
     */
    private CommonOverlayDialog sameAnswerHintDialog;
    private CommonOverlayDialog emptyAnswerHintDialog;

    /**
     * Answer value of the picked answer, not its row index; -1 means none, which makes
     * canSubmitAnswer fail.
     */
    private int selectedAnswerId;
    /**
     * One-based position of the checked importance button, as found by importanceListener; it
     * defaults to 2, and the builders that reset the selection set it back to 2.
     */
    private int selectedImportance;
    /**
     * Values of the accepted answers, which sumAcceptedIds folds into one number; accepted values
     * 1 and 4, for example, give 5.
     */
    private ArrayList<Integer> acceptedAnswerIds;
    /**
     * Row models in display order; getItemViewType picks each row's view type from the model's
     * class, and onClick and currentSelection expect the QuestionItem at position 2.
     */
    private ArrayList<Object> items;

    /**
     * The context must be an Activity, since it is cast below; any other context throws
     * ClassCastException.
     */
    public QaGameAdapter2(Context context, QuizState gameState) {
        this.session = AuthHelper.getInstance();
        this.items = new ArrayList<>();
        this.answersEditable = true;
        // These are the same reset values that setQuizData and showQuestion apply: no answer
        // picked, importance 2 and no accepted answers.
        this.selectedAnswerId = -1;
        this.selectedImportance = 2;
        this.acceptedAnswerIds = new ArrayList();
        this.context = context;
        this.activity = (Activity) context;
        this.gameState = gameState;

        this.imageCache = BitmapCache.getInstance();
        this.apiClient = ApiClient.getInstance();

        this.sameAnswerHintDialog = new CommonOverlayDialog(this.context);
        this.sameAnswerHintDialog.setHeader(CommonOverlayDialog.OverlayHeader.QA_GAME);
        this.sameAnswerHintDialog.setButtonText(context.getResources().getString(R.string.qagame_question_hint_same_answer_button_text));
        this.sameAnswerHintDialog.setTitle(context.getResources().getString(R.string.qagame_question_hint_same_answer_title));
        this.sameAnswerHintDialog.setMessage(context.getResources().getString(R.string.qagame_question_hint_same_answer_description));

        this.emptyAnswerHintDialog = new CommonOverlayDialog(this.context);
        this.emptyAnswerHintDialog.setHeader(CommonOverlayDialog.OverlayHeader.QA_GAME);
        this.emptyAnswerHintDialog.setButtonText(context.getResources().getString(R.string.qagame_question_hint_empty_answer_button_text));
        this.emptyAnswerHintDialog.setTitle(context.getResources().getString(R.string.qagame_question_hint_empty_answer_title));
        this.emptyAnswerHintDialog.setMessage(context.getResources().getString(R.string.qagame_question_hint_empty_answer_description));

        this.topMatchesAdapter = new TopMatchesAdapter(context);
        // Top matches are requested only when the session holds an auth token; otherwise the
        // header's adapter stays empty.
        if (this.session.getAuthToken() != null) {
            loadTopMatches();
        }
    }

    /**
     * Requests the first page of ten filtered top matches for the session user. Each JSON entry of
     * "users" is wrapped in a User, and the list goes to topMatchesAdapter with true. Timeouts and
     * errors are ignored, which leaves the previous list in place.
     */
    private void loadTopMatches() {
        ApiParams params = new ApiParams();
        params.addParam("user_id", this.session.getUserId());
        params.addParam("per_page", 10);
        params.addParam("page", 1);
        params.addParam("dont_check", true);

        this.apiClient.sendAsync(ApiEndpoint.GET_FILTERED_TOP_MATCHES, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JsonNode usersList = response.getBody().get("users");
                ArrayList<Object> users = new ArrayList<>();
                int count = 0;
                // Builds one User per array element; an empty array passes an empty list.
                while (count < usersList.size()) {
                    users.add(new User(usersList.get(count)));
                    count++;
                }
                topMatchesAdapter.setItems(users, true);
            }

            @Override
            public void onTimeout(Exception e) {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Sends the same request as loadTopMatches, page 1 included, and differs only in passing false
     * to setItems. onClick calls it after a footer click while the top-matches header is showing.
     */
    private void loadMoreTopMatches() {
        ApiParams params = new ApiParams();
        params.addParam("user_id", this.session.getUserId());
        params.addParam("per_page", 10);
        params.addParam("page", 1);
        params.addParam("dont_check", true);

        this.apiClient.sendAsync(ApiEndpoint.GET_FILTERED_TOP_MATCHES, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JsonNode usersList = response.getBody().get("users");
                ArrayList<Object> users = new ArrayList<>();
                int count = 0;
                while (count < usersList.size()) {
                    users.add(new User(usersList.get(count)));
                    count++;
                }
                topMatchesAdapter.setItems(users, false);
            }

            @Override
            public void onTimeout(Exception e) {

            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    /**
     * Handles both footer buttons and reads the question id from the QuestionItem at position 2.
     * Every builder that adds a footer places the question there.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qagame_row_footer_answer_button:
                if (this.answerListener != null) {
                    this.currentSelection = new AnswerSelection(((QuestionItem) this.items.get(2)).getQuestionId(), this.selectedAnswerId, sumAcceptedIds(this.acceptedAnswerIds), this.selectedImportance);
                    // Editing a stored answer without changing any of the four values shows the
                    // same-answer hint and returns, which also skips the later top-matches reload.
                    if (this.gameState.getScreen() == QuizScreen.EDIT_ANSWERED && !selectionChanged(this.defaultSelection, this.currentSelection)) {
                        this.sameAnswerHintDialog.show();
                        return;
                    } else if (canSubmitAnswer()) {
                        this.answerListener.onAnswer(this.currentSelection);
                        break;
                    } else if (!this.emptyAnswerHintDialog.isShowing()) {
                        this.emptyAnswerHintDialog.show();
                        break;
                    }
                }
                break;
            case R.id.qagame_row_footer_skip_button:
                if (this.answerListener != null) {
                    // Skipping sends the current picks even when they are incomplete; no
                    // canSubmitAnswer check runs.
                    this.currentSelection = new AnswerSelection(((QuestionItem) this.items.get(2)).getQuestionId(), this.selectedAnswerId, sumAcceptedIds(this.acceptedAnswerIds), this.selectedImportance);
                    this.answerListener.onSkip(this.currentSelection);
                }
                break;
        }
        // Runs after either button unless the unchanged-edit branch returned. Only the setQuizData
        // and showQuestion layouts start with the top-matches header.
        if (this.items.get(0) instanceof TopMatchesHeaderItem) {
            loadMoreTopMatches();
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns true only when all three parts are set, for example answer value 4, accepted list
     * [4] and importance 2. A fresh question, with selectedAnswerId at -1, fails.
     */
    public boolean canSubmitAnswer() {
        if (this.selectedAnswerId <= 0 || this.acceptedAnswerIds.size() <= 0 || this.selectedImportance <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Builds a fresh AnswerSelection from the live fields without touching currentSelection. It
     * throws ClassCastException if position 2 holds anything other than a QuestionItem.
     */
    public AnswerSelection currentSelection() {
        return new AnswerSelection(((QuestionItem) this.items.get(2)).getQuestionId(), this.selectedAnswerId, sumAcceptedIds(this.acceptedAnswerIds), this.selectedImportance);
    }

    /**
     * Appends a user-match layout for a question the current user has already answered. The rows
     * are pre-checked from question.getCurrentUser(), and defaultSelection holds that stored
     * answer. Nothing here clears items or resets the selection fields, so the rows go after any
     * existing ones.
     */
    public void addQuestionWithUser(QuizData.Question question, QuizData.UserInfo user) {
        ArrayList<AnswerPossibility> answerList = question.getAnswers();
        Answer currentUser = question.getCurrentUser();
        this.questionTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_title));
        this.questionItem = new QuestionItem(question.getText(), question.getQuestionId());
        this.answerItem = new AnswerItem(answerList);
        this.acceptedAnswersTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_accepted_answers));
        this.acceptedAnswersItem = new AcceptedAnswersItem(answerList);
        this.importanceTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_importance));
        this.importanceItem = new ImportanceItem();
        this.footerItem = new FooterItem(false);
        this.defaultSelection = new AnswerSelection(question.getQuestionId(), currentUser.getAnswerValue(), currentUser.getAcceptedAnswers(), currentUser.getImportance());
        // A waiting answer puts a delay header first, locks the inputs and leaves out the footer,
        // so no answer or skip click can happen for it.
        if (currentUser.isWaiting()) {
            this.items.add(new DelayHeaderItem(currentUser.getAnswerableIn()));
            this.answersEditable = false;
        }
        // The stored answer value, accepted mask and importance are copied into the row models so
        // the first bind shows them checked.
        this.answerItem.setCheckedId(currentUser.getAnswerValue());
        this.acceptedAnswersItem.setCheckedMask(currentUser.getAcceptedAnswers());
        this.importanceItem.setImportance(currentUser.getImportance());
        // The score is read from gameState now and stays fixed in the row.
        this.items.add(new UserMatchItem(this.gameState.getScore(), user));
        this.items.add(this.questionTitleItem);
        this.items.add(this.questionItem);
        this.items.add(this.answerItem);
        this.items.add(this.acceptedAnswersTitleItem);
        this.items.add(this.acceptedAnswersItem);
        this.items.add(this.importanceTitleItem);
        this.items.add(this.importanceItem);
        if (!currentUser.isWaiting()) {
            this.items.add(this.footerItem);
        }
        // The refresh is posted because RecyclerView must be notified on the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Resets the selection and shows only the first question of quiz, with the top-match header
     * and a footer that allows skipping. A null or empty question list leaves items empty and runs
     * notifyDataSetChanged instead.
     */
    public void setQuizData(QuizData quiz) {
        this.selectedAnswerId = -1;
        this.answersEditable = true;
        this.selectedImportance = 2;
        this.acceptedAnswerIds.clear();
        // A list that already holds this nine-row layout only needs its question rows redrawn.
        final boolean sameLayout = this.items.size() == 9 && this.items.get(0) instanceof TopMatchesHeaderItem;
        this.items.clear();
        ArrayList<QuizData.Question> questions = quiz.getQuestions();
        if (questions == null || questions.size() == 0) {
            // An empty quiz still posts a refresh, so the list on screen is cleared.
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
            return;
        }
        // Only the first question is shown here.
        QuizData.Question question = questions.get(0);
        ArrayList<AnswerPossibility> answers = question.getAnswers();
        // The baseline is the reset state: question 42, for example, gives (42, -1, 0, 2), since
        // acceptedAnswerIds was just cleared and sums to 0.
        this.defaultSelection = new AnswerSelection(question.getQuestionId(), this.selectedAnswerId, sumAcceptedIds(this.acceptedAnswerIds), this.selectedImportance);
        this.topMatchesHeaderItem = new TopMatchesHeaderItem();
        this.questionTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_title));
        this.questionItem = new QuestionItem(question.getText(), question.getQuestionId());
        this.answerItem = new AnswerItem(answers);
        this.acceptedAnswersTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_accepted_answers));
        this.acceptedAnswersItem = new AcceptedAnswersItem(answers);
        this.importanceTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_importance));
        this.importanceItem = new ImportanceItem();
        // true enables the skip button in the footer.
        this.footerItem = new FooterItem(true);
        this.items.add(this.topMatchesHeaderItem);
        this.items.add(this.questionTitleItem);
        this.items.add(this.questionItem);
        this.items.add(this.answerItem);
        this.items.add(this.acceptedAnswersTitleItem);
        this.items.add(this.acceptedAnswersItem);
        this.items.add(this.importanceTitleItem);
        this.items.add(this.importanceItem);
        this.items.add(this.footerItem);
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (sameLayout) {
                    // Positions 2, 3, 5 and 7 hold the question, answer, accepted-answer and
                    // importance rows. The titles and footer keep identical content, so they are
                    // not rebound.
                    QaGameAdapter2.this.notifyItemChanged(2);
                    QaGameAdapter2.this.notifyItemChanged(3);
                    QaGameAdapter2.this.notifyItemChanged(5);
                    QaGameAdapter2.this.notifyItemChanged(7);
                } else {
                    // Any other layout is replaced whole.
                    QaGameAdapter2.this.notifyDataSetChanged();
                }
                // Needs layoutManager, which is set only once the adapter is attached to a
                // RecyclerView.
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        });
    }

    /**
     * Builds a layout for a question with a stored answer from question.getAnswer(). Position 0
     * holds a delay header when that answer is waiting, or else a LoadingItem, which has no view
     * type and binds as an empty placeholder. Like addQuestionWithUser, it appends to items
     * without clearing it and leaves the selection fields as they are.
     */
    public void loadQuestion(QuizData.Question question) {
        ArrayList<AnswerPossibility> answerList = question.getAnswers();
        Answer currentAnswer = question.getAnswer();
        // defaultSelection mirrors the stored answer, so resubmitting it unchanged on the
        // EDIT_ANSWERED screen shows the same-answer hint.
        this.defaultSelection = new AnswerSelection(question.getQuestionId(), currentAnswer.getAnswerValue(), currentAnswer.getAcceptedAnswers(), currentAnswer.getImportance());
        this.questionTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_title));
        this.questionItem = new QuestionItem(question.getText(), question.getQuestionId());
        this.answerItem = new AnswerItem(answerList);
        this.acceptedAnswersTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_accepted_answers));
        this.acceptedAnswersItem = new AcceptedAnswersItem(answerList);
        this.importanceTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_importance));
        this.importanceItem = new ImportanceItem();
        // false hides the skip button.
        this.footerItem = new FooterItem(false);
        this.answerItem.setCheckedId(currentAnswer.getAnswerValue());
        this.acceptedAnswersItem.setCheckedMask(currentAnswer.getAcceptedAnswers());
        this.importanceItem.setImportance(currentAnswer.getImportance());
        if (currentAnswer.isWaiting()) {
            this.items.add(new DelayHeaderItem(currentAnswer.getAnswerableIn()));
            this.answersEditable = false;
        } else {
            // The LoadingItem holds position 0, so the question rows sit at the same positions as
            // they would behind a delay header.
            this.items.add(new LoadingItem());
        }
        this.items.add(this.questionTitleItem);
        this.items.add(this.questionItem);
        this.items.add(this.answerItem);
        this.items.add(this.acceptedAnswersTitleItem);
        this.items.add(this.acceptedAnswersItem);
        this.items.add(this.importanceTitleItem);
        this.items.add(this.importanceItem);
        if (!currentAnswer.isWaiting()) {
            this.items.add(this.footerItem);
        }
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
        this.answerItem.setCheckedId(currentAnswer.getAnswerValue());
        this.acceptedAnswersItem.setCheckedMask(currentAnswer.getAcceptedAnswers());
        this.importanceItem.setImportance(currentAnswer.getImportance());
    }

    /**
     * Same layout and reset as setQuizData for a single question, but notifyDataSetChanged covers
     * the whole list.
     */
    public void showQuestion(QuizData.Question question) {
        this.selectedAnswerId = -1;
        this.answersEditable = true;
        this.selectedImportance = 2;
        this.acceptedAnswerIds.clear();
        this.items.clear();
        ArrayList<AnswerPossibility> answers = question.getAnswers();
        // Same reset baseline as setQuizData, for example (42, -1, 0, 2) for question 42.
        this.defaultSelection = new AnswerSelection(question.getQuestionId(), this.selectedAnswerId, sumAcceptedIds(this.acceptedAnswerIds), this.selectedImportance);
        this.topMatchesHeaderItem = new TopMatchesHeaderItem();
        this.questionTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_title));
        this.questionItem = new QuestionItem(question.getText(), question.getQuestionId());
        this.answerItem = new AnswerItem(answers);
        this.acceptedAnswersTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_accepted_answers));
        this.acceptedAnswersItem = new AcceptedAnswersItem(answers);
        this.importanceTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_importance));
        this.importanceItem = new ImportanceItem();
        this.footerItem = new FooterItem(true);
        this.items.add(this.topMatchesHeaderItem);
        this.items.add(this.questionTitleItem);
        this.items.add(this.questionItem);
        this.items.add(this.answerItem);
        this.items.add(this.acceptedAnswersTitleItem);
        this.items.add(this.acceptedAnswersItem);
        this.items.add(this.importanceTitleItem);
        this.items.add(this.importanceItem);
        this.items.add(this.footerItem);
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps the row model at a position to the view type that onCreateViewHolder and
     * onBindViewHolder switch on. LoadingItem and any other class fall through to -1, which gets a
     * placeholder holder and no binding.
     */
    @Override
    public int getItemViewType(int position) {
        Object item = this.items.get(position);
        if (item instanceof UserMatchItem) {
            return 9;
        }
        if (item instanceof TopMatchesHeaderItem) {
            return 1;
        }
        if (item instanceof DelayHeaderItem) {
            return 8;
        }
        if (item instanceof QuestionNumberItem) {
            return 10;
        }
        if (item instanceof TitleItem) {
            return 2;
        }
        if (item instanceof QuestionItem) {
            return 3;
        }
        if (item instanceof AnswerItem) {
            return 4;
        }
        if (item instanceof AcceptedAnswersItem) {
            return 5;
        }
        if (item instanceof ImportanceItem) {
            return 6;
        }
        if (item instanceof FooterItem) {
            return 7;
        }
        return -1;
    }

    /**
     * Appends a user-match layout whose rows start unchecked while defaultSelection holds the
     * stored answer from question.getAnswer(). The selection fields are reset, but items and
     * answersEditable are left as they are.
     */
    public void addQuestionWithRange(QuizData.Question question, QuizData.UserInfo user) {
        this.selectedAnswerId = -1;
        this.selectedImportance = 2;
        this.acceptedAnswerIds.clear();
        ArrayList<AnswerPossibility> answerList = question.getAnswers();
        Answer currentAnswer = question.getAnswer();
        this.questionTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_title));
        this.questionItem = new QuestionItem(question.getText(), question.getQuestionId());
        this.answerItem = new AnswerItem(answerList);
        this.acceptedAnswersTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_accepted_answers));
        this.acceptedAnswersItem = new AcceptedAnswersItem(answerList);
        this.importanceTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_importance));
        this.importanceItem = new ImportanceItem();
        this.footerItem = new FooterItem(false);
        this.defaultSelection = new AnswerSelection(question.getQuestionId(), currentAnswer.getAnswerValue(), currentAnswer.getAcceptedAnswers(), currentAnswer.getImportance());
        this.items.add(new UserMatchItem(this.gameState.getScore(), user));
        this.items.add(this.questionTitleItem);
        this.items.add(this.questionItem);
        this.items.add(this.answerItem);
        this.items.add(this.acceptedAnswersTitleItem);
        this.items.add(this.acceptedAnswersItem);
        this.items.add(this.importanceTitleItem);
        this.items.add(this.importanceItem);
        this.items.add(this.footerItem);
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Fallback for unknown types such as -1 from LoadingItem: an empty View that shows
        // nothing.
        RecyclerView.ViewHolder holder = new PlaceholderViewHolder(new View(this.context));
        switch (viewType) {
            case 1:
                // Each case inflates its layout without attaching it to parent, since RecyclerView
                // adds the view itself.
                holder = new TopMatchesHolder(inflater.inflate(R.layout.qagame_row_top_matches, parent, false), parent.getContext());
                break;
            case 2:
                holder = new QaGameOptionLabelViewHolder(inflater.inflate(R.layout.qagame_row_label, parent, false));
                break;
            case 3:
                holder = new QaGameRowQuestionViewHolder(inflater.inflate(R.layout.qagame_row_question, parent, false));
                break;
            case 4:
                holder = new QaGameAnswerViewHolder(inflater.inflate(R.layout.qagame_answer_container, parent, false), inflater, parent.getContext());
                break;
            case 5:
                holder = new QaGameAcceptedAnswersViewHolder(inflater.inflate(R.layout.qagame_accepted_answer_container, parent, false), inflater);
                break;
            case 6:
                holder = new QaGameImportanceViewHolder(inflater.inflate(R.layout.qagame_row_importance, parent, false));
                break;
            case 7:
                holder = new QaGameFooterViewHolder(inflater.inflate(R.layout.qagame_row_footer, parent, false));
                break;
            case 8:
                holder = new QaGameDelayViewHolder(inflater.inflate(R.layout.qagame_answer_delay_header, parent, false));
                break;
            case 9:
                holder = new QaGameUserMatchViewHolder(inflater.inflate(R.layout.qagame_row_user_match, parent, false));
                break;
            case 10:
                holder = new QaGameLabelViewHolder(inflater.inflate(R.layout.qagame_row_big_label, parent, false));
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts rely on onCreateViewHolder having built the matching holder class for the same
        // view type, so a change to one switch needs the same change in the other.
        switch (getItemViewType(position)) {
            case 1:
                bindTopMatches((TopMatchesHolder) holder, position);
                break;
            case 2:
                bindLabel((QaGameOptionLabelViewHolder) holder, position);
                break;
            case 3:
                bindQuestion((QaGameRowQuestionViewHolder) holder, position);
                break;
            case 4:
                bindAnswerContainer((QaGameAnswerViewHolder) holder, position);
                break;
            case 5:
                bindAcceptedAnswers((QaGameAcceptedAnswersViewHolder) holder, position);
                break;
            case 6:
                bindImportance((QaGameImportanceViewHolder) holder, position);
                break;
            case 7:
                bindFooter((QaGameFooterViewHolder) holder, position);
                break;
            case 8:
                bindDelay((QaGameDelayViewHolder) holder, position);
                break;
            case 9:
                bindUserMatch((QaGameUserMatchViewHolder) holder, position);
                break;
            case 10:
                bindBigLabel((QaGameLabelViewHolder) holder, position);
                break;
            default:
                break;
        }
    }

    /**
     * Numbered layout with no footer: a LoadingItem at each end surrounds a question-number label
     * that takes the place of the question title, so no answer or skip button is bound. items and
     * the selection fields are reset, but answersEditable keeps its previous value.
     */
    public void showQuestionWithNumber(QuizData.Question question, int index, int total) {
        this.selectedAnswerId = -1;
        this.selectedImportance = 2;
        this.acceptedAnswerIds.clear();
        this.items.clear();
        ArrayList<AnswerPossibility> answers = question.getAnswers();
        // Reset baseline, the same as in showQuestion.
        this.defaultSelection = new AnswerSelection(question.getQuestionId(), this.selectedAnswerId, sumAcceptedIds(this.acceptedAnswerIds), this.selectedImportance);
        this.questionItem = new QuestionItem(question.getText(), question.getQuestionId());
        this.answerItem = new AnswerItem(answers);
        this.acceptedAnswersTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_accepted_answers));
        this.acceptedAnswersItem = new AcceptedAnswersItem(answers);
        this.importanceTitleItem = new TitleItem(this.context.getResources().getString(R.string.qagame_question_question_importance));
        this.importanceItem = new ImportanceItem();
        // The outer LoadingItems have no view type and render as empty placeholders.
        this.items.add(new LoadingItem());
        // index is zero-based; the label shows index + 1.
        this.items.add(new QuestionNumberItem(index, total));
        this.items.add(this.questionItem);
        this.items.add(this.answerItem);
        this.items.add(this.acceptedAnswersTitleItem);
        this.items.add(this.acceptedAnswersItem);
        this.items.add(this.importanceTitleItem);
        this.items.add(this.importanceItem);
        this.items.add(new LoadingItem());
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // The whole list is refreshed, since the previous layout may differ.
                QaGameAdapter2.this.notifyDataSetChanged();
                layoutManager.scrollToPositionWithOffset(0, 0);
            }
        });
    }

    public void setAnswerListener(AnswerListener listener) {
        this.answerListener = listener;
    }

    /**
     * Captures the RecyclerView and casts its layout manager; any other layout manager type throws
     * ClassCastException here.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
    }

    /**
     * Every header bind gets the single shared topMatchesAdapter, so position is not needed.
     */
    private void bindTopMatches(TopMatchesHolder matchesHolder, int position) {
        matchesHolder.setMatchesAdapter(this.topMatchesAdapter);
    }

    /**
     * Titles are shown uppercased in the default locale.
     */
    private void bindLabel(QaGameOptionLabelViewHolder labelHolder, int position) {
        labelHolder.setLabel(((TitleItem) this.items.get(position)).getTitleUpper());
    }

    private void bindBigLabel(QaGameLabelViewHolder labelHolder, int position) {
        labelHolder.setLabel(((QuestionNumberItem) this.items.get(position)).getLabel());
    }

    private void bindQuestion(QaGameRowQuestionViewHolder headerHolder, int position) {
        headerHolder.setQuestion(((QuestionItem)this.items.get(position)).getText());
    }

    /**
     * Rebuilds the answer radio rows on every bind, marks the row whose value equals the item's
     * checked value and restores that check. With answer values 1, 2 and 4 and checked value 2,
     * for example, row 1 is selected.
     */
    private void bindAnswerContainer(QaGameAnswerViewHolder containerHolder, int position) {
        AnswerItem answerItem = (AnswerItem) this.items.get(position);
        containerHolder.clearAnswers();
        int count = 0;
        while (count < answerItem.getAnswerCount()) {
            AnswerPossibility answer = answerItem.getAnswer(count);
            // answersEditable decides whether the rows accept input; it is false for waiting
            // answers.
            containerHolder.addAnswer(answer.getText(), count, this.answersEditable);
            if (answer.getValue() == answerItem.getCheckedId()) {
                // selectId records a row index, which is kept apart from the checked answer value.
                answerItem.selectId(count);
            }
            count++;
        }
        // selectedAnswerId is overwritten on each bind with the item's checked value, which is -1
        // for a question with nothing stored.
        this.selectedAnswerId = answerItem.getCheckedId();
        if (answerItem.getSelectedId() > -1) {
            containerHolder.checkAnswer(answerItem.getSelectedId());
        }
        // The listener is attached only after the stored check has been restored.
        containerHolder.getAnswerGroup().setOnCheckedChangeListener(this.answerCheckListener);
    }

    /**
     * Rebuilds the accepted-answer check boxes and decides which rows to check from three sources:
     * the item's bit mask, values already in acceptedAnswerIds, and a row chosen through
     * answerCheckListener.
     */
    private void bindAcceptedAnswers(QaGameAcceptedAnswersViewHolder acceptedAnswersHolder, int position) {
        AcceptedAnswersItem acceptedItem = (AcceptedAnswersItem) this.items.get(position);
        acceptedAnswersHolder.clearAnswers();
        ArrayList<Integer> selectedIds = new ArrayList();
        int count = 0;
        while (count < acceptedItem.getAnswerCount()) {
            AnswerPossibility answer = acceptedItem.getAnswer(count);
            CheckBox answerCheckBox = acceptedAnswersHolder.addAnswer(answer.getText(), count);
            answerCheckBox.setOnCheckedChangeListener(this.acceptedCheckListener);
            answerCheckBox.setEnabled(this.answersEditable);
            // An answer is covered by the mask when all its bits are set. Mask 5 with values 1, 2
            // and 4 checks rows 0 and 2 and adds 1 and 4 to acceptedAnswerIds. sumAcceptedIds then
            // returns 5 again, as long as the values are distinct single bits.
            if (acceptedItem.getCheckedMask() > 0 && (acceptedItem.getCheckedMask() & answer.getValue()) == answer.getValue()) {
                selectedIds.add(Integer.valueOf(count));
                this.acceptedAnswerIds.add(Integer.valueOf(answer.getValue()));
            } else if (this.acceptedAnswerIds.contains(Integer.valueOf(answer.getValue()))) {
                selectedIds.add(Integer.valueOf(count));
            }
            count++;
        }
        // Mask matches and already accepted answers take precedence over a row set by
        // answerCheckListener; otherwise that row is used.
        if (selectedIds.size() > 0) {
            acceptedItem.setSelectedIds(selectedIds);
        }
        acceptedAnswersHolder.setCheckedAnswers(acceptedItem.getSelectedIds());
        // This bind consumes the mask and the row selection, so later binds rely on
        // acceptedAnswerIds alone and the mask's values are not added twice.
        acceptedItem.clearSelection();
    }

    /**
     * An importance of 0 means unset and falls back to importance 2, the same default as
     * selectedImportance.
     */
    private void bindImportance(QaGameImportanceViewHolder importanceHolder, int position) {
        ImportanceItem importanceItem = (ImportanceItem) this.items.get(position);
        // The holder is reset before the new value is applied, so a recycled holder does not keep
        // the previous question's importance.
        importanceHolder.resetImportance();
        importanceHolder.setOptionsEnabled(this.answersEditable);
        importanceHolder.getImportanceGroup().addSelectionListener(this.importanceListener);
        if (importanceItem.getImportance() > 0) {
            importanceHolder.setImportance(importanceItem.getImportance());
        } else {
            importanceHolder.setImportance(2);
        }
    }

    /**
     * The adapter handles both buttons through onClick. The skip listener is set only when skip is
     * enabled, and the button is hidden otherwise.
     */
    private void bindFooter(QaGameFooterViewHolder footerHolder, int position) {
        FooterItem footerItem = (FooterItem) this.items.get(position);
        footerHolder.getAnswerButton().setOnClickListener(this);
        if (footerItem.isSkipEnabled()) {
            footerHolder.getSkipButton().setOnClickListener(this);
        }
        footerHolder.setSkipVisible(footerItem.isSkipEnabled());
    }

    /**
     * Shows when a waiting answer becomes answerable again, using the delay stored in the item.
     */
    private void bindDelay(QaGameDelayViewHolder delayHolder, int position) {
        DelayHeaderItem delayItem = (DelayHeaderItem) this.items.get(position);
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.getDefault());
        df.setTimeZone(TimeZone.getTimeZone("Germany/Berlin"));
        // The two clock reads cancel out, so timestamp is about delayMillis. Formatting it as a
        // Date renders that span as hours and minutes; 5400000 ms, for example, shows as 01:30 in
        // a zero-offset zone.
        long timestamp = (System.currentTimeMillis()+delayItem.getDelayMillis()) - System.currentTimeMillis();
        // Delays of one minute or less show the fixed text "23:59" instead.
        if(timestamp > 60000){
            delayHolder.setDelay(String.format(context.getResources().getString(R.string.qagame_header_delay), df.format(new Date(timestamp))));
        }else{
            delayHolder.setDelay(String.format(context.getResources().getString(R.string.qagame_header_delay), "23:59"));
        }
    }

    /**
     * Fills the match row with score, name and avatar. The avatar comes from the disk cache when
     * present and otherwise from the network, after which it is cached; users without an image get
     * a placeholder by gender.
     */
    private void bindUserMatch(QaGameUserMatchViewHolder userMatchHolder, int position) {
        UserMatchItem userMatchItem = (UserMatchItem)this.items.get(position);
        QuizData.UserInfo user = userMatchItem.getUser();
        userMatchHolder.setMatch(userMatchItem.getScore());
        userMatchHolder.setUserName(userMatchItem.getName());

        if (user.isImageAvailable()) {
            // Size level passed to MediaUrls.buildSizedUrl for the avatar.
            int scale = 6;
            String pathId = user.getPathId();
            String imageUrl = MediaUrls.buildSizedUrl(pathId, scale);
            // The cache key ties the file to the path id; path id "ab12", for example, gives
            // "avatar@ab12".
            String imageName = String.format(Locale.getDefault(), "avatar@%s", pathId);

            // Without a sized URL, the 205 web path is used and the key switches to the user name,
            // so the two sources never share a cache entry.
            if (imageUrl == null) {
                imageUrl = user.getWebPath205();
                imageName = String.format(Locale.getDefault(), "avatar@%s", user.getUsername());
            }

            if (imageName != null) {
                // On a cache miss, the avatar is downloaded, stored under the same key and then
                // set on the UI thread; the callback keeps a reference to this holder.
                if (!this.imageCache.containsFile(imageName)) {
                    final String key = imageName;
                    loadImage(imageUrl, new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(final Bitmap avatar) {
                            imageCache.saveToDisk(key, avatar);
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    userMatchHolder.setImageBitmap(avatar);
                                }
                            });
                        }
                    });
                } else {
                    // On a cache hit, the bitmap is loaded through the cache's callback and
                    // applied on the UI thread.
                    imageCache.load(imageName, new BitmapCache.BitmapCallback() {
                        @Override
                        public void onLoaded(final Bitmap avatar) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    userMatchHolder.setImageBitmap(avatar);
                                }
                            });
                        }
                    });
                }
            }
        } else {
            // Only male and female have placeholder drawables; other genders leave the image view
            // as it was.
            switch (user.getGender()) {
                case MALE:
                    userMatchHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    break;
                case FEMALE:
                    userMatchHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    break;
            }
        }
    }

    /**
     * Adds up the accepted values; an empty list gives 0.
     */
    private int sumAcceptedIds(ArrayList<Integer> ids) {
        int sum = 0;
        int count = 0;
        while (count < ids.size()) {
            sum += ids.get(count).intValue();
            count++;
        }
        return sum;
    }

    /**
     * Reacts to a new answer pick. It records the pick's row in both row models, stores its value
     * and narrows the accepted answers to that value alone. It then refreshes the accepted row and
     * scrolls toward the last row.
     */
    private RadioGroup.OnCheckedChangeListener answerCheckListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // indexOfItemType falls back to 0 when no AnswerItem is present, and the instanceof
            // test guards that case.
            Object item = items.get(indexOfItemType(AnswerItem.class));
            if (item instanceof AnswerItem) {
                AnswerItem answerItem = (AnswerItem) item;
                AcceptedAnswersItem acceptedAnswersItem = (AcceptedAnswersItem) items.get(indexOfItemType(AcceptedAnswersItem.class));
                // The checked radio id serves as the row index into the answers.
                int radioId = group.getCheckedRadioButtonId();
                // -1 means the group was cleared, and nothing changes then.
                if (radioId > -1) {
                    answerItem.selectId(radioId);
                    acceptedAnswersItem.selectId(radioId);
                    AnswerPossibility answer = answerItem.getAnswer(radioId);
                    selectedAnswerId = answer.getValue();
                    recyclerView.smoothScrollToPosition(items.size() - 1);
                    // A new pick replaces every accepted answer with the picked one; picking value
                    // 4, for example, leaves acceptedAnswerIds as [4].
                    acceptedAnswerIds.clear();
                    acceptedAnswerIds.add(Integer.valueOf(selectedAnswerId));
                    // Rebinding the accepted row makes bindAcceptedAnswers check the row selected
                    // above.
                    notifyItemChanged(indexOfItemType(AcceptedAnswersItem.class));
                }
            }
        }
    };

    /**
     * Sets selectedImportance to the one-based position of the first checked button, so a checked
     * third child gives 3. If no button is checked, the previous value stays.
     */
    private EnhancedRadioGroup.SelectionListener importanceListener = new EnhancedRadioGroup.SelectionListener() {
        @Override
        public void onChecked(RadioGroup group, View view, int checkedId) {
            // j runs from 1 to the child count so the result is one-based, while getChildAt takes
            // j - 1.
            for (int j = 1; j < group.getChildCount() + 1; j++) {
                RadioButton radio = (RadioButton)group.getChildAt(j-1);
                if ( radio.isChecked()) {
                    selectedImportance = j;
                    break;
                }
            }
        }
    };

    /**
     * Keeps acceptedAnswerIds in step with each check box and never adds a value twice.
     */
    private CompoundButton.OnCheckedChangeListener acceptedCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object item = items.get(indexOfItemType(AcceptedAnswersItem.class));
            if (item instanceof AcceptedAnswersItem) {
                AcceptedAnswersItem acceptedItem = (AcceptedAnswersItem) item;
                // The box id is used as the row index into the answers, as with the radio group.
                AnswerPossibility answer = acceptedItem.getAnswer(buttonView.getId());
                if (isChecked) {
                    if (!acceptedAnswerIds.contains(Integer.valueOf(answer.getValue()))) {
                        acceptedAnswerIds.add(Integer.valueOf(answer.getValue()));
                    }
                } else if (acceptedAnswerIds.contains(Integer.valueOf(answer.getValue()))) {
                    // Integer.valueOf selects List.remove(Object), which removes the value rather
                    // than the element at that index.
                    acceptedAnswerIds.remove(Integer.valueOf(answer.getValue()));
                }
            }
        }
    };

    /**
     * Compares through AnswerSelection.equals, so the selection counts as unchanged only when all
     * four fields match.
     */
    private boolean selectionChanged(AnswerSelection a, AnswerSelection b) {
        return !a.equals(b);
    }

    /**
     * Downloads url and decodes the body into a Bitmap for the callback. A null url or a failed
     * request never calls the callback. BitmapFactory.decodeStream returns null for data it cannot
     * decode, and that null is passed on.
     */
    private void loadImage(String url,final BitmapCallback callback) {
        if (url == null) {
            return;
        }
        this.apiClient.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {

                try {
                    // The stream is closed only after the callback returns.
                    InputStream is = response.body().byteStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(is);
                    callback.onBitmapLoaded(bitmap);
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the response on every path, including when decoding or the callback
                    // throws.
                    response.close();
                }
            }
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns the position of the first row whose model is an instance of type, or 0 when none
     * matches or items is empty, so callers must check the class of the row they get.
     */
    private int indexOfItemType(Class type){
        if(this.items != null && this.items.size() > 0){
            for (int i = 0; i < this.items.size(); i++) {
                if(type.isInstance(this.items.get(i)))return i;
            }
        }
        return 0;
    }

    /**
     * Label row model; its text is uppercased in the default locale when bound.
     */
    public class TitleItem {
        private String title;

        public TitleItem(String title) {
            this.title = title;
        }

        public String getTitleUpper() {
            return this.title.toUpperCase();
        }
    }

    /**
     * Question row model; onClick and currentSelection also read its id back from position 2.
     */
    public class QuestionItem {
        private String text;
        private int questionId;

        public QuestionItem(String text, int questionId) {
            this.text = text;
            this.questionId = questionId;
        }

        public int getQuestionId() {
            return this.questionId;
        }

        public String getText() {
            return this.text;
        }
    }

    /**
     * selectId and getSelectedId hold a row index, stored in selectedIndex. setCheckedId and
     * getCheckedId hold an answer value, stored in checkedValue. For both, -1 means none.
     */
    public class AnswerItem {
        private ArrayList<AnswerPossibility> answers = new ArrayList();
        private int selectedIndex = -1;
        private int checkedValue = -1;

        public AnswerItem(ArrayList<AnswerPossibility> answers) {
            this.answers = answers;
        }

        public int getAnswerCount() {
            return this.answers.size();
        }

        public int getSelectedId() {
            return this.selectedIndex;
        }

        public int getCheckedId() {
            return this.checkedValue;
        }

        public void selectId(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public void setCheckedId(int checkedValue) {
            this.checkedValue = checkedValue;
        }

        public AnswerPossibility getAnswer(int index) {
            return this.answers.get(index);
        }
    }

    /**
     * setCheckedMask and getCheckedMask hold the accepted-answer bit mask in checkedMask, where
     * -1 means none. selectedIds holds row indexes.
     */
    public class AcceptedAnswersItem {
        private ArrayList<AnswerPossibility> answers = new ArrayList();
        private int checkedMask = -1;
        private ArrayList<Integer> selectedIds = new ArrayList();

        public AcceptedAnswersItem(ArrayList<AnswerPossibility> answers) {
            this.answers = answers;
        }

        public int getAnswerCount() {
            return this.answers.size();
        }

        /**
         * Replaces any row selection with the single given row.
         */
        public void selectId(int id) {
            this.selectedIds.clear();
            this.selectedIds.add(Integer.valueOf(id));
        }

        public void setCheckedMask(int checkedMask) {
            this.checkedMask = checkedMask;
        }

        public void clearSelection() {
            this.checkedMask = -1;
            this.selectedIds.clear();
        }

        public AnswerPossibility getAnswer(int index) {
            return this.answers.get(index);
        }

        public int getCheckedMask() {
            return this.checkedMask;
        }

        /**
         * Copies the rows into this item's own list, so the caller's list is not kept.
         */
        public void setSelectedIds(ArrayList<Integer> selectedIds) {
            this.selectedIds.clear();
            this.selectedIds.addAll(selectedIds);
        }

        public ArrayList<Integer> getSelectedIds() {
            return this.selectedIds;
        }
    }

    /**
     * An importance of 0 means no stored importance.
     */
    private class ImportanceItem {
        private int importance = 0;

        public void setImportance(int importance) {
            this.importance = importance;
        }

        public int getImportance() {
            return this.importance;
        }
    }

    /**
     * Footer row model; skipEnabled controls both the skip listener and the skip button's
     * visibility in bindFooter.
     */
    private class FooterItem {
        private boolean skipEnabled;

        public FooterItem(boolean skipEnabled) {
            this.skipEnabled = skipEnabled;
        }

        private boolean isSkipEnabled() {
            return this.skipEnabled;
        }
    }

    /**
     * Marker for the top-matches header row; it holds no fields, since the header binds the shared
     * topMatchesAdapter.
     */
    private class TopMatchesHeaderItem {
        public TopMatchesHeaderItem() {
            new ArrayList<>();
        }
    }

    /**
     * Delay header model holding the value from getAnswerableIn, which bindDelay reads as
     * milliseconds.
     */
    private class DelayHeaderItem {
        private long delayMillis;

        public DelayHeaderItem(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public long getDelayMillis() {
            return this.delayMillis;
        }
    }

    /**
     * Label model for numbered questions; index 0 of 5 gives "FRAGE 1/5".
     */
    public class QuestionNumberItem {
        private int index;
        private int total;

        public QuestionNumberItem(int index, int total) {
            this.index = index;
            this.total = total;
        }

        public String getLabel() {
            return String.format(Locale.getDefault(), "FRAGE %d/%d", new Object[]{Integer.valueOf(this.index + 1), Integer.valueOf(this.total)});
        }
    }

    /**
     * User-match row model holding the score captured when the row was built.
     */
    private class UserMatchItem {
        private QuizData.UserInfo user;
        private double score;

        public UserMatchItem(double score, QuizData.UserInfo user) {
            this.user = user;
            this.score = score;
        }

        public double getScore() {
            return this.score;
        }

        public QuizData.UserInfo getUser() {
            return this.user;
        }

        public String getName() {
            return this.user.getUsername();
        }
    }

    /**
     * Placeholder row with no view type, bound to an empty view.
     */
    private class LoadingItem {
        private LoadingItem() {
        }
    }

    /**
     * Holder for rows without a known view type, wrapping an empty View.
     */
    private class PlaceholderViewHolder extends RecyclerView.ViewHolder {
        public PlaceholderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Callers pass question id, answer value, accepted sum and importance, in that order.
     */
    public class AnswerSelection {
        int questionId;
        int answerValue;
        int acceptedAnswers;
        int importance;

        public AnswerSelection(int questionId, int answerValue, int acceptedAnswers, int importance) {
            this.questionId = questionId;
            this.answerValue = answerValue;
            this.acceptedAnswers = acceptedAnswers;
            this.importance = importance;
        }

        public int getAcceptedAnswers() {
            return this.acceptedAnswers;
        }

        public int getAnswerValue() {
            return this.answerValue;
        }

        public int getImportance() {
            return this.importance;
        }

        public int getQuestionId() {
            return this.questionId;
        }

        /**
         * Equal only to another object of exactly this class with all four fields equal; null
         * gives false.
         */
        @Override
        public boolean equals(Object object) {
            if (object != null) {
                Class c = object.getClass();
                if (AnswerSelection.class == c) {
                    boolean result = false;
                    AnswerSelection s = (AnswerSelection) object;
                    if (this.questionId == s.questionId && this.answerValue == s.answerValue && this.acceptedAnswers == s.acceptedAnswers && this.importance == s.importance) {
                        result = true;
                    }
                    return result;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, which keeps the two consistent.
            return Objects.hash( Integer.valueOf(this.questionId), Integer.valueOf(this.answerValue), Integer.valueOf(this.acceptedAnswers), Integer.valueOf(this.importance));
        }
    }

    /**
     * Single-method callback that receives the decoded avatar from loadImage.
     */
    private interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
