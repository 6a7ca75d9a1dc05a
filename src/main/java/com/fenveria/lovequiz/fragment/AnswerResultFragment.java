/*
 * Displays, one question at a time, how the current user and another user answered the same quiz
 * questions, with the match percentage and both avatars, and routes taps to next-question,
 * messaging, premium teaser and unanswered-question screens. The static sharedArgs, set by
 * newInstance or restored from the "data" argument, supplies the user pair (index 0 is the current
 * user, 1 the other user), the score and starting index, and, when not active, the values sent in
 * the server request. onCreate copies locally held questions, builds the no-more-messages dialog,
 * asks the server whether a message may be posted and prepares the paired animations. Stepping
 * forward plays the exit animation on three sections; its end swaps in the next question and plays
 * the enter animation, whose end clears the animating flag. Network callbacks touch views only
 * through runOnUiThread.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.LayoutReadyFragment;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.model.MessageStatus;
import com.fenveria.lovequiz.model.QuizData;
import com.fenveria.lovequiz.model.QuizState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

public class AnswerResultFragment extends LayoutReadyFragment implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Static, shared by every instance and overwritten by each newInstance call; onCreate reloads
     * it from arguments only when it is null.
     */
    private static QuizState sharedArgs;
    /**
     * Questions whose isAnswerable() is true go into answeredItems and are stepped through with
     * the next button; the rest go into unansweredItems, which the next button opens one by one
     * while sharedArgs is loading.
     */
    private ArrayList<QuizData.Question> answeredItems, unansweredItems;
    private AnimationSet enterAnimation, exitAnimation;
    private ScrollView scrollView;
    private RelativeLayout mySection, userSection;
    private TextView myAnswerView, userAnswerView, questionView, matchFactorView;
    private ApiClient apiClient;
    private Context context;
    /**
     * Index into answeredItems while stepping forward, but into unansweredItems in the loading
     * branch of onClick; it starts at sharedArgs.getMatchCount().
     */
    private int currentIndex;
    private Button nextButton;
    private AlertDialog noMoreMessagesDialog;
    /**
     * Stays null until checkMessagePermission gets a successful response, and send-message taps
     * are ignored until then.
     */
    private MessageStatus messagePermission;
    private BitmapCache imageCache;
    /**
     * Set when the exit animation starts and cleared when the enter animation ends, so taps on
     * next are ignored during a transition.
     */
    private boolean animating;
    private QuizData answerResults;
    private Activity activity;

    /**
     * Both lists start empty so loadAnswerItems and the server callback can append to them without
     * null checks.
     */
    public AnswerResultFragment()
    {
        AuthHelper sharedAuthHelper = AuthHelper.getInstance();
        this.answeredItems = new ArrayList<>();
        this.unansweredItems = new ArrayList<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only logs; unlike the overview fragment, a returning result triggers no reload here.
        Log.e("Fired", "Inside Fragment");
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Both animation sets report here; the exit set ends after onClick has already incremented
     * currentIndex, so the next item's text is swapped in while the sections are faded out.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation.equals(this.exitAnimation)) {
            // getItemAt returns null past the end of answeredItems, in which case the old texts
            // stay and only the enter animation runs.
            QuizData.Question question = this.getItemAt(currentIndex);

            if (question != null) {
                this.showAnswerItem(question);
            }

            this.questionView.startAnimation(this.enterAnimation);
            this.userSection.startAnimation(this.enterAnimation);
            this.mySection.startAnimation(this.enterAnimation);

            // On the last answered item the next button fades to alpha 0 over 150 ms, and the
            // scroll jumps to the top after the same 150 ms with smooth scrolling off; the
            // runnable turns it back on. Example: with 4 answered items this happens when
            // currentIndex reaches 3.
            if (currentIndex == answeredItems.size() - 1) {
                this.nextButton.animate()
                        .alpha(0.f)
                        .setDuration(150)
                        .setInterpolator(Interpolators.getInterpolator())
                        .start();
                this.scrollView.setSmoothScrollingEnabled(false);
                this.scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_UP);
                        scrollView.setSmoothScrollingEnabled(true);
                    }
                }, 150);
            }
            else {
                // On any other item the scroll view jumps to the bottom once the new text has been
                // laid out, hence the post.
                this.scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }

        // Only the end of the enter set releases the lock, so a full exit-then-enter cycle must
        // finish before the next step.
        if (animation.equals(this.enterAnimation)) {
            this.animating = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        activity = (Activity) this.context;
    }

    /**
     * Handles taps from both the fragment layout and the dialog layout, since
     * setupNoMoreMessagesDialog registers this listener on the dialog's buttons too.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.qagame_answer_result_next_question) {
            if (!sharedArgs.isLoading()) {
                // Advances only if at least one answered item follows currentIndex. Example: with
                // 5 answered items, index 3 passes (3 <= 3) and becomes 4, while index 4 is
                // rejected.
                if (currentIndex <= answeredItems.size() - 2 && !animating) {
                    this.animating = true;
                    this.currentIndex += 1;
                    this.questionView.startAnimation(exitAnimation);
                    this.userSection.startAnimation(exitAnimation);
                    this.mySection.startAnimation(exitAnimation);
                }
            }
            else if (currentIndex < unansweredItems.size()){
                // There are more unanswered questions
                Intent answeredActivity = new Intent(context, QAGameActivity.class);
                QuizState args = new QuizState(QuizState.QuizScreen.ANSWER_UNANSWERED);

                // While sharedArgs is loading, currentIndex picks the unanswered question to open;
                // the new screen gets the users, score, current index and total count from
                // sharedArgs.
                args.setCurrentQuestion(unansweredItems.get(currentIndex));
                args.setUserInfos(sharedArgs.getUserInfos());
                args.setScore(sharedArgs.getScore());
                args.setCurrentIndex(sharedArgs.getCurrentIndex());
                args.setTotalCount(sharedArgs.getTotalCount());

                answeredActivity.putExtra("data", args);
                // The host activity is finished before the game activity is started.
                this.activity.finish();
                this.activity.startActivity(answeredActivity);
            }
        }

        if (id == R.id.qagame_answer_result_send_message) {
            // A null permission means the server check has not answered successfully yet, so the
            // tap does nothing.
            if (messagePermission != null) {
                // Index 1 of the user list is the other participant, who becomes the message
                // recipient.
                QuizData.UserInfo user = sharedArgs.getUserInfos().get(1);
                if (messagePermission.isCanPost()) {
                    MessageItem item = new MessageItem(
                            user.getUserId(),
                            user.getUsername(),
                            messagePermission.getThreadId(),
                            user.getPathId(),
                            user.getGender().getValue()
                    );

                    Intent messageIntent = new Intent(activity, MessageActivity.class);
                    messageIntent.putExtra("data", item);
                    activity.startActivity(messageIntent);
                    activity.finish();
                }
                else {
                    // When posting is not allowed the dialog offers close and premium buttons,
                    // both routed back through this method.
                    this.noMoreMessagesDialog.show();
                }
            }
        }

        if (id == R.id.dialog_messages_button_close) {
            this.noMoreMessagesDialog.dismiss();
        }

        // Opens the premium teaser, finishes the host activity and then dismisses the dialog.
        if (id == R.id.dialog_messages_button_premium) {
            Intent premiumTeaserActivity = new Intent(activity, PremiumTeaserActivity.class);
            activity.startActivity(premiumTeaserActivity);
            activity.finish();
            this.noMoreMessagesDialog.dismiss();
        }

        // Tapping the other user's avatar simply closes the host activity.
        if (id == R.id.qagame_answer_result_user_image) {
            this.activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.apiClient = ApiClient.getInstance();
        Preferences.init();
        this.imageCache = BitmapCache.getInstance();
        // A static field is reset when the process restarts; the parcelable stored by newInstance
        // under "data" restores it in that case.
        if (sharedArgs == null && getArguments() != null) {
            sharedArgs = (QuizState) getArguments().getParcelable("data");
        }
        this.currentIndex = sharedArgs.getMatchCount();
        // Order matters: answeredItems must be filled before onCreateView compares currentIndex
        // with its size, and the dialog uses the activity captured in onAttach.
        this.loadAnswerItems();
        this.setupNoMoreMessagesDialog();
        this.checkMessagePermission();

        // The flag selects direction: false builds the fade-in enter set and true the fade-out
        // exit set; both report to onAnimationEnd.
        this.enterAnimation = this.createAnimation(false);
        this.exitAnimation  = this.createAnimation(true);
        this.enterAnimation.setAnimationListener(this);
        this.exitAnimation.setAnimationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against the container for layout parameters without attaching, as fragments
        // require.
        View result = inflater.inflate(R.layout.fragment_qagame_answer_result, container, false);

        this.scrollView         = (ScrollView) result.findViewById(R.id.qagame_answer_result_scroll_container);
        this.mySection          = (RelativeLayout) result.findViewById(R.id.qagame_answer_result_item_my_section);
        this.userSection        = (RelativeLayout) result.findViewById(R.id.qagame_answer_result_item_user_section);
        final ImageView myImage = (ImageView) result.findViewById(R.id.qagame_answer_result_my_image);
        final ImageView userImage = (ImageView) result.findViewById(R.id.qagame_answer_result_user_image);
        userImage.setOnClickListener(this);
        final ImageView questionMyImage         = (ImageView) result.findViewById(R.id.qagame_answer_result_question_my_image);
        final ImageView questionUserImage       = (ImageView) result.findViewById(R.id.qagame_answer_result_question_user_image);
        ImageView messageImage                  = (ImageView) result.findViewById(R.id.qagame_answer_result_send_message);
        messageImage.setOnClickListener(this);

        this.matchFactorView    = (TextView) result.findViewById(R.id.qagame_answer_result_match_factor);
        this.questionView       = (TextView) result.findViewById(R.id.qagame_answer_result_question);

        TextView questionMyName              = (TextView) result.findViewById(R.id.qagame_answer_result_question_my_name);
        TextView questionUserName            = (TextView) result.findViewById(R.id.qagame_answer_result_question_user_name);

        this.myAnswerView   = (TextView) result.findViewById(R.id.qagame_answer_result_question_my_answer);
        this.userAnswerView = (TextView) result.findViewById(R.id.qagame_answer_result_question_user_answer);
        this.nextButton     = (Button) result.findViewById(R.id.qagame_answer_result_next_question);

        this.nextButton.setOnClickListener(this);

        // Index 0 is the current user and index 1 the other user; the list needs at least two
        // entries.
        QuizData.UserInfo me   = sharedArgs.getUserInfos().get(0);
        QuizData.UserInfo user = sharedArgs.getUserInfos().get(1);

        // An active state shows sharedArgs' current question immediately; otherwise the texts stay
        // empty until loadAnsweredByCategory's response arrives.
        if (sharedArgs.isActive()) {
            QuizData.Question question             = sharedArgs.getCurrentQuestion();
            QuizData.Question.Answer myAnswer       = question.getCurrentUser();
            QuizData.Question.Answer userAnswer     = question.getAnswer();

            myAnswerView.setText(findAnswerText(question, myAnswer.getAnswerValue()));
            userAnswerView.setText(findAnswerText(question, userAnswer.getAnswerValue()));

            // Starting on the last answered item hides the next button outright instead of fading
            // it.
            if (currentIndex == answeredItems.size() - 1) {
                this.nextButton.setVisibility(View.GONE);
            }

            questionView.setText(question.getText());
        }
        else {
            // Sends sharedArgs' current index as the request's user id and its total count as the
            // single category.
            this.loadAnsweredByCategory(
                    sharedArgs.getCurrentIndex(),
                    sharedArgs.getTotalCount()
            );
        }

        // Formats the score with one decimal and a percent sign using the default locale's
        // separator, e.g. 72.46 becomes "72.5%".
        matchFactorView.setText(String.format(Locale.getDefault(), "%.01f%%", sharedArgs.getScore()));
        matchFactorView.setBackground(this.matchFactorBackground(sharedArgs.getScore()));

        questionMyName.setText(me.getUsername());
        questionUserName.setText(user.getUsername());

        // The avatar URL comes from the path id at size 6 and is cached as "avatar@" plus the path
        // id; if no sized URL is built, the 205 web path is used and the key becomes the hex user
        // id, e.g. user id 255 gives "avatar@ff".
        if (me.isImageAvailable()) {
            String imageUrl = MediaUrls.buildSizedUrl(me.getPathId(), 6);
            String cacheKey = String.format(Locale.getDefault(), "avatar@%s", me.getPathId());

            if (imageUrl == null) {
                imageUrl = me.getWebPath205();
                cacheKey = String.format(Locale.getDefault(), "avatar@%s", Integer.toHexString(me.getUserId()));
            }

            // On a cache miss the image is downloaded and saved to disk under the key before being
            // shown; on a hit it is read from the cache. Either way both image views are set on
            // the UI thread.
            if (!this.imageCache.containsFile(cacheKey)) {
                final String key = cacheKey;

                this.loadAvatar(imageUrl, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        imageCache.saveToDisk(key, bitmap);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myImage.setImageBitmap(bitmap);
                                questionMyImage.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else {
                this.imageCache.load(cacheKey, new BitmapCache.BitmapCallback() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myImage.setImageBitmap(bitmap);
                                questionMyImage.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
        }
        else {
            // Without an image a gender placeholder is shown; a gender other than MALE or FEMALE
            // leaves both views as they are.
            switch (me.getGender()) {
                case MALE:
                    myImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    questionMyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    break;

                case FEMALE:
                    myImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    questionMyImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    break;
            }
        }

        // Same avatar lookup, caching and placeholder logic as above, applied to the other user's
        // two image views.
        if (user.isImageAvailable()) {
            String imageUrl = MediaUrls.buildSizedUrl(user.getPathId(), 6);
            String cacheKey = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());

            if (imageUrl == null) {
                imageUrl = user.getWebPath205();
                cacheKey = String.format(Locale.getDefault(), "avatar@%s", Integer.toHexString(user.getUserId()));
            }

            if (!this.imageCache.containsFile(cacheKey)) {
                final String key = cacheKey;

                this.loadAvatar(imageUrl, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        imageCache.saveToDisk(key, bitmap);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userImage.setImageBitmap(bitmap);
                                questionUserImage.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
            else {
                this.imageCache.load(cacheKey, new BitmapCache.BitmapCallback() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                userImage.setImageBitmap(bitmap);
                                questionUserImage.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
        }
        else {
            switch (user.getGender()) {
                case MALE:
                    userImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    questionUserImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    break;

                case FEMALE:
                    userImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    questionUserImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    break;
            }
        }

        return result;
    }


    @Override
    public void onLayoutReady() {

    }

    /**
     * Asks whether a message may be sent, passing sharedArgs' current index as the recipient
     * string. Only a successful response sets messagePermission; timeouts and errors leave it as
     * it was.
     */
    private void checkMessagePermission() {
        ApiParams params = new ApiParams();
        params.addParam("recipient", Integer.toString(sharedArgs.getCurrentIndex()));

        apiClient.sendAsync(ApiEndpoint.USER_CAN_POST_MESSAGE, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.isSuccess()) {
                    JsonNode data = response.getBody();
                    messagePermission = new MessageStatus(data);
                }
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
     * Builds the dialog shown when posting is not allowed, wiring both of its buttons to onClick.
     * Any exception is logged, and in that case noMoreMessagesDialog stays unset.
     */
    private void setupNoMoreMessagesDialog() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewGroup dialogLayout  = (ViewGroup) inflater.inflate(R.layout.dialog_no_more_messages, null);
            Button closeButton      = (Button) dialogLayout.findViewById(R.id.dialog_messages_button_close);
            Button premiumButton    = (Button) dialogLayout.findViewById(R.id.dialog_messages_button_premium);

            closeButton.setOnClickListener(this);
            premiumButton.setOnClickListener(this);

            dialogBuilder.setView(dialogLayout);

            this.noMoreMessagesDialog = dialogBuilder.create();
            // Applies the dialog window animation style to the created dialog.
            this.noMoreMessagesDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
        }
        catch(Exception e) {
            Log.e("QAGameAnswerResult", e.getMessage(), e);
        }

    }

    /**
     * Activity overload of onAttach, filling the same context and activity fields as the Context
     * overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = activity;
    }

    /**
     * Copies the non-null questions held in sharedArgs into answeredItems; a null list leaves it
     * empty.
     */
    private void loadAnswerItems() {
        ArrayList<QuizData.Question> localCache = sharedArgs.getQuestions();

        if (localCache == null) {
            return;
        }

        for (int i = 0; i < localCache.size(); i++) {
            QuizData.Question tmp = localCache.get(i);
            if (tmp != null) {
                this.answeredItems.add(tmp);
            }
        }
    }

    /**
     * Returns null with a log entry instead of throwing when currentIndex is outside
     * answeredItems.
     */
    public QuizData.Question getCurrentItem() {
        try {
            return answeredItems.get(currentIndex);
        }
        catch (IndexOutOfBoundsException e) {
            Log.e("QAGameAnswerResult", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Only the upper bound is checked here; an index at or past the size yields null.
     */
    private QuizData.Question getItemAt(int index) {
        if (index >= answeredItems.size()) {
            return null;
        }
        else {
            return answeredItems.get(index);
        }
    }

    /**
     * Returns the text of the possibility whose value equals the given answer value, or null when
     * none matches.
     */
    private String findAnswerText(QuizData.Question question, int value) {
        ArrayList<QuizData.Question.AnswerPossibility> possibilities = question.getAnswers();

        // Linear scan, so if several possibilities share a value, the first one's text is
        // returned.
        for (int i = 0; i < possibilities.size(); i++) {
            QuizData.Question.AnswerPossibility possibility = possibilities.get(i);

            if (possibility.getValue() == value) {
                return possibility.getText();
            }
        }

        return null;
    }

    /**
     * Sets the static field and also stores the args under "data" in the arguments, which onCreate
     * reads when the static field is null.
     */
    public static AnswerResultFragment newInstance(QuizState args) {
        sharedArgs = args;
        AnswerResultFragment fragment = new AnswerResultFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("data", args);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows a question's text and both answers; a null answer leaves the previous text in that
     * view.
     */
    private void showAnswerItem(QuizData.Question item) {
        QuizData.Question.Answer myAnswer   = item.getCurrentUser();
        QuizData.Question.Answer userAnswer = item.getAnswer();

        questionView.setText(item.getText());

        if (myAnswer != null) {
            myAnswerView.setText(findAnswerText(item, myAnswer.getAnswerValue()));
        }

        if (userAnswer != null) {
            userAnswerView.setText(findAnswerText(item, userAnswer.getAnswerValue()));
        }
    }

    /**
     * Fetches the URL and decodes the response body into a Bitmap for the callback. If decoding
     * fails, BitmapFactory returns null and that null is passed on. Exceptions are printed and
     * skip the callback, the response is always closed, and a network error never reaches the
     * callback.
     */
    private void loadAvatar(String url, final BitmapCallback callback) {
        apiClient.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream responseStream = response.body().byteStream();
                    Bitmap bm = BitmapFactory.decodeStream(responseStream);

                    callback.onBitmapLoaded(bm);
                    responseStream.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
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
     * Thresholds are strict: 70.0 is not above 70 and gets the 60 drawable, and 60.0 gets the
     * default.
     */
    private Drawable matchFactorBackground(double matchFactor) {
        if (matchFactor > 70) {
            return context.getResources().getDrawable(R.drawable.teaser_item_match_factor_70);
        }
        else if (matchFactor > 60) {
            return context.getResources().getDrawable(R.drawable.tesaer_item_match_factor_60);
        }
        else {
            return context.getResources().getDrawable(R.drawable.teaser_item_match_factor);
        }
    }

    /**
     * Each set runs 150 ms with one shared interpolator. The enter set fades in while sliding from
     * 6% of the view's width to rest, and the exit set does the reverse. fillAfter keeps exited
     * views invisible until the enter set runs.
     */
    private AnimationSet createAnimation(boolean exit) {
        AnimationSet animSet = new AnimationSet(true);
        Animation tmp;
        animSet.setInterpolator(Interpolators.getInterpolator());
        animSet.setDuration(150);

        if (!exit) {
            tmp = new AlphaAnimation(0.f, 1.f);
            tmp.setFillAfter(true);
            animSet.addAnimation(tmp);

            tmp = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.06f,
                    Animation.RELATIVE_TO_SELF, 0.f,
                    Animation.RELATIVE_TO_SELF, 0.f,
                    Animation.RELATIVE_TO_SELF, 0.f

            );
            tmp.setFillAfter(true);
            animSet.addAnimation(tmp);
        }

        if (exit) {
            tmp = new AlphaAnimation(1.f, 0.f);
            tmp.setFillAfter(true);
            animSet.addAnimation(tmp);

            tmp = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.f,
                    Animation.RELATIVE_TO_SELF, 0.06f,
                    Animation.RELATIVE_TO_SELF, 0.f,
                    Animation.RELATIVE_TO_SELF, 0.f

            );
            tmp.setFillAfter(true);
            animSet.addAnimation(tmp);
        }

        return animSet;
    }

    /**
     * Requests the answered questions for one category, including the user's own answers. The
     * match factor is updated from the same body, and the lists and views are rebuilt on the UI
     * thread.
     */
    private void loadAnsweredByCategory(int userId, int categoryId) {
        ApiParams params = new ApiParams();
        params.addParam("user_id", userId);
        params.addParam("categories", new int[] { categoryId } );
        params.addParam("include_own", true);

        apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_ANSWERED_BY_CATEGORY, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JsonNode data = response.getBody();
                answerResults = new QuizData(data);
                final ArrayList<QuizData.Question> questions = answerResults.getQuestions();

                updateMatchFactor(data);

                // The lists are filled and views are touched inside this posted Runnable.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only answeredItems is cleared before refilling; unansweredItems keeps
                        // earlier entries and gets the new ones appended.
                        answeredItems.clear();

                        for (int i = 0; i < questions.size(); i++) {
                            QuizData.Question item = questions.get(i);
                            if (item.isAnswerable()) {
                                answeredItems.add(item);
                            }
                            else {
                                unansweredItems.add(item);
                            }
                        }
                        // The question to show is the answered item whose id equals
                        // sharedArgs.getRemainingCount(); if none matches, the views are left
                        // unchanged.
                        QuizData.Question item = findItemById(sharedArgs.getRemainingCount());

                        if (item != null) {
                            QuizData.Question.Answer myAnswer = item.getCurrentUser();
                            QuizData.Question.Answer userAnswer = item.getAnswer();

                            myAnswerView.setText(findAnswerText(item, myAnswer.getAnswerValue()));
                            userAnswerView.setText(findAnswerText(item, userAnswer.getAnswerValue()));

                            // Next is hidden when currentIndex already points at the last answered
                            // item, and also below when no unanswered items exist.
                            if (currentIndex == answeredItems.size() - 1) {
                                nextButton.setVisibility(View.GONE);
                            }

                            questionView.setText(item.getText());

                            if (unansweredItems.size() == 0) {
                                nextButton.setVisibility(View.GONE);
                            }
                        }
                    }
                });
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
     * Linear search of answeredItems that skips null entries and returns the first item with the
     * given question id, or null.
     */
    private QuizData.Question findItemById(int id) {
        for (int i = 0; i < answeredItems.size(); i++) {
            QuizData.Question item = answeredItems.get(i);

            if (item != null) {
                if (item.getQuestionId() == id) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Does nothing when the body has no "match_factor" key. Otherwise it shows the value with the
     * same format and thresholds as onCreateView and writes it back into sharedArgs, whose score
     * is copied when an unanswered question is opened.
     */
    private void updateMatchFactor(JsonNode data) {
        if (data.has("match_factor")) {
            final double matchFactor = data.get("match_factor").asDouble();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    matchFactorView.setText(String.format(Locale.getDefault(), "%.01f%%", matchFactor));
                    matchFactorView.setBackground(matchFactorBackground(matchFactor));
                    sharedArgs.setScore(matchFactor);
                }
            });
        }
    }

    /**
     * Callback loadAvatar uses to hand over the decoded bitmap, possibly null.
     */
    private interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
