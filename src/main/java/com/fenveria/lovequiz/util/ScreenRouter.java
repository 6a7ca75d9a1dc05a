/*
 * Turns matched deep-link routes into navigation: onRouteMatched, overriding the DeepLinkRouter
 * hook, picks a target screen for each Route, builds an Intent with its extras in pendingIntent
 * and hands it to the registered NavigationListener. Most routes are resolved locally, while user
 * profiles and e-mail verification first call the API and choose the Intent in the callback. An
 * unknown or null route restarts at SplashLoader directly instead of going through the listener.
 * setListener has to be called before handleLaunchIntent, since an Intent dispatched without a
 * listener is never started.
 */
package com.fenveria.lovequiz.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.fenveria.lovequiz.FavoritesActivity;
import com.fenveria.lovequiz.ForgotPasswordActivity;
import com.fenveria.lovequiz.Helper.DeepLinkRouter;
import com.fenveria.lovequiz.InformationActivity;
import com.fenveria.lovequiz.LoginActivity;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.ResetPasswordActivity;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SettingsActivity;
import com.fenveria.lovequiz.SimpleViewer;
import com.fenveria.lovequiz.SmileysActivity;
import com.fenveria.lovequiz.SplashLoader;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.model.QuizState;
import com.fenveria.lovequiz.model.SettingsItem;
import com.fenveria.lovequiz.model.User;

import java.util.HashMap;

public class ScreenRouter extends DeepLinkRouter {

  private Activity activity;
  private Context context;
  /**
   * The Intent this router was built with; handleLaunchIntent and hasLaunchData inspect it.
   */
  private Intent launchIntent;
  private NavigationListener listener;
  /**
   * The last Intent built by a route; it is kept even when no listener was registered to receive
   * it.
   */
  private Intent pendingIntent;
  private ApiClient api = ApiClient.getInstance();

  public ScreenRouter(Context context, Intent launchIntent) {
    super(context, launchIntent);
    this.context = context;
    this.activity = (Activity) context;
    this.launchIntent = launchIntent;
  }

  private void openFavorites() {
    pendingIntent = new Intent(activity, FavoritesActivity.class);

    dispatchPending();
  }

  private void openForgotPassword() {
    pendingIntent = new Intent(activity, ForgotPasswordActivity.class);

    dispatchPending();
  }

  private void openPremiumTeaser() {
    pendingIntent = new Intent(activity, PremiumTeaserActivity.class);

    dispatchPending();
  }

  private void openSupport() {
    pendingIntent = new Intent(activity, SettingDetailActivity.class);
    pendingIntent.putExtra("data",
        new SettingsItem(
            context.getResources().getString(R.string.settings_screen_item_title_support),
            context.getResources().getString(R.string.settings_screen_item_description_support),
            SettingsItem.SettingsSection.SUPPORT));
    dispatchPending();
  }

  private void openImprint() {
    pendingIntent = new Intent(activity, InformationActivity.class);

    dispatchPending();
  }

  private void openLogin() {
    pendingIntent = new Intent(activity, LoginActivity.class);

    dispatchPending();
  }

  private void openMessages() {
    pendingIntent = new Intent(activity, MainActivity.class);
    // MainActivity opens on page 1 for messages; openMyProfile and openVisitors use page 2.
    pendingIntent.putExtra("page", 1);

    dispatchPending();
  }

  private void openMyProfile() {
    pendingIntent = new Intent(activity, MainActivity.class);
    pendingIntent.putExtra("page", 2);

    dispatchPending();
  }

  private void openPhotoFlirt() {
    pendingIntent = new Intent(activity, PhotoMatchActivity.class);

    dispatchPending();
  }

  private void openPhotoFlirtLikes() {
    pendingIntent = new Intent(activity, PhotoMatchActivity.class);
    pendingIntent.putExtra("page", 2);

    dispatchPending();
  }

  private void openPhotoFlirtMatches() {
    pendingIntent = new Intent(activity, PhotoMatchActivity.class);
    pendingIntent.putExtra("page", 1);

    dispatchPending();
  }

  private void openPrivacy() {
    pendingIntent = new Intent(activity, SimpleViewer.class);
    // The viewer gets a numeric file id plus a fixed title string; openTerms follows the same
    // pattern.
    pendingIntent.putExtra("file", 2306);
    pendingIntent.putExtra("title", "Datenschutz");

    dispatchPending();
  }

  private void openQaGame() {
    pendingIntent = new Intent(activity, QAGameActivity.class);
    // The QA game starts with a QuizState on its PLAIN screen.
    QuizState state = new QuizState(QuizState.QuizScreen.PLAIN);
    pendingIntent.putExtra("data", state);

    dispatchPending();
  }

  private void openSettings() {
    pendingIntent = new Intent(activity, SettingsActivity.class);

    dispatchPending();
  }

  private void openSmileys() {
    pendingIntent = new Intent(activity, SmileysActivity.class);

    dispatchPending();
  }

  private void openTerms() {
    pendingIntent = new Intent(activity, SimpleViewer.class);
    pendingIntent.putExtra("file", 2305);
    pendingIntent.putExtra("title", "AGB");

    dispatchPending();
  }

  private void openTopMatches() {
    pendingIntent = new Intent(activity, MatchListActivity.class);

    dispatchPending();
  }

  private void openVisitors() {
    pendingIntent = new Intent(activity, MainActivity.class);
    // Builds the same Intent as openMyProfile.
    pendingIntent.putExtra("page", 2);

    dispatchPending();
  }

  public static boolean isLoggedOut() {
    return LoveQuiz.getUserProfile() == null;
  }

  /**
   * Starts MainActivity and clears the current task so Back does not return to the old screens.
   */
  public static void restartToMain(Activity activity) {
    activity.startActivity(new Intent(activity, MainActivity.class));
    activity.overridePendingTransition(0, R.anim.fade_out);
    activity.finish();
    activity.finishAffinity();
  }

  /**
   * Works like restartToMain but goes to SplashView.
   */
  public static void restartToSplash(Activity activity) {
    activity.startActivity(new Intent(activity, SplashView.class));
    activity.finish();
    activity.finishAffinity();
    activity.overridePendingTransition(0, R.anim.fade_out);
  }

  /**
   * With no listener the Intent is dropped silently; starting it is left entirely to the listener.
   */
  private void dispatchPending() {
    if (listener != null) {
      listener.onNavigate(pendingIntent);
    }
  }

  private void openPremiumFeatures() {
    pendingIntent = new Intent(activity, PremiumTeaserActivity.class);
    pendingIntent.putExtra("features", true);

    dispatchPending();
  }

  public static boolean isRootTask(Activity activity) {
    return activity.isTaskRoot();
  }

  public void setListener(NavigationListener listener) {
    this.listener = listener;
  }

  @Override
  public void onRouteMatched(Route route, HashMap<String, String> params) {
    // Route parameters are read from params by name; a name the link did not carry gives null.
    if (route != null) {
      switch (route) {
        case USER_PROFILE:
          openUserProfile(params.get("username"));
          break;
        case MY_PROFILE:
          openMyProfile();
          break;
        case VISITORS:
          openVisitors();
          break;
        case FAVORITES:
          openFavorites();
          break;
        case SMILEYS:
          openSmileys();
          break;
        case MESSAGES:
          openMessages();
          break;
        case MESSAGE_THREAD:
          openMessageThread(params.get("thread_id"));
          break;
        case TOP_MATCHES:
          openTopMatches();
          break;
        case QA_GAME:
          openQaGame();
          break;
        case PREMIUM_FEATURES:
          openPremiumFeatures();
          break;
        case GET_PREMIUM:
          openPremiumTeaser();
          break;
        case VERIFY_EMAIL:
          verifyEmail(params.get("key"));
          break;
        case SETTINGS:
          openSettings();
          break;
        case HELP:
          openSupport();
          break;
        case TERMS:
          openTerms();
          break;
        case PRIVACY:
          openPrivacy();
          break;
        case IMPRINT:
          openImprint();
          break;
        case FORGOT_PASSWORD:
          openForgotPassword();
          break;
        case RESET_PASSWORD:
          openResetPassword(params.get("token"), params.get("username"));
          break;
        case PHOTO_FLIRT:
          openPhotoFlirt();
          break;
        case PHOTO_FLIRT_MATCHES:
          openPhotoFlirtMatches();
          break;
        case PHOTO_FLIRT_LIKES:
          openPhotoFlirtLikes();
          break;
        case LOGIN:
          openLogin();
          break;
        default:
          // A route without a case, like a null route, starts SplashLoader and clears the task,
          // bypassing the listener.
          Intent intent = new Intent(context, SplashLoader.class);
          activity.startActivity(intent);
          activity.finishAffinity();
          activity.finish();
          break;
      }
    } else {
      Intent intent = new Intent(context, SplashLoader.class);
      activity.startActivity(intent);
      activity.finishAffinity();
      activity.finish();
    }
  }

  public void handleLaunchIntent() {
    if (launchIntent != null) {
      // Dispatches only when the launch Intent resolves to an activity in this app's own package;
      // nothing happens for a null Intent or any other target.
      ComponentName component = launchIntent.resolveActivity(context.getPackageManager());
      if (component != null && component.getPackageName().equals("com.fenveria.lovequiz")) {
        dispatch();
      }
    }
  }

  public boolean hasLaunchData() {
    // True only when the launch Intent carries a data URI.
    return launchIntent != null && launchIntent.getData() != null;
  }

  private void verifyEmail(String key) {
    ApiParams params = new ApiParams();
    params.addParam("key", key);

    // The key from the link is sent for verification. Success leads to SplashLoader, while timeout
    // and error both lead to SplashView, the error case adding a long Toast posted on the UI
    // thread.
    api.sendAsync(ApiEndpoint.E_MAIL_VERIFICATION_VERIFY_EMAIL, params, new ApiClient.ApiCallback() {
      @Override
      public void onSuccess(ApiResponse response) {
        Tracker.trackEvent(Tracker.TrackingEvent.ONBORADING_EMAIL_VERIFIED);
        pendingIntent = new Intent(activity, SplashLoader.class);
        dispatchPending();
      }

      @Override
      public void onTimeout(Exception exception) {
        pendingIntent = new Intent(activity, SplashView.class);
        dispatchPending();
      }

      @Override
      public void onError(Exception exception) {
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            Toast.makeText(context, context.getResources().getString(R.string.email_verification_error_text),
                Toast.LENGTH_LONG).show();
          }
        });
        pendingIntent = new Intent(activity, SplashView.class);
        dispatchPending();
      }
    });
  }

  private void openUserProfile(String username) {
    // Logged out means no stored user profile; the app restarts at SplashView instead of calling
    // the API.
    if (isLoggedOut()) {
      restartToSplash(activity);
    } else {
      ApiParams params = new ApiParams();
      params.addParam("username", username);

      api.sendAsync(ApiEndpoint.USER_GET_INFO, params, new ApiClient.ApiCallback() {
        @Override
        public void onSuccess(ApiResponse response) {
          User user = new User(response.getBody().get("user"));
          // A fetched user whose id differs from the signed-in user's opens ProfileOthersActivity
          // with that user as an extra; a matching id goes to the own profile page.
          if (user.getId() != LoveQuiz.getUserProfile().getUserId()) {
            pendingIntent = new Intent(activity, ProfileOthersActivity.class);
            pendingIntent.putExtra("user_item", user);
            dispatchPending();
          } else {
            openMyProfile();
          }
        }

        @Override
        public void onTimeout(Exception exception) {
          // On timeout, and likewise on error, User.empty() goes through the same id check as a
          // fetched user.
          User user = User.empty();
          if (user.getId() != LoveQuiz.getUserProfile().getUserId()) {
            pendingIntent = new Intent(activity, ProfileOthersActivity.class);
            pendingIntent.putExtra("user_item", user);
            dispatchPending();
          } else {
            openMyProfile();
          }
        }

        @Override
        public void onError(Exception exception) {
          User user = User.empty();
          if (user.getId() != LoveQuiz.getUserProfile().getUserId()) {
            pendingIntent = new Intent(activity, ProfileOthersActivity.class);
            pendingIntent.putExtra("user_item", user);
            dispatchPending();
          } else {
            openMyProfile();
          }
        }
      });
    }
  }

  private void openMessageThread(String threadId) {
    pendingIntent = new Intent(activity, MessageActivity.class);
    // The thread id string is wrapped by MessageItem.fromThreadId before being passed as the
    // "data" extra.
    pendingIntent.putExtra("data", MessageItem.fromThreadId(threadId));

    dispatchPending();
  }

  private void openResetPassword(String token, String username) {
    pendingIntent = new Intent(activity, ResetPasswordActivity.class);
    // Token and username are passed through unchanged, and are null if the link lacked them.
    pendingIntent.putExtra("token", token);
    pendingIntent.putExtra("username", username);

    dispatchPending();
  }

  public interface NavigationListener {
    void onNavigate(Intent intent);
  }
}
