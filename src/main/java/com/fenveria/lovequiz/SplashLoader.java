/*
 * Launch screen that chooses the first destination. With a stored username and password it runs
 * AuthHelper.autoLogin, shows a delay notice if the login is still running after 2 s, and shows a
 * no-connection dialog when offline. A successful login goes to the launch deep link through
 * ScreenRouter or to MainActivity, and a failure goes to EmailLockedActivity or SplashView.
 * Without stored credentials it waits 500 ms, then opens the deep link or SplashView.
 * NetworkMonitor callbacks dismiss the dialog and retry once the connection returns, and
 * backPressed makes any pending callback close the task instead of navigating.
 */
package com.fenveria.lovequiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.DeepLinkRouter;
import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.util.ScreenRouter;

import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

public class SplashLoader extends AppCompatActivity implements NetworkMonitor.NetworkStateListener, ScreenRouter.NavigationListener {
    private Preferences preferences;
    private AlertDialog noConnectionDialog;
    protected AuthHelper authHelper;
    private ScreenRouter screenRouter;
    private NetworkMonitor networkMonitor;
    private Activity activity;
    private View delayNotice;
    private Handler handler;
    /**
     * Posted 2 s after each login attempt; removing it before posting again keeps repeated retries
     * to a single pending fade.
     */
    private Runnable delayedStartTask;
    private Context context;
    /**
     * Set by onBackPressed and read by the delayed start runnable and by both login callbacks,
     * which then finish instead of opening another screen.
     */
    private boolean backPressed;
    private View rootView;

    /**
     * Only singletons and the handler are set up here; views, the intent and the router have to
     * wait for onCreate.
     */
    public SplashLoader() {
        preferences = Preferences.getInstance();
        networkMonitor = NetworkMonitor.getInstance();
        handler = new Handler();
        delayedStartTask = new FadeInRunnable();
        backPressed = false;
        authHelper = AuthHelper.getInstance();
    }

    private void fadeInDelayNotice() {
        if (delayNotice != null) {
            delayNotice.animate()
                    .alpha(1.0f)
                    .translationY(0)
                    .setInterpolator(Interpolators.getInterpolator())
                    .setDuration(550)
                    .start();
        }
    }

    @Override
    public void onBackPressed() {
        backPressed = true;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_loader);
        context = this;
        activity = this;
        // Registered before any login attempt, so a connection change during startup can trigger a
        // retry; onDestroy removes it.
        networkMonitor.addListener(this);
        rootView = findViewById(android.R.id.content);
        delayNotice = rootView.findViewById(R.id.splash_loader_delay_notice);
        final TextView version = (TextView) findViewById(R.id.splash_loader_version);
        version.setText("1.7.2");
        // Built from the launch intent; this activity is its listener, so each routed destination
        // reaches onNavigate.
        screenRouter = new ScreenRouter(this, getIntent());
        screenRouter.setListener(this);

        // Both keys are needed for the automatic login; if either is missing, the screen takes the
        // timed path below.
        if (preferences.contains("username") && preferences.contains("password")) {
            // Not cancelable, so only its two buttons or a CONNECTED event from
            // onConnectionStateChanged close it.
            noConnectionDialog = new AlertDialog.Builder(this)
                    .setTitle(context.getResources().getString(R.string.title_no_connection))
                    .setMessage(context.getResources().getString(R.string.common_app_no_connection))
                    .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setPositiveButton(context.getResources().getString(R.string.common_dialog_button_try_again), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retry waits 500 ms and calls connectAndLoad again, which shows the
                            // dialog once more if there is still no connection.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connectAndLoad();
                                }
                            }, 500);
                        }
                    })
                    .setCancelable(false)
                    .create();
            connectAndLoad();
        } else {
            // After 500 ms the screen opens the deep link or SplashView, unless back was pressed
            // during the wait, in which case it closes the task.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!backPressed) {
                        if (screenRouter.hasLaunchData()) {
                            screenRouter.handleLaunchIntent();
                        } else {
                            Intent myIntent = new Intent(context, SplashView.class);
                            startActivity(myIntent);
                            overridePendingTransition(0, R.anim.fade_out);
                            finishAffinity();
                        }
                    } else {
                        finishAffinity();
                    }
                }
            }, 500);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the listener stops onConnectionStateChanged from starting a login for a destroyed
        // screen.
        networkMonitor.removeListener(this);
        super.onDestroy();
    }

    private void connectAndLoad() {
        if (NetworkMonitor.isConnected()) { //proceed with connection
            // Any pending notice is cancelled first, so the 2 s delay restarts with each attempt.
            handler.removeCallbacks(delayedStartTask);
            handler.postDelayed(delayedStartTask, 2000);

            authHelper.autoLogin(new AuthHelper.LoginCallback() {
                @Override
                public void onSuccess(UserItem user) {
                    if (backPressed) { //user pressed back button
                        if (activity != null && !activity.isDestroyed()) {
                            finishAffinity();
                        }
                    } else if (user.isValid()) { //successful login, go ahead
                        navigateAfterLogin();
                    }
                }

                @Override
                public void onError(final Exception exception, final UserItem user) {
                    try {
                        if (backPressed) { //user pressed back button
                            if (activity != null && !activity.isDestroyed()) {
                                finishAffinity();
                            }
                            return;
                        }

                        // An email lock takes priority over the error type: a confirmation link
                        // the app was started with confirms the address, otherwise
                        // EmailLockedActivity opens with the email and username.
                        if (user != null && user.isEmailLocked()) {
                            // The VERIFY_EMAIL pattern is matched against the launch URI's path;
                            // only on a match is the deep link routed instead of the lock screen.
                            if (screenRouter.hasLaunchData() && Pattern.matches(DeepLinkRouter.Route.VERIFY_EMAIL.getPattern(), getIntent().getData().getPath())) {
                                screenRouter.handleLaunchIntent();
                                return;
                            }
                            Intent verificationIntent = new Intent(activity, EmailLockedActivity.class);
                            verificationIntent.putExtra("email", user.getEmail());
                            verificationIntent.putExtra("username", user.getUserName());
                            activity.startActivity(verificationIntent);
                            // finishAffinity closes this screen and the activities below it in the
                            // task, so back from the lock screen does not return here.
                            activity.finishAffinity();
                            return;
                        }

                        // Only the four credential errors below count as rejected credentials; any
                        // other ApiException falls through to the generic path.
                        if (exception instanceof ApiException) {
                            ApiException ex = (ApiException) exception;
                            // the cached credentials were rejected, open the splash view
                            // with an error code
                            if (ex.getType() == ApiException.ApiErrorType.USER_NOT_FOUND ||
                                    ex.getType() == ApiException.ApiErrorType.PASSWORD_INVALID ||
                                    ex.getType() == ApiException.ApiErrorType.USERNAME_INVALID ||
                                    ex.getType() == ApiException.ApiErrorType.USER_CANCELLED) {
                                Intent myIntent = new Intent(SplashLoader.this, SplashView.class);
                                // The integer code goes under the "exception" extra so SplashView
                                // can tell this case from the timeout code below.
                                myIntent.putExtra("exception", 293187);
                                startActivity(myIntent);
                                overridePendingTransition(0, R.anim.fade_out);
                                finishAffinity();
                                return;
                            }
                        }
                        //if the error is something different, then either we have connection issue or some other server issue
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //identify the cause of the exception
                                Intent splashIntent = new Intent(SplashLoader.this, SplashView.class);
                                if (exception instanceof SocketTimeoutException) {
                                    splashIntent.putExtra("exception", 67636);
                                }

                                startActivity(splashIntent);
                                overridePendingTransition(0, R.anim.fade_out);

                                if (!activity.isDestroyed()) {
                                    finishAffinity();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Errors raised while handling the failure are logged, with the original
                        // login exception attached as the throwable.
                        Log.e("SplashScreen", ex.getMessage(), exception);
                    }
                }
            });
        } else {
            // Without a connection the dialog waits for the retry button or for
            // onConnectionStateChanged to report CONNECTED.
            if (activity != null && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        noConnectionDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Called after a successful login; a pending deep link wins over the default MainActivity.
     */
    private void navigateAfterLogin() {
        if (screenRouter.hasLaunchData()) {
            screenRouter.handleLaunchIntent();
        } else {
            startActivity(new Intent(this, MainActivity.class));
            // Uses the delayed fade-out here, while the error paths use the plain fade_out.
            overridePendingTransition(0, R.anim.fade_out_delay);
            finish();
        }
    }


    // shows the delay notice when loading takes longer than expected
    private class FadeInRunnable implements Runnable {
        @Override
        public void run() {
            fadeInDelayNotice();
        }
    }

    @Override
    public void onNavigate(Intent screenIntent) {
        // NEW_TASK together with CLEAR_TASK makes the target the root of a fresh task, so back
        // never returns to the splash screens.
        screenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(screenIntent);
        overridePendingTransition(0, R.anim.fade_out_delay);
        if (!isDestroyed()) {
            finish();
            finishAffinity();
        }
    }

    @Override
    public void onConnectionStateChanged(NetworkMonitor.ConnectionState connection) {
        // Other states are ignored; an open dialog stays until the retry button or a later
        // CONNECTED event.
        if (connection == NetworkMonitor.ConnectionState.CONNECTED) {
            try {
                if (activity != null && !activity.isDestroyed()) {
                    // The dismiss is posted to the UI thread whatever thread the monitor calls
                    // from; failures during it are swallowed.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (noConnectionDialog != null && noConnectionDialog.isShowing()) {
                                    noConnectionDialog.dismiss();
                                }
                            } catch (Exception ex) {
                                //do nothing
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                //do nothing
            }
            // Runs for every CONNECTED event and starts a fresh login attempt along with the reset
            // 2 s notice.
            connectAndLoad();
        }
    }

}
