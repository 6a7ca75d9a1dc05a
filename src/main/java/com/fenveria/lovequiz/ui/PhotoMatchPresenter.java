/*
 * Runs a stack of user cards that are swiped to vote. The constructor only prepares the empty
 * view. initViews must be called once the views exist, to find the stack and buttons, attach the
 * adapter, register this object as listener and start the first load. Cards come from
 * PHOTO_MATCH_GET_DATA, keeping verified users only, and onNearEnd adds more in the background
 * without the loader. Swipes send a fire-and-forget vote for the card's user, a tap opens that
 * user's profile, and the accept and dismiss buttons drive the stack's swipes. The button row
 * fades in when the first load brings cards, and fades out when none remain.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.CustomViews.CardStack;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.adapter.CardStackAdapter;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

public class PhotoMatchPresenter implements CardStack.ItemInteractionListener, View.OnClickListener {

    private final String logTag = PhotoMatchPresenter.class.getSimpleName();

    private Context context;
    private Activity activity;
    private View rootView;

    private CardStack cardStack;
    private CardStackAdapter cardAdapter;
    private TableLayout buttonContainer;

    private Button acceptButton;
    private Button dismissButton;

    private DelayedProgress loadingIndicator;
    private EmptyView emptyState;

    private ApiClient api = ApiClient.getInstance();

    public PhotoMatchPresenter(final Context context, final View view) {
        this.rootView = view;
        this.context = context;
        this.activity = (Activity) this.context;

        emptyState = new EmptyView(this.context, view);
        emptyState.setImageResource(R.drawable.ic_photo_flirt_big);
        emptyState.setTitle(context.getResources().getString(R.string.photo_match_screen_no_users_title));
        emptyState.setDescription(context.getResources().getString(R.string.photo_match_screen_no_users_description));
        emptyState.setButtonText(null);
    }

    @Override
    public void onClick(View view) {
        final int i = view.getId();
        if (i == R.id.button_photo_match_accept) {      // Accept user
            // The buttons call the stack's swipe methods instead of sending votes themselves.
            cardStack.swipeRight();
        }

        if (i == R.id.button_photo_match_dismiss) {     // Dismiss user
            cardStack.swipeLeft();
        }
    }

    public void initViews() {
        // Views are looked up here rather than in the constructor, and the other methods rely on
        // the fields set here.
        loadingIndicator = new DelayedProgress(context, rootView.findViewById(R.id.photo_match_loader));

        cardStack = (CardStack) rootView.findViewById(R.id.card_stack);
        acceptButton = rootView.findViewById(R.id.button_photo_match_accept);
        dismissButton = rootView.findViewById(R.id.button_photo_match_dismiss);
        buttonContainer = (TableLayout) rootView.findViewById(R.id.profile_view_row_button_container);

        cardAdapter = new CardStackAdapter(context);
        cardStack.setAdapter(cardAdapter);

        cardStack.setItemInteractionListener(this);

        acceptButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);

        // The request is asynchronous, so the first load may still be pending while the dismiss
        // text below is set.
        loadMatches(true);

        UserItem currentUser = LoveQuiz.getUserProfile();
        if (currentUser != null) {
            // Genders other than MALE and FEMALE keep the dismiss text from the layout.
            switch (currentUser.getGender()) {
                case MALE:
                    dismissButton.setText(context.getResources().getString(R.string.photo_match_quiz_fragment_button_dismiss_male));
                    break;

                case FEMALE:
                    dismissButton.setText(context.getResources().getString(R.string.photo_match_quiz_fragment_button_dismiss_female));
                    break;

                default:
                    break;
            }
        }
    }

    private ArrayList<User> parseUsers(final JsonNode users) {
        ArrayList<User> list = new ArrayList<>();

        for (int i = 0; i < users.size(); i++) {
            final User user = new User(users.get(i));
            // Unverified users are dropped: 20 returned with 3 unverified yields 17 cards, and an
            // all-unverified response counts as empty in loadMatches.
            if (user.isVerified()) {
                list.add(user);
            }
        }

        return list;
    }

    @Override
    public void onSwipedRight(View view, int pos) {
        // Right swipes send vote 0 and left swipes send vote 2. A null item for the position sends
        // nothing.
        final User user = cardAdapter.getItem(pos);

        if (user != null) {
            ApiParams post = new ApiParams();
            post.addParam("voted_user", user.getId());
            post.addParam("vote", 0);

            // No callback is passed, so the swipe goes ahead whatever the vote request's outcome.
            api.sendFireAndForget(ApiEndpoint.PHOTO_MATCH_VOTE, post);
        }
    }

    @Override
    public void onCardTapped(int position, View view) {
        User user = cardAdapter.getItem(position);
        if (user != null) {
            final Intent launchProfile = new Intent(activity, ProfileOthersActivity.class);
            launchProfile.putExtra("user_item", user);
            activity.startActivity(launchProfile);
        }
    }

    private void loadMatches(final boolean showLoading) {

        if (showLoading) {
            loadingIndicator.show();
        }

        final ApiParams payload = new ApiParams();
        // Every request, whether the first or one from onNearEnd, asks for page 1 with 20 users.
        payload.addParam("per_page", 20);
        payload.addParam("page", 1);

        api.sendAsync(ApiEndpoint.PHOTO_MATCH_GET_DATA, payload, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JsonNode matches = response.getBody().get("users");
                    ArrayList<User> users = parseUsers(matches);

                    if (users.size() > 0) {
                        cardAdapter.addCards(users);
                        // The empty view may stand from a timeout before ApiClient's retry.
                        emptyState.hide();
                        if (showLoading) {
                            loadingIndicator.hide();
                        }
                    } else if (showLoading) {
                        // A background load from onNearEnd leaves the remaining cards in play;
                        // onAllCardsSwiped shows the empty view once they are gone.
                        emptyState.show();
                        loadingIndicator.hide();
                        setButtonsVisible(false);
                    }

                    // Only the first load reveals the buttons. A background load leaves the row as
                    // it is, even after adding cards.
                    if (cardAdapter.getCount() > 0 && showLoading) {
                        setButtonsVisible(true);
                    }
                } catch (Exception ex) {
                    // Parse failures, such as a missing users node, are logged; on the first load
                    // they also show the empty view and stop the loader.
                    Log.e(logTag, ex.getMessage(), ex);
                    if (showLoading) {
                        emptyState.show();
                        loadingIndicator.hide();
                    }
                }
            }

            @Override
            public void onTimeout(Exception ex) {
                // Timeout and error both stop the loader and, on the first load, show the empty
                // view; the buttons are not changed.
                if (showLoading) {
                    emptyState.show();
                }
                loadingIndicator.hide();
            }

            @Override
            public void onError(Exception ex) {
                if (showLoading) {
                    emptyState.show();
                }
                loadingIndicator.hide();
            }
        });
    }

    @Override
    public void onNearEnd(int current) {
        // Background refill: showLoading false keeps the current cards visible and the loader
        // hidden.
        loadMatches(false);
    }

    @Override
    public void onAllCardsSwiped() {
        // Fired when the stack runs out, and does the same two steps as the empty first-load case
        // in loadMatches.
        emptyState.show();
        setButtonsVisible(false);
    }

    /**
     * Posts the animation to the UI thread because loadMatches calls this from API callbacks.
     * Before initViews has found the container, it does nothing.
     */
    private void setButtonsVisible(boolean visible) {
        if (buttonContainer != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (! visible) {
                        // Hiding fades the row to transparent and slides it 100 px down over 350
                        // ms, and showing reverses both. Repeated calls with the same value just
                        // animate to the same end state.
                        buttonContainer
                            .animate()
                            .alpha(0f)
                            .translationY(100f)
                            .setInterpolator(Interpolators.getInterpolator())
                            .setDuration(350)
                            .start();
                    } else {
                        buttonContainer
                            .animate()
                            .alpha(1f)
                            .translationY(0f)
                            .setInterpolator(Interpolators.getInterpolator())
                            .setDuration(350).start();
                    }
                }
            });
        }
    }

    @Override
    public void onSwipedLeft(View view, int pos) {
        User user = cardAdapter.getItem(pos);
        if (user != null) {
            ApiParams post = new ApiParams();
            post.addParam("voted_user", user.getId());
            post.addParam("vote", 2);

            api.sendFireAndForget(ApiEndpoint.PHOTO_MATCH_VOTE, post);
        }
    }

    @Override
    public void onScrolled(float percentageX, float percentageY) {
    }
}
