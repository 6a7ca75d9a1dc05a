/*
 * Drives the main screen's user interface: the tab pager through MainNavigator, a dialog of
 * profile image and background actions, a separate background picker sheet, confirmation dialogs,
 * the premium and email verification overlays, and a no-connection view. The constructor looks up
 * views and registers with LoveQuiz and AppState. setupDialogs must then run before any method
 * that touches dialogs, sheet views, sheetBehavior or backgroundAdapter, because those fields stay
 * null until it does. Server work goes through ApiClient callbacks, and most successes end in
 * refreshProfile, which reloads page 0 of the profile tabs at tab 2. A java.util.Timer countdown
 * shares secondsLeft, resendTimer and timerPaused with UI code, and the methods that replace the
 * timer synchronize on this controller.
 */
package com.fenveria.lovequiz.main;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenveria.lovequiz.Helper.AppState;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.CommonOverlayDialog;
import com.fenveria.lovequiz.Helper.Dispatcher2;
import com.fenveria.lovequiz.Helper.Loader;
import com.fenveria.lovequiz.Helper.MainNavigator;
import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.adapter.ProfileBackgroundAdapter;
import com.fenveria.lovequiz.api.AccountStatus;
import com.fenveria.lovequiz.api.ApiCall;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.fragment.MessageListFragment;
import com.fenveria.lovequiz.fragment.ProfileSelfRowsFragment;
import com.fenveria.lovequiz.fragment.ProfileTabsFragment;
import com.fenveria.lovequiz.model.CropRequest;
import com.fenveria.lovequiz.model.NotificationCounts;
import com.fenveria.lovequiz.model.Photo;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.model.UserProfile;
import com.fenveria.lovequiz.model.WebSocketMessage;
import com.fenveria.lovequiz.util.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MainViewController steuert die Benutzeroberfläche der Hauptansicht:
 * Navigation, Dialoge, BottomSheets, Uploads und Verbindungsanzeige.
 */
public class MainViewController implements AppState.SessionListener, MessageService.MessageListener, View.OnClickListener, ProfileBackgroundAdapter.OnBackgroundClickListener, LoveQuiz.LoveQuizListener
{
    /**
     * Receives the outcome of the exit dialog built in setupDialogs: confirmed from its positive
     * button, cancelled from its negative button after the dialog is cancelled.
     */
    public interface ExitListener {
        void onExitConfirmed();
        void onExitCancelled();
    }

    // Referenz auf Elemente der Activity
    private Activity activity;
    /**
     * Same object as activity. The constructor casts it, so the context passed in must be an
     * Activity or construction throws ClassCastException.
     */
    private Context context;
    private Loader loader;
    /**
     * Owns the tabs. Index 0 only gets badges, 1 is checked for a MessageListFragment, and 2 is
     * cast to ProfileTabsFragment by the profile helpers.
     */
    private MainNavigator pagerController;

    // Interne UI-Elemente
    private BottomSheetBehavior sheetBehavior;
    private Toolbar toolbar;
    private Button retryButton;
    private RecyclerView backgroundRecycler;
    /**
     * Created in the constructor, but it only gets its content view and click wiring in
     * setupDialogs.
     */
    private BottomSheetDialog bottomSheetDialog;

    // Aktuell ausgewähltes Media-Element
    private UserProfile.ImagesSection.Image selectedMedia;

    // Layout Elemente
    private LinearLayout uploadProgressLayout;
    /**
     * Shown and hidden with a 150 ms alpha fade. It is found in the constructor, so
     * isNoConnectionVisible can be used before setupDialogs.
     */
    private RelativeLayout noConnectionView;
    private LayoutInflater inflater;
    /**
     * Inflated sheet rows, all null until setupDialogs runs. setDeleteOptions toggles the two
     * delete rows, and onClick tells all five apart by view id.
     */
    private View bottomSheetView, editImageView, deleteImageView, editHeaderView, deleteHeaderView, editCustomHeaderView;
    /**
     * Holds the default backgrounds. openBackgroundPicker fetches only while it is empty and
     * hideBackgroundPicker clears it, so each open after a hide fetches the list again.
     */
    private ProfileBackgroundAdapter backgroundAdapter;

    // Dialoge
    private Dialog exitDialog;
    /**
     * Both delete dialogs are built non-cancelable in setupDialogs. Their positive buttons start
     * the matching delete request.
     */
    private AlertDialog deleteImageDialog;
    private AlertDialog deleteHeaderDialog;
    /**
     * Shown when an account that is not paid taps the custom background row.
     */
    private CommonOverlayDialog premiumDialog;
    /**
     * Its button starts resendVerificationEmail, and CountdownTask rewrites that button's text and
     * enabled state during the countdown.
     */
    private CommonOverlayDialog verificationDialog;

    // Andere
    private ExitListener exitListener;
    private LoveQuiz loveQuiz = LoveQuiz.getInstance();
    /**
     * The reference is read once at construction. The custom background check uses it, while other
     * methods call LoveQuiz.getUserProfile() again.
     */
    private UserItem account = LoveQuiz.getUserProfile();
    private ApiClient requestClient = ApiClient.getInstance();
    private NetworkMonitor networkMonitor = NetworkMonitor.getInstance();
    private AuthHelper session = AuthHelper.getInstance();
    /**
     * Null until onServiceBound stores the bound service. setupDialogs and ensureMessageService
     * branch on whether it is set.
     */
    private MessageService service;
    /**
     * Started with a CropRequest that names the crop type for the picked image.
     */
    private Dispatcher2 imagePicker;

    /**
     * showNoConnection and hideNoConnection only start a fade while this is false, and each fade's
     * end listener sets it back to false.
     */
    private boolean animating = false;
    private AppState messageNotifier = AppState.getInstance();
    /**
     * Remaining seconds of the resend countdown. It is set to 61 on a fresh start, decremented
     * once per tick by CountdownTask, and set to 0 by the send error path so the next tick ends
     * the countdown.
     */
    private int secondsLeft;
    /**
     * Non-null while a countdown timer exists. It is replaced under the controller's monitor in
     * startResendTimer, setTimerPaused and the task's cleanup.
     */
    private Timer resendTimer;
    /**
     * While true, onMessage ignores incoming messages and no countdown timer runs. Clearing it
     * starts a timer that continues from the current secondsLeft.
     */
    private boolean timerPaused;

    /**
     * The activity must already have its layout set, because the navigation, pager, upload
     * progress, no-connection and retry views are found by id here.
     */
    public MainViewController(Context context, ActionBar actionBar)
    {
        this.context = context;                         // Referenz auf den Kontext
        this.activity = (Activity)context;              // Referenz auf die Activity
        // Registers for LoveQuiz message callbacks. ensureMessageService registers again after it
        // asks for a binding.
        this.loveQuiz.setMessageListener(this);

        this.loader = new Loader(context);
        this.inflater = LayoutInflater.from(context);

        this.pagerController = new MainNavigator(context, this.activity.findViewById(R.id.navigation), this.activity.findViewById(R.id.main_view_pager), actionBar);
        this.uploadProgressLayout = this.activity.findViewById(R.id.main_view_upload_progress);
        this.noConnectionView = this.activity.findViewById(R.id.main_view_no_connection);

        // Registers with the shared AppState instance. onMessage later calls refresh on that same
        // instance.
        this.messageNotifier.addListener(this);
        this.retryButton = this.activity.findViewById(R.id.main_view_no_connection_retry_button);
        this.retryButton.setOnClickListener(this);

        // Starts empty. setupDialogs gives it the inflated sheet view.
        this.bottomSheetDialog = new BottomSheetDialog(context);
        this.imagePicker = new Dispatcher2(context);
    }
    /**
     * Sends the background delete request with no parameters. On success it reloads the
     * self-profile page so the header reflects the change.
     */
    private void deleteBackground()
    {
        ApiParams apiParams = new ApiParams();
        this.requestClient.sendAsync(ApiEndpoint.MEDIA_DELETE_BACKGROUND, apiParams, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                refreshProfile();
            }

            @Override
            public void onError(Exception exception) {
                // TODO: Fehlerbehandlung
            }

            @Override
            public void onTimeout(Exception exception) {
                // TODO: Fehlerbehandlung
            }
        });
    }
    /**
     * Does nothing when setDeleteOptions last passed null media. Otherwise it sends that one id as
     * a single-element media_ids array.
     */
    private void deleteProfileImage() {
        // "Löschen"-Button wurde gedrückt
        if(this.selectedMedia!=null) {
            ApiParams apiParams = new ApiParams();
            apiParams.addParam("media_ids", new int[]{ selectedMedia.getMediaID() });
            this.requestClient.sendAsync(ApiEndpoint.MEDIA_DELETE, apiParams, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    refreshProfile();
                }
                @Override
                public void onError(Exception exception) {
                    // TODO: Fehlerbehandlung
                }
                @Override
                public void onTimeout(Exception exception) {
                    // TODO: Fehlerbehandlung
                }
            });
        }
    }
    /**
     * Expands the picker at once, then fetches default backgrounds only while the adapter is
     * empty. When the list is already loaded, no request is made.
     */
    private void openBackgroundPicker()
    {
        // "Hintergrund bearbeiten" - Button wurde gedrückt
        // - (1) Lade verfügbare Hintergründe
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        if(backgroundAdapter.getItemCount()==0)
        {
            ApiParams apiParams = new ApiParams();
            this.requestClient.sendAsync(ApiEndpoint.MEDIA_GET_DEFAULT_BACKGROUNDS, apiParams, new ApiClient.ApiCallback()
            {
                @Override
                public void onSuccess(ApiResponse apiResponse)
                {
                    // Expects a JSON array under backgrounds, and each element becomes one Photo
                    // in order. For example, three entries give three adapter items.
                    JsonNode resultObject = apiResponse.getBody().get("backgrounds");
                    ArrayList<Photo> itemList = new ArrayList<Photo>();
                    for(int i=0; i<resultObject.size(); i++) {
                        itemList.add(new Photo(resultObject.get(i)));
                    }
                    // The items are added in the callback, and only the state change is posted to
                    // the UI thread.
                    backgroundAdapter.addItems(itemList);
                    // Sets STATE_EXPANDED again after the items are in, whatever state the sheet
                    // reached while the request ran.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    });
                }
                @Override
                public void onError(Exception exception)
                {
                    // TODO: Fehlerbehandlung
                }
                @Override
                public void onTimeout(Exception exception)
                {
                    // TODO: Fehlerbehandlung
                }
            });
        }

    }
    /**
     * Sends a verification mail to the current user's address and starts the countdown. When no
     * user profile is loaded, nothing happens at all.
     */
    private void resendVerificationEmail() {
        UserItem currentUser = LoveQuiz.getUserProfile();
        if(currentUser!=null) {

            // Dismisses the overlay and disables its button. The button stays disabled until a
            // CountdownTask tick finds secondsLeft at 0.
            if(verificationDialog!=null && verificationDialog.isShowing()) {
                verificationDialog.dismiss();
                Button button = verificationDialog.getButton();
                if (button != null) {
                    button.setEnabled(false);
                }
            }

            // false asks for a fresh countdown with secondsLeft reset to 61. If a timer is already
            // running, nothing changes and that countdown continues.
            this.startResendTimer(false);
            ApiParams apiParams = new ApiParams();
            apiParams.addParam("email", currentUser.getEmail());
            final ApiClient.ApiCallback callback = new ApiClient.ApiCallback()
            {
                @Override
                public void onSuccess(ApiResponse apiResponse) {
                    // A response that does not count as a success shows no toast and leaves the
                    // countdown running.
                    if(apiResponse.isSuccess()) {
                        CustomToast.Builder builder = new CustomToast.Builder(context);
                        builder.setMessage(String.format("E-Mail wurde erneut an %s gesendet.", currentUser.getEmail()));
                        builder.setStyle(1);
                        builder.setDuration(1);
                        builder.build().show();
                    }
                }

                @Override
                public void onError(Exception exception) {
                    // The countdown ends at its next tick, which enables the button again.
                    secondsLeft = 0;
                    CustomToast.Builder builder = new CustomToast.Builder(context);
                    builder.setMessage("E-Mail konnte nicht gesendet werden. Bitte versuche es erneut.");
                    builder.setStyle(1);
                    builder.setDuration(1);
                    builder.build().show();
                }

                @Override
                public void onTimeout(Exception exception) {
                    // TODO: Fehlerbehandlung
                }
            };
            // When the call reports onComplete, the listener passes a SocketTimeoutException to
            // callback.onError, which zeroes secondsLeft and shows the failure toast.
            this.requestClient.sendAsync(ApiEndpoint.E_MAIL_VERIFICATION_CHANGE_EMAIL, apiParams, callback).setListener(new ApiCall.Listener()
            {
                @Override
                public void onComplete() {
                    callback.onError(new java.net.SocketTimeoutException());
                }

                @Override
                public void onProgress(int retryNo) { }
            });
        }
    }
    /**
     * Sends the stored message token only when AuthHelper holds one. It is called from
     * onTokenChanged.
     */
    private void registerPushToken() {
        if(this.session.hasMessageToken()) {
            ApiParams apiParams = new ApiParams();
            apiParams.addParam("token", this.session.getMessageToken());
            requestClient.sendAsync(ApiEndpoint.ADD_TOKEN, apiParams, new ApiClient.ApiCallback()
            {
                @Override
                public void onSuccess(ApiResponse apiResponse) { }

                @Override
                public void onError(Exception exception) {
                    // TODO: Fehlerbehandlung
                }

                @Override
                public void onTimeout(Exception exception) {
                    // TODO: Fehlerbehandlung
                }
            });
        }
    }
    /**
     * Returns true only when camera, read storage and write storage are all granted. If any one is
     * missing, it requests all three with request code 1122 and returns false. The grant result
     * goes to the activity's onRequestPermissionsResult, so the user must trigger the action again
     * after granting.
     */
    private boolean checkPermissions() {
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this.activity, new String[]{ Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1122);
            return false;
        }
        return true;
    }

    /**
     * Gemeinsamer OnClickListener für die Schaltflächen des BottomSheets
     * und den Retry-Button der Verbindungsanzeige.
     */
    @Override
    public void onClick(View view) {

        // Ereignis für das Verändern des Profilbildes
        final int vid = view.getId();
        // Dismisses the sheet first. The image picker starts only when checkPermissions finds
        // everything already granted.
        if(vid==R.id.main_view_bottom_sheet_edit_image) {
            this.bottomSheetDialog.dismiss();
            if(checkPermissions())
            {
                this.imagePicker.pickImage(new CropRequest(CropRequest.CropType.PROFILE_PICTURE));
            }
        }

        // Ereignis für das Löschen des Profilbildes
        if(vid==R.id.main_view_bottom_sheet_delete_image) {
            // Only shows the confirmation. The delete itself runs from the dialog's positive
            // button and uses the selectedMedia set by setDeleteOptions.
            this.deleteImageDialog.show();
            this.bottomSheetDialog.dismiss();
        }

        // Ereignis für das Verändern des Profilhintergrundes
        if(vid==R.id.main_view_bottom_sheet_edit_header) {
            // The picker is a separate bottom sheet in the activity layout, so dismissing this
            // action dialog afterwards leaves it open.
            this.openBackgroundPicker();
            this.bottomSheetDialog.dismiss();
        }

        // Ereignis für das Löschen des Profilhintergrundes
        if(vid==R.id.main_view_bottom_sheet_delete_header) {
            this.deleteHeaderDialog.show();
            this.bottomSheetDialog.dismiss();
        }

        // Ereignis für das Verändern des Profilhintergrundes mit einem eigenen Hintergrund
        if(vid==R.id.main_view_bottom_sheet_edit_header_custom) {
            this.bottomSheetDialog.dismiss();
            // Checks the account reference read at construction. An account that is not paid gets
            // the premium overlay, shown at most once at a time, and no permission request or
            // picker follows.
            if(!this.account.isPaid()) {
                if(!this.premiumDialog.isShowing()) {
                    this.premiumDialog.show();
                }
                return;
            }
            if(this.checkPermissions()) {
                this.imagePicker.pickImage(new CropRequest(CropRequest.CropType.PROFILE_BACKGROUND));
            }
        }

        // Keine Verbindung - Button wurde gedrückt
        if(vid ==R.id.main_view_no_connection_retry_button) {
            // Pings the server and sets the no-connection view from the result. Each branch acts
            // only when the current visibility differs, and both helpers post their work to the UI
            // thread.
            networkMonitor.pingServer(new ApiClient.HeadCallback()
            {
                @Override
                public void onFailure() {
                    if(!isNoConnectionVisible()) {
                        showNoConnection();
                    }
                }
                @Override
                public void onSuccess() {
                    if(isNoConnectionVisible()) {
                        hideNoConnection();
                    }
                }
            });
        }
    }

    /**
     * Casts tab 2 to ProfileTabsFragment and its page 0 to ProfileSelfRowsFragment, then reloads
     * it. Nothing happens if either does not exist yet, and a fragment of another type at those
     * positions throws ClassCastException.
     */
    public void refreshProfile() {
        ProfileTabsFragment ptf = (ProfileTabsFragment)this.pagerController.getFragment(2);
        if(ptf!=null) {
            ProfileSelfRowsFragment psrf = (ProfileSelfRowsFragment) ptf.getPageFragment(0);
            if(psrf!=null) {
                psrf.reload();
            }
        }
    }
    /**
     * Resets only when tab 1 holds a MessageListFragment. Any other fragment, or none, is ignored.
     */
    public void clearMessageSelection() {
        Fragment f = this.pagerController.getFragment(1);
        if(f!=null) {
            if(f instanceof MessageListFragment) {
                ((MessageListFragment)f).resetSelection();
            }
        }
    }
    public void resetPager() { this.pagerController.refresh(); }
    public void onTokenChanged() {
        registerPushToken();
    }
    /**
     * Requires setupDialogs to have run, since verificationDialog is created there. A second call
     * while the overlay is showing does nothing.
     */
    public void showEmailVerificationOverlay() {
        if(!verificationDialog.isShowing()) {
            verificationDialog.show();
        }
    }
    /**
     * Requires setupDialogs. Because of the isShowing check, at most one exit dialog is on screen.
     */
    public void showExitDialog() {
        if(!this.exitDialog.isShowing()) {
            this.exitDialog.show();
        }
    }
    /**
     * Invalidates the inflated sheet view so row visibility set by setDeleteOptions is redrawn,
     * then shows the dialog.
     */
    public void showBottomSheet() {
        bottomSheetView.invalidate();
        bottomSheetDialog.show();
    }
    /**
     * Can be called from any thread because the work is posted with runOnUiThread. It acts only
     * when the view is GONE and animating is false, then fades alpha to 1 over 150 ms. After
     * hideNoConnection the alpha is 0, so this fades in from 0.
     */
    public void showNoConnection() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(noConnectionView!=null) {
                    if(noConnectionView.getVisibility()==View.GONE && !animating) {
                        noConnectionView.setVisibility(View.VISIBLE);
                        ViewPropertyAnimator animator = noConnectionView.animate().alpha(1f).setDuration(150);
                        animator.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) { }
                            @Override
                            public void onAnimationEnd(Animator animation) { animating=false; }
                            @Override
                            public void onAnimationCancel(Animator animation) { }
                            @Override
                            public void onAnimationRepeat(Animator animation) { }
                        });
                        animator.start();
                    }
                }
            }
        });
    }
    /**
     * Uploads the fixed file profileImage.jpg from the app's external files directory as a profile
     * picture. The file is deleted only after a completed upload and kept after an error, while
     * the profile reloads in both cases.
     */
    public void uploadProfileImage()
    {
        // Sende Media Upload - Request
        final File imageFile = new File(this.context.getExternalFilesDir(null), "profileImage.jpg");
        ApiParams apiParams = new ApiParams();
        apiParams.addParam("profilepic", true);
        this.requestClient.upload(apiParams, ApiEndpoint.MEDIA_UPLOAD, imageFile, new ApiClient.UploadListener()
        {
            @Override
            public void onComplete() {
                refreshProfile();
                imageFile.delete();
            }
            @Override
            public void onError(Exception exception) {
                // TODO: Fehlerbehandlung beim Upload
                refreshProfile();

            }
            @Override
            public void onProgress(int progress) {
                // TODO: Fortschritt beim Upload
            }
        });
    }
    /**
     * Fetches the account status flags and stores whether the email is verified on the current
     * user profile. Nothing is stored when no profile is loaded.
     */
    public void loadEmailStatus() {
        ApiParams apiParams = new ApiParams();
        this.requestClient.sendAsync(ApiEndpoint.SETTINGS_GET_E_MAIL_STATUS, apiParams, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse apiResponse)
            {
                JsonNode requestResult = apiResponse.getBody();
                JsonNode status = requestResult.get("status");

                ArrayList<AccountStatus> containerFromJsonArray = AccountStatus.fromJsonArray(status);
                UserItem user = LoveQuiz.getUserProfile();
                if(user!=null) {
                    // The user counts as verified unless the list contains UNCONFIRMED. For
                    // example, an empty status list marks the user verified.
                    user.setEmailVerified(!containerFromJsonArray.contains(AccountStatus.UNCONFIRMED));
                    // Update Navigation Menu - Bar
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            // Makes the activity rebuild its options menu so menu items can
                            // reflect the new verification flag.
                            activity.invalidateOptionsMenu();
                        }
                    });
                }
            }
            @Override
            public void onError(Exception exception) {
                // TODO: Fehlerbehandlung beim Laden des E-Mail-Status
            }
            @Override
            public void onTimeout(Exception exception) {
                // TODO: Fehlerbehandlung beim Laden des E-Mail-Status
            }
        });
    }
    /**
     * Binds the service when none has been delivered yet, and onServiceBound then stores it. With
     * a service already held, it only reconnects when the service reports it is not connected.
     */
    public void ensureMessageService() {
        if(this.service==null) {
            if(this.loveQuiz!=null) {
                this.loveQuiz.bindMessageService();
                this.loveQuiz.setMessageListener(this);
            }
        } else {
            if(!this.service.isConnected()) {
                this.service.reconnect();
            }
        }
    }

    // Dialog, BottomSheet und Progress - View
    public void hideBackgroundPicker() {
        // Collapses the picker and empties the adapter, so the next openBackgroundPicker fetches
        // the list again.
        this.sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        this.backgroundAdapter.clear();
    }
    public void dismissBottomSheet() {
        this.bottomSheetDialog.dismiss();
    }
    /**
     * Fades to alpha 0 over 150 ms and sets GONE only when the fade ends. That leaves the view in
     * the GONE state showNoConnection requires before it runs again.
     */
    public void hideNoConnection() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(noConnectionView!=null) {
                    if(noConnectionView.getVisibility()==View.VISIBLE && !animating) {
                        ViewPropertyAnimator animator = noConnectionView.animate().alpha(0f).setDuration(150);
                        animator.setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) { }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                noConnectionView.setVisibility(View.GONE);
                                animating = false;
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) { }
                            @Override
                            public void onAnimationRepeat(Animator animation)
                            { }
                        });
                        animator.start();
                    }
                }
            }
        });
    }

    // Builder - Methoden
    public void setupDialogs()
    {
        // Must run once before dialogs, the sheet or the picker are used. The pager is set up
        // first, and the loader and email status request run last, after everything below exists.
        this.pagerController.setup();
        // Not cancelable, so it closes only through its buttons. The title reuses the exit button
        // text, and the message is formatted with the app name.
        this.exitDialog = new AlertDialog.Builder(this.context)
                .setTitle(this.context.getResources().getString(R.string.common_dialog_button_exit)).setMessage(String.format(this.context.getResources().getString(R.string.app_dialog_exit_message), this.context.getResources().getString(R.string.app_name)))
                .setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_exit), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(exitListener!=null) {
                            exitListener.onExitConfirmed();
                        }
                    }
                })
                .setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if(exitListener!=null) {
                            exitListener.onExitCancelled();
                        }
                    }
                })
                .setCancelable(false)
                .create();

        // The negative button has no listener and only closes the dialog.
        this.deleteImageDialog = new AlertDialog.Builder(context)
            .setTitle(context.getResources().getString(R.string.main_activity_delete_profile_image_dialog_title)).setMessage(context.getResources().getString(R.string.main_activity_delete_profile_image_dialog_description))
            .setPositiveButton(context.getResources().getString(R.string.common_dialog_button_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    deleteProfileImage();
                }
            })
            .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), null)
            .setCancelable(false).create();

        this.deleteHeaderDialog = new AlertDialog.Builder(context)
            .setTitle(context.getResources().getString(R.string.main_activity_delete_profile_background_dialog_title)).setMessage(context.getResources().getString(R.string.main_activity_delete_profile_background_dialog_description))
            .setPositiveButton(context.getResources().getString(R.string.common_dialog_button_delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteBackground();
                }
            })
            .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), null)
            .setCancelable(false).create();

        // Inflated without a parent. setContentView below attaches it to the dialog.
        this.bottomSheetView = inflater.inflate(R.layout.main_view_bottom_sheet, null);
        this.editImageView = bottomSheetView.findViewById(R.id.main_view_bottom_sheet_edit_image);
        this.deleteImageView = bottomSheetView.findViewById(R.id.main_view_bottom_sheet_delete_image);
        this.editHeaderView = bottomSheetView.findViewById(R.id.main_view_bottom_sheet_edit_header);
        this.deleteHeaderView = bottomSheetView.findViewById(R.id.main_view_bottom_sheet_delete_header);
        this.editCustomHeaderView = bottomSheetView.findViewById(R.id.main_view_bottom_sheet_edit_header_custom);
        editImageView.setOnClickListener(this);
        deleteImageView.setOnClickListener(this);
        editHeaderView.setOnClickListener(this);
        deleteHeaderView.setOnClickListener(this);
        editCustomHeaderView.setOnClickListener(this);
        this.bottomSheetDialog.setContentView(this.bottomSheetView);

        // The adapter reports taps back through onItemClick.
        this.backgroundAdapter = new ProfileBackgroundAdapter(this.context);
        this.backgroundAdapter.setListener(this);

        // The activity layout must contain the picker sheet, because BottomSheetBehavior.from
        // throws when the view has no BottomSheetBehavior in its CoordinatorLayout params.
        this.sheetBehavior = BottomSheetBehavior.from(this.activity.findViewById(R.id.main_view_sheet_background_picker));
        this.backgroundRecycler = this.activity.findViewById(R.id.main_view_sheet_background_recycler);
        this.toolbar = this.activity.findViewById(R.id.background_picker_toolbar);
        // The toolbar's navigation icon closes the picker only while it is expanded.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isBackgroundPickerExpanded()) {
                    hideBackgroundPicker();
                }
            }
        });

        LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager(this.context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        this.backgroundRecycler.setLayoutManager(layoutManager);
        this.backgroundRecycler.setAdapter(this.backgroundAdapter);
        // Keeps up to six offscreen item views cached before they are handed to the recycled pool.
        this.backgroundRecycler.setItemViewCacheSize(6);

        // Follows the same branches as ensureMessageService, except that a held but disconnected
        // service gets this listener added and tryConnect instead of reconnect.
        if(this.service==null) {
            this.loveQuiz.bindMessageService();
        } else {
            if(!this.service.isConnected()) {
                this.service.addMessageListener(this);
                this.service.tryConnect();
            }
        }

        this.premiumDialog = new CommonOverlayDialog(this.context);
        this.premiumDialog.setTitle(this.context.getResources().getString(R.string.main_activity_upload_own_background_premium_title));
        this.premiumDialog.setMessage(this.context.getResources().getString(R.string.main_activity_upload_own_background_premium_description));
        this.premiumDialog.setButtonText(this.context.getResources().getString(R.string.main_activity_upload_own_background_premium_primary_button));
        this.premiumDialog.setHeader(CommonOverlayDialog.OverlayHeader.PREMIUM);
        this.premiumDialog.setCancelable(true);
        this.premiumDialog.setButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Dismisses the overlay before opening PremiumTeaserActivity.
                premiumDialog.dismiss();
                Intent intent = new Intent(context, PremiumTeaserActivity.class);
                activity.startActivity(intent);
            }
        });
        this.premiumDialog.setCloseButtonText(this.context.getResources().getString(R.string.main_activity_upload_own_background_premium_dismiss_button));

        this.verificationDialog = new CommonOverlayDialog(this.context);
        this.verificationDialog.setTitle(this.context.getResources().getString(R.string.main_view_email_verification_overlay_header));
        this.verificationDialog.setMessage(this.context.getResources().getString(R.string.main_view_email_verification_overlay_text));
        this.verificationDialog.setButtonText(this.context.getResources().getString(R.string.main_view_email_verification_overlay_button));
        this.verificationDialog.setHeader(CommonOverlayDialog.OverlayHeader.MESSAGES);
        this.verificationDialog.setCancelable(true);
        this.verificationDialog.setCloseButtonText(this.context.getResources().getString(R.string.common_dialog_button_close));
        this.verificationDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the resend, which also dismisses this overlay and disables its button for
                // the countdown.
                resendVerificationEmail();
            }
        });

        this.loader.load();
        this.loadEmailStatus();
    }

    // Getter
    public boolean isRootTab() {
        return this.pagerController.isRootTab();
    }
    /**
     * Requires setupDialogs, since sheetBehavior is null before it runs.
     */
    public boolean isBackgroundPickerExpanded() {
        return this.sheetBehavior.getState()==BottomSheetBehavior.STATE_EXPANDED;
    }
    public boolean isBottomSheetShowing() {
        return this.bottomSheetDialog.isShowing();
    }
    public boolean isFirstTabSelected() {
        return this.pagerController.getCurrentTab()==0;
    }
    public boolean isThirdTabSelected() {
        return this.pagerController.getCurrentTab()==2;
    }
    /**
     * During a fade out the view stays VISIBLE until the animation ends, so this still reports
     * true while hideNoConnection is in progress.
     */
    public boolean isNoConnectionVisible() {
        return this.noConnectionView.getVisibility()==View.VISIBLE;
    }
    /**
     * Reports true only when tab 1 is a MessageListFragment with selected threads. In every other
     * case it returns false.
     */
    public boolean hasMessageSelection()
    {
        Fragment fragment = this.pagerController.getFragment(1);
        if(fragment!=null) {
            if(fragment instanceof MessageListFragment) {
                return ((MessageListFragment)fragment).hasSelection();
            }
        }
        return false;
    }

    public void navigateBack()
    {
        this.pagerController.onBackPressed();
    }
    /**
     * Uses the same lookup and casts as refreshProfile. It is skipped when the profile tab or its
     * first page does not exist.
     */
    private void setProfileImageLoading(boolean loading)
    {
        ProfileTabsFragment fragment = (ProfileTabsFragment)this.pagerController.getFragment(2);
        if(fragment!=null) {
            ProfileSelfRowsFragment fragments = (ProfileSelfRowsFragment)fragment.getPageFragment(0);
            if(fragments!=null) {
                fragments.setImageLoading(loading);
            }
        }
    }
    /**
     * Starts a countdown only when no timer exists. countExists true keeps the current secondsLeft
     * for resuming after a pause, and false resets it to 61. The first tick runs at once, so a
     * fresh start shows 60 first, reaches 0 on the 61st tick, and the 62nd tick, about 61 seconds
     * after the start, re-enables the button.
     */
    private synchronized void startResendTimer(boolean countExists)
    {
        // Starte Timer
        if(this.resendTimer==null) {
            this.resendTimer = new Timer();
            if(!countExists) {
                this.secondsLeft = 61;
            }
            this.resendTimer.scheduleAtFixedRate(new CountdownTask(this.resendTimer), 0, 1000);
        }
    }

    /**
     * Each tick either decrements secondsLeft and posts the new text to the overlay button, or, at
     * 0, posts the re-enable and stops its own timer. The task keeps the Timer it runs on so
     * cleanup can tell it apart from a timer started later.
     */
    private class CountdownTask extends TimerTask
    {
        private final Timer timer;

        CountdownTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            if(secondsLeft>0) {
                secondsLeft--;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(verificationDialog!=null) {
                            Button button = verificationDialog.getButton();
                            if (button != null) {
                                // For example, the first tick of a fresh countdown shows "Bitte
                                // warte 60 Sekunden".
                                button.setText(String.format("Bitte warte %s Sekunden", secondsLeft));
                            }
                        }
                    }
                });
            } else {
                // Timeout - Benachrichtigung
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Benutzer darf Verifizierungsmail anfordern
                        if(verificationDialog!=null) {
                            Button button = verificationDialog.getButton();
                            if (button != null) {
                                button.setEnabled(true);
                                // Restores the button's original label from resources.
                                button.setText(context.getResources().getString(R.string.main_view_email_verification_overlay_button));
                            }
                        }
                    }
                });
                // A cancelled java.util.Timer cannot be scheduled again. The field is cleared, if it
                // still holds this task's timer, so the next startResendTimer call creates a fresh
                // Timer. Cancelling from inside the running task is allowed and stops later ticks.
                timer.cancel();
                synchronized (MainViewController.this) {
                    if(resendTimer==timer) {
                        resendTimer = null;
                    }
                }
            }
        }
    }

    /**
     * Pausing cancels and drops the running timer but keeps secondsLeft, so the countdown later
     * resumes where it stopped. Unpausing with no timer starts one with countExists true, even
     * when no countdown had been running. With secondsLeft at 0, that first tick just re-enables
     * the button and stops.
     */
    public synchronized void setTimerPaused(boolean pause) {
        this.timerPaused = pause;
        if(this.resendTimer!=null && this.timerPaused) {
            this.resendTimer.cancel();
            this.resendTimer = null;
        }
        if(this.resendTimer==null && !this.timerPaused) {
            this.startResendTimer(true);
        }
    }

    @Override
    public void onMessage(WebSocketMessage webSocketMessage) {
        // While paused, incoming messages trigger nothing. Only a RECEIVE_MESSAGE from a user
        // whose id differs from the current user's refreshes AppState.
        if (!this.timerPaused) {
            if (webSocketMessage.getType() == WebSocketMessage.MessageType.RECEIVE_MESSAGE) {
                if (webSocketMessage.getUser().getUserId() != LoveQuiz.getUserProfile().getUserId()) {
                    this.messageNotifier.refresh();
                }
            }
        }
    }
    @Override
    public void updateNotificationCounts(NotificationCounts notificationCounts) {
        // The tab 1 badge follows new messages alone, and the tab 2 badge below follows new visits
        // alone.
        if(notificationCounts.getMessagesNew()>0) {
            this.pagerController.showBadge(1);
        } else {
            this.pagerController.clearBadge(1);
        }
        // Tab 0 is badged by any new, received or answered smileys, new visits or top matches. It
        // is cleared only when all seven counters, including both fotoflirt counts, are zero. For
        // example, two mutual fotoflirts with everything else at zero add no badge but keep an
        // existing one.
        if(notificationCounts.getSmileysNew()>0 || notificationCounts.getSmileysAnswered()>0 || notificationCounts.getSmileysReceived()>0) {
            this.pagerController.showBadge(0);
        }
        if(notificationCounts.getVisitsNew()>0) {
            this.pagerController.showBadge(2);
            this.pagerController.showBadge(0);
        }
        if(notificationCounts.getQagameTopmatch()>0) {
            this.pagerController.showBadge(0);
        }
        if(notificationCounts.getSmileysNew()==0 && notificationCounts.getSmileysReceived()==0 && notificationCounts.getSmileysAnswered()==0 && notificationCounts.getVisitsNew()==0 && notificationCounts.getMutualFotoflirts()==0 && notificationCounts.getMeVotedFotoflirts()==0 && notificationCounts.getQagameTopmatch()==0) {
            this.pagerController.clearBadge(0);
        }
        if(notificationCounts.getVisitsNew()==0) {
            this.pagerController.clearBadge(2);
        }
    }
    public void showTab(int tabIndex) {
        this.pagerController.selectTab(tabIndex);
    }

    // Setter
    public void setEditMenu(MenuItem menu) {
        this.pagerController.onEditMenuItem(menu);
    }
    public void setExitListener(ExitListener exitListener) {
        this.exitListener = exitListener;
    }
    public void refreshLoader() {
        this.loader.load();
    }
    /**
     * Requires setupDialogs and is meant to run before showBottomSheet. Each flag shows or hides
     * its delete row, and media becomes the target of a later profile image delete, so null makes
     * that delete do nothing.
     */
    public void setDeleteOptions(boolean deleteImage, boolean deleteHeader, UserProfile.ImagesSection.Image media) {
        if(deleteImage) {
            this.deleteImageView.setVisibility(View.VISIBLE);
        } else {
            this.deleteImageView.setVisibility(View.GONE);
        }
        if(deleteHeader) {
            this.deleteHeaderView.setVisibility(View.VISIBLE);
        } else {
            this.deleteHeaderView.setVisibility(View.GONE);
        }
        this.selectedMedia = media;
    }
    /**
     * Uploads only when the intent carries a non-null CropRequest under the extra "data". A null
     * intent or a missing extra is ignored.
     */
    public void handleIntentData(Intent data) {
        if(data!=null) {
            if(data.hasExtra("data")) {
                CropRequest cropRequest = data.getParcelableExtra("data");
                if(cropRequest!=null) {
                    uploadPickedImage(cropRequest);
                }
            }
        }
    }

    // Forwarding - Logic
    public void onActivityResultForward(int requestCode, int resultCode, Intent data) {
        this.pagerController.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Chooses the file, endpoint and parameters by crop type. Any other type leaves target null
     * and nothing is uploaded. Only PROFILE_PICTURE uses the image loading flag instead of the
     * progress bar. PROFILE_BACKGROUND sends no "profilepic" parameter.
     */
    private void uploadPickedImage(final CropRequest cropRequest)
    {
        // Endpunkt und Parameter je nach Bildtyp wählen
        File target = null;
        ApiParams apiParams = new ApiParams();
        ApiEndpoint endpoint = null;

        switch(cropRequest.getType()) {
            case PROFILE_PICTURE:
                // The flag is passed unchanged to setImageLoading on the self-profile page, and
                // set back to false when the upload completes or fails.
                this.setProfileImageLoading(true);
                target = cropRequest.getFile();
                apiParams.addParam("profilepic", true);
                endpoint = ApiEndpoint.MEDIA_UPLOAD;
                break;
            case PICTURE:
                // PICTURE and PROFILE_BACKGROUND show the shared progress layout, which both
                // upload outcomes hide again.
                uploadProgressLayout.setVisibility(View.VISIBLE);
                target = cropRequest.getFile();
                // An explicit false marks a plain picture, in contrast to true for the profile
                // picture.
                apiParams.addParam("profilepic", false);
                endpoint = ApiEndpoint.MEDIA_UPLOAD;
                break;
            case PROFILE_BACKGROUND:
                uploadProgressLayout.setVisibility(View.VISIBLE);
                target = cropRequest.getFile();
                endpoint = ApiEndpoint.MEDIA_UPLOAD_BACKGROUND;
                break;
        }

        if(target!=null) {
            // Completion and error run the same steps: clear the loading flag, reload the profile,
            // delete the cropped file and hide the progress layout. The screen ends in the same
            // state either way.
            this.requestClient.upload(apiParams, endpoint, target, new ApiClient.UploadListener() {
                @Override
                public void onProgress(int progress) {
                    // TODO: Fortschritt beim Upload
                }
                @Override
                public void onComplete() {
                    setProfileImageLoading(false);
                    refreshProfile();
                    cropRequest.getFile().delete();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The visibility check means nothing changes when the layout is
                            // already gone, as after a PROFILE_PICTURE upload that never showed
                            // it.
                            if(uploadProgressLayout.getVisibility()==View.VISIBLE) {
                                uploadProgressLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
                @Override
                public void onError(Exception exception) {
                    // TODO: Fehlerbehandlung
                    exception.printStackTrace();
                    setProfileImageLoading(false);
                    refreshProfile();
                    cropRequest.getFile().delete();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(uploadProgressLayout.getVisibility()==View.VISIBLE) {
                                uploadProgressLayout.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
    }


    // ProfileBackgroundAdapter - Listener
    @Override
    public void onItemClick(Photo item, int position) {

        // Collapses the picker right away and saves the chosen default background by its id. The
        // adapter keeps its items, so reopening the picker skips the fetch.
        this.sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        ApiParams apiParams = new ApiParams();
        apiParams.addParam("background_id", item.getId());
        this.requestClient.sendAsync(ApiEndpoint.MEDIA_SAVE_BACKGROUND, apiParams, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                refreshProfile();
            }
            @Override
            public void onError(Exception exception) {
                // TODO: Fehlerbehandlung beim Setzen des Hintergrundes
            }
            @Override
            public void onTimeout(Exception exception) {
                // TODO: Fehlerbehandlung beim Setzen des Hintergrundes
            }
        });
    }

    // MessageService - Listener
    @Override
    public void onServiceBound(MessageService service) {
        // Adds this listener and reconnects a disconnected service before storing it. From then
        // on, ensureMessageService and setupDialogs use the stored reference instead of binding
        // again.
        service.addMessageListener(this);
        if(!service.isConnected()) {
            service.reconnect();
        }
        this.service = service;
    }
    /**
     * The stored service reference is left as it is here.
     */
    @Override
    public void onServiceUnbound()
    {

    }
}
