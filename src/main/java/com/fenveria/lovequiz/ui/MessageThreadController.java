/*
 * Runs the chat screen for one message thread. It wires the activity's input field, send button,
 * message list and custom action bar, and loads the thread's first page over the API. It then
 * exchanges live messages and typing signals through a MessageService that LoveQuiz binds. Text
 * goes over the WebSocket when the service is connected and subscribed, and over an API call
 * otherwise. A thread without an id sends its first message by API and closes the screen, while a
 * system thread shows a WebView filled from an HTML asset. API callbacks use the adapter, dialogs
 * and empty view that setupUi creates, and they share messageStatus, loadedThread,
 * lastVisiblePosition, unreadCount and loadingOlder with the UI-thread handlers.
 */
package com.fenveria.lovequiz.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.snackbar.Snackbar;
import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.CommonOverlayDialog;
import com.fenveria.lovequiz.Helper.Dispatcher2;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.FilePathUtils;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.Service.MessageService.MessageListener;
import com.fenveria.lovequiz.adapter.MessageAdapter;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.transition.Transitions.ActivityTransition;
import com.fenveria.lovequiz.transition.Transitions.PropertyList;
import com.fenveria.lovequiz.transition.Transitions.TransitionKey;
import com.fenveria.lovequiz.transition.Transitions.TransitionProperty;
import com.fenveria.lovequiz.api.ApiCall;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiClient.ApiCallback;
import com.fenveria.lovequiz.api.ApiClient.ResponseHandler;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.model.MessageItem.MessageUser;
import com.fenveria.lovequiz.model.MessageStatus;
import com.fenveria.lovequiz.model.MessageStatus.MessageReason;
import com.fenveria.lovequiz.model.MessageThread;
import com.fenveria.lovequiz.model.MessageThread.ThreadMember;
import com.fenveria.lovequiz.model.MessageThread.ThreadMessage;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.WebSocketMessage;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.analytics.Tracker.TrackingEvent;
import com.fenveria.lovequiz.util.CustomToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

/**
 * One instance serves as the TextWatcher for typing signals, the click handler for every button
 * (dispatched by view id), the handler for the delete, ignore and report dialogs, and the LoveQuiz
 * listener that receives the bound MessageService.
 */
public class MessageThreadController implements TextWatcher, View.OnClickListener, DialogInterface.OnClickListener, LoveQuiz.LoveQuizListener
{
    private Context context;
    private Activity activity;

    // UI elements
    private TextView actionBarTitle;
    /**
     * Shows the other member's avatar, filled by loadAvatar; tapping it opens that member's
     * profile.
     */
    private CircularImageView actionBarImage;
    private EditText messageInput;
    private ImageView sendButton;
    private RecyclerView messageRecycler;
    /**
     * Banner that fetchPostPermission shows for a premium recipient or for remaining free message
     * credits, and hides when posting is not allowed.
     */
    private View premiumNotification;
    private TextView premiumNotificationText;
    /**
     * Shows the unread count for messages that arrive while the user is scrolled away from the
     * newest ones; the count is capped at 99.
     */
    private TextView newMessagesIndicator;
    private View newMessagesIndicatorContainer;
    private View sendImageButton;
    private ProgressBar sendImageProgress;
    /**
     * createDialogs builds these four dialogs, and each call rebuilds them. The ignore, report and
     * no-more-messages dialogs exist only when the thread has a user, so the show methods check
     * for null.
     */
    private AlertDialog deleteDialog;
    private AlertDialog reportDialog;
    private AlertDialog ignoreDialog;
    private AlertDialog noMoreMessagesDialog;
    /**
     * Created in setupUi and shown only when loading the thread fails as not found or not
     * accessible.
     */
    private EmptyView emptyStateView;
    /**
     * Created in setupUi; shown when a user who is not premium taps the send-image button.
     */
    private CommonOverlayDialog premiumDialog;

    // Transition
    private ActivityTransition transition;

    // Layout manager
    private EnhancedLinearLayoutManager layoutManager;

    // Static instances
    private LoveQuiz loveQuiz = LoveQuiz.getInstance();
    /**
     * Its getUserId is compared with sender and member ids to tell the signed-in user's own
     * messages and membership apart from others'.
     */
    private AuthHelper authHelper = AuthHelper.getInstance();
    /**
     * Disk cache for the action bar avatar, keyed "avatar@" plus the user's path id.
     */
    private BitmapCache bitmapCache = BitmapCache.getInstance();

    // Saved instances
    private MessageThread loadedThread;
    /**
     * Null until USER_CAN_POST_MESSAGE succeeds, and replaced on each later success. Sending is
     * allowed only when it is non-null and isCanPost is true. It is written on the API callback
     * thread and read on the UI thread.
     */
    private MessageStatus messageStatus;

    // Helper classes
    private ApiClient apiClient;
    /**
     * Created at the end of setupUi; it starts the image picker with request code 1576, the same
     * code onActivityResult checks.
     */
    private Dispatcher2 dispatcher;
    /**
     * Read for "use_transitions", which defaults to true and chooses an animated or a plain
     * profile launch.
     */
    private Preferences preferences;
    /**
     * Bound to the thread that constructs the controller; typingResetTask is posted on it 3000 ms
     * after each edit.
     */
    private Handler handler = new Handler();

    // Message service
    private MessageService messageService;

    // Timer
    private Runnable typingResetTask;

    // Check variables
    private boolean typingSent;
    /**
     * Guard that keeps one older-page request at a time. The scroll listener sets it, and the
     * request's success, error or completion callbacks clear it.
     */
    private boolean loadingOlder;
    /**
     * Copied from the intent's thread and null for a conversation not yet created on the server.
     * Used to filter socket messages and for the delete result, the report, image uploads and
     * paging.
     */
    private String threadId;

    // Thread variable
    private MessageItem thread;
    /**
     * First visible adapter position. The list is reversed, so 0 is the newest message at the
     * bottom. Values below 5 count as near the newest and allow auto-scroll; values above 5 count
     * as scrolled away.
     */
    private int lastVisiblePosition = 0;
    /**
     * Incoming messages from other users counted while scrolled away; reset to 0 once the user is
     * back near the newest messages.
     */
    private int unreadCount = 0;

    // Adapter
    private MessageAdapter adapter;

    // Listener for incoming messages through WebSockets
    private MessageListener messageListener = new MessageListener()
    {
        // Called by the MessageService for each socket event. List scrolls are sent to the UI
        // thread through runOnUiThread.
        @Override
        public void onMessage(WebSocketMessage message)
        {
            // The socket also carries other threads' messages, and this listener stays with the
            // service after a chat without a thread id closes, so only this thread's are handled.
            if(threadId == null || !threadId.equals(message.getThreadId())) return;

            // A received message with a body is added to the list, then showIncomingMessage either
            // scrolls to it or counts it as unread.
            if(message.getType() == WebSocketMessage.MessageType.RECEIVE_MESSAGE && message.hasMessage())
            {
                // Acknowledge messages of other users
                if(message.getUser().getUserId() != authHelper.getUserId())
                {
                    messageService.sendReadAcknowledgement(message);
                }

                adapter.addIncomingMessage(message);
                showIncomingMessage(message);
            }

            // Typing events from the signed-in user are skipped, so the user never sees their own
            // typing indicator.
            if(message.getType() == WebSocketMessage.MessageType.TYPING)
            {
                if(message.getUser().getUserId() != LoveQuiz.getUserProfile().getUserId())
                {
                    // Only the status "started" shows the indicator; any other status removes it.
                    if("started".equals(message.getStatus()))
                    {
                        adapter.showTypingIndicator(message);

                        // Scrolls down to the indicator only when the user is already near the
                        // newest messages, so a user reading older history is not moved.
                        if (lastVisiblePosition < 5)
                        {
                            MessageThreadController.this.activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    messageRecycler.scrollToPosition(0);
                                }
                            });
                        }
                    }
                    else
                    {
                        adapter.removeTypingIndicator();
                    }
                }
            }
        }
    };

    /**
     * Reads the views, records a notification open, attaches listeners, builds the custom action
     * bar and reads the thread from the "data" extra. An initialized thread shows its title, and a
     * system thread is handed to showSystemMessageThread before returning. An uninitialized thread
     * hides image sending and fetches the post permission. Both non-system cases then load the
     * messages.
     */
    public MessageThreadController(Context context, ActionBar actionBar, Intent extras)
    {
        this.context = context;
        // The context must be an Activity; any other context fails this cast with a
        // ClassCastException.
        activity = (Activity) this.context;

        messageInput = (EditText) activity.findViewById(R.id.message_activity_message_input);
        sendButton = (ImageView) activity.findViewById(R.id.message_activity_send_button);
        premiumNotification = activity.findViewById(R.id.message_activity_premium_notification);
        premiumNotificationText = (TextView) activity.findViewById(R.id.message_activity_premium_notification_text);
        newMessagesIndicator = (TextView) activity.findViewById(R.id.message_new_messages_indicator);
        newMessagesIndicatorContainer = activity.findViewById(R.id.message_new_messages_indicator_container);
        // Taps on the indicator and the image button both route to onClick(View), which tells them
        // apart by id.
        newMessagesIndicatorContainer.setOnClickListener(this);
        sendImageButton = activity.findViewById(R.id.message_activity_send_image);
        sendImageButton.setOnClickListener(this);
        sendImageProgress = (ProgressBar) activity.findViewById(R.id.message_activity_send_image_progress);

        // Transition
        transition = Transitions.newTransition(activity, ProfileOthersActivity.class);

        // Retrieve caller state from previous activity
        getCallerExtra(extras);

        // Track notification open event
        if(extras.hasExtra("notification"))
        {
            // Only an extra set to true counts; a missing or false "notification" extra is not
            // tracked.
            if(extras.getBooleanExtra("notification", false))
            {
                Tracker.trackEvent(TrackingEvent.NOTIFICATIONS_NEW_MESSAGE);
            }
        }

        // Listeners
        sendButton.setOnClickListener(this);
        // Every edit runs onTextChanged and afterTextChanged, which drive the typing signal and
        // the send icon.
        messageInput.addTextChangedListener(this);

        // Message service
        messageService = LoveQuiz.getInstance().getMessageService();

        // Helper
        apiClient = ApiClient.getInstance();
        // Used by the avatar tap to read "use_transitions".
        preferences = Preferences.getInstance();

        // Recycler
        messageRecycler = (RecyclerView) activity.findViewById(R.id.message_content);

        // Data
        thread = extras.getParcelableExtra("data");

        // Custom layout for action bar (needs title and image)
        @SuppressLint("InflateParams")
        View customView = LayoutInflater.from(this.context).inflate(R.layout.profile_others_action_bar, null);

        // The inflated action bar layout supplies both the title and the tappable avatar.
        actionBarTitle = (TextView) customView.findViewById(R.id.profile_others_actionbar_title);
        actionBarImage = (CircularImageView) customView.findViewById(R.id.profile_others_actionbar_image);
        actionBarImage.setOnClickListener(this);

        // The custom view replaces the default title, which is turned off right after.
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Without a "data" extra nothing is loaded and the header stays empty.
        if(thread != null)
        {
            // Null when the conversation does not exist on the server yet.
            threadId = thread.getThreadId();

            // An initialized thread already carries its user, so the title can be set at once.
            if(!thread.isUninitialized())
            {
                // Display title of thread
                MessageItem.MessageUser member = thread.getUser();

                if(member != null)
                {
                    actionBarTitle.setText(member.getUserName());
                }

                if (thread.isSystemMessage())
                {
                    // A system thread returns here, skipping loadThreadMessages and the creation
                    // of the typing timer; showSystemMessageThread fetches its own content.
                    showSystemMessageThread(thread);
                    return;
                }
            }
            else
            {
                // Display title of thread
                MessageItem.MessageUser member = thread.getUser();

                // An uninitialized thread may still name its recipient. Image sending is hidden
                // because uploads need a thread id.
                if(member != null)
                {
                    actionBarTitle.setText(member.getUserName());
                }

                // Disable uploading images if not initialized
                sendImageButton.setVisibility(View.GONE);

                // Fetch post permission
                fetchPostPermission();
            }

            // Download thread data
            loadThreadMessages(thread);
        }

        // Timer
        typingResetTask = new TypingResetTask();

        Snackbar.make(activity.findViewById(R.id.message_root), this.context.getResources().getString(R.string.title_no_connection), Snackbar.LENGTH_INDEFINITE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {

    }

    /**
     * The first change after a reset sends a single "typing started", and later keystrokes only
     * cancel the pending reset. The signal goes out only when the thread is subscribed and is not
     * a system thread.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Remove existing callbacks
        handler.removeCallbacks(typingResetTask);

        // typingSent becomes true even when nothing could be sent, so no further start signals go
        // out until the reset task or a send clears it.
        if(!typingSent)
        {
            // Send typing
            typingSent = true;

            // Send typing to server
            if(messageService != null && messageService.isSubscribed(thread.getThreadId()) && !thread.isSystemMessage())
            {
                messageService.sendTyping(thread.getThreadId(), typingSent);
            }
        }
    }

    /**
     * onTextChanged has just removed the pending reset, so the reset fires 3000 ms after the last
     * edit. For edits at 0, 1000 and 2500 ms, the stop signal goes out at 5500 ms.
     */
    @Override
    public void afterTextChanged(Editable s)
    {
        // Run runnable
        handler.postDelayed(typingResetTask, 3000);

        // The enabled send icon follows the raw length, so whitespace also enables it.
        if(messageInput.getText().length() > 0)
        {
            sendButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_messages_send_enabled));
        }
        else
        {
            sendButton.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_messages_send));
        }
    }

    /**
     * Each block below checks its own view id, so one tap runs only the matching block.
     */
    @Override
    public void onClick(View v)
    {
        // A permission that failed to load is asked for again, so that a later tap can send.
        if(v.getId() == R.id.message_activity_send_button && messageStatus == null)
        {
            // The fetch is asynchronous, so this tap itself sends nothing; messageStatus is still
            // null in the check that follows.
            fetchPostPermission();
        }

        // Sending requires a loaded permission that allows posting.
        if(v.getId() == R.id.message_activity_send_button && messageStatus != null && messageStatus.isCanPost())
        {
            // Check if thread is uninitialized
            if(thread.isUninitialized())
            {
                // Send via API
                MessageUser recipient = thread.getUser();

                if(recipient != null)
                {
                    ApiParams params = new ApiParams();
                    // Recipients are sent as an array of user names, and the body has surrounding
                    // whitespace trimmed.
                    params.addParam("recipients", new String[]{recipient.getUserName()});
                    params.addParam("body", trimMessage(messageInput.getText().toString()));

                    apiClient.sendFireAndForget(ApiEndpoint.MESSAGE_SEND_MESSAGE, params);

                    // Close view
                    activity.finish();

                    return;
                }

            }

            // Active thread, send message via WebSocket
            if(messageInput.getText().length() > 0)
            {
                // With no live socket, a reconnect is started, and this message goes out once over
                // the API through sendTextMessage, which also adds it to the list.
                if(messageService == null || !messageService.isConnected())
                {
                    if(messageService != null)
                    {
                        messageService.tryConnect();
                    }

                    // Send message via API call once (connection is not ready yet)
                    sendTextMessage();

                    return;
                }

                // Subscribe to the thread if not done yet
                if(!messageService.isSubscribed(thread.getThreadId()))
                {
                    messageService.subscribe(thread.getThreadId());
                }

                if (messageService.isSubscribed(thread.getThreadId()))
                {
                    // Clean message
                    final String body = trimMessage(messageInput.getText().toString());

                    // Clearing the field runs the TextWatcher, which posts a reset and may set
                    // typingSent. Resetting typingSent and removing the reset afterwards undo
                    // that, and then an explicit stop is sent.
                    messageInput.setText(null);

                    typingSent = false;
                    handler.removeCallbacks(typingResetTask);
                    messageService.sendTyping(thread.getThreadId(), typingSent);

                    // Send message
                    messageService.sendMessage(thread.getThreadId(), body);

                    // Refresh post permission
                    fetchPostPermission();
                }
            }
        }

        // The avatar tap opens the other member's profile, with a shared-element transition or
        // with a plain intent, depending on the "use_transitions" preference.
        if(v.getId() == R.id.profile_others_actionbar_image)
        {
            if(preferences.getBoolean("use_transitions", true))
            {
                // An already started transition is not started again, so repeated taps during the
                // animation do nothing.
                if(!transition.isStarted())
                {
                    // Open profile
                    MessageUser member = thread.getUser();

                    if(member != null)
                    {
                        // The profile receives a User built from the thread member, with the
                        // system flag copied from the thread.
                        User user = new User(member.getUserId(), member.getUserName(), member.getGender(), member.getPathId());
                        user.setSystemUser(thread.isSystemMessage());

                        // Aggregate properties
                        PropertyList properties = new PropertyList();
                        // Animates the action bar image under the key "userImage" as an
                        // image-radius transition.
                        properties.add(new TransitionProperty(actionBarImage, "userImage", TransitionKey.IMAGE_RADIUS, 600, 600));

                        transition.setProperties(properties);

                        // Extras go on the transition's own intent, which start() then launches.
                        Intent userset = transition.getIntent();

                        userset.putExtra("user_item", user);
                        userset.putExtra("caller", "MessageActivity");

                        transition.start();
                    }
                }
            }
            else
            {
                MessageUser member = thread.getUser();

                if(member != null)
                {
                    User user = new User(member.getUserId(), member.getUserName(), member.getGender(), member.getPathId());
                    user.setSystemUser(thread.isSystemMessage());

                    Intent userset = new Intent(activity, ProfileOthersActivity.class);
                    userset.putExtra("user_item", user);
                    userset.putExtra("caller", "MessageActivity");

                    activity.startActivity(userset);
                }
            }
        }

        // The two buttons come from the no-more-messages dialog layout inflated in createDialogs.
        if(v.getId() == R.id.dialog_messages_button_premium)
        {
            noMoreMessagesDialog.dismiss();

            Intent i = new Intent(activity, PremiumTeaserActivity.class);
            activity.startActivity(i);
        }

        if(v.getId() == R.id.dialog_messages_button_close)
        {
            noMoreMessagesDialog.dismiss();
        }

        // The input only gets this click listener once fetchPostPermission finds that posting is
        // not allowed. The check runs on every tap, so nothing shows once posting is allowed
        // again.
        if(v.getId() == R.id.message_activity_message_input)
        {
            if(messageStatus != null)
            {
                if(noMoreMessagesDialog != null && !messageStatus.isCanPost())
                {
                    noMoreMessagesDialog.show();
                }
            }
        }

        // Tapping the indicator returns to the newest message. Past position 30 it jumps, between
        // 6 and 30 it scrolls smoothly, and at 5 or below it does nothing. Position 12 scrolls
        // smoothly; position 40 jumps.
        if(v.getId() == R.id.message_new_messages_indicator_container)
        {
            if(lastVisiblePosition > 5)
            {
                if(lastVisiblePosition > 30)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageRecycler.scrollToPosition(0);
                        }
                    });
                }
                else
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            messageRecycler.smoothScrollToPosition(0);
                        }
                    });
                }
            }
        }

        // Image sending needs an initialized thread and a premium profile. A null profile skips
        // the premium check, so the picker opens.
        if(v.getId() == R.id.message_activity_send_image)
        {
            // Check if thread is initialized
            if(thread != null && thread.isUninitialized())
            {
                // Do nothing (the button will be disabled but just to be sure)
                return;
            }

            if(LoveQuiz.getUserProfile() != null && !LoveQuiz.getUserProfile().isPremium())
            {
                // Show premium overlay
                if(!premiumDialog.isShowing())
                {
                    premiumDialog.show();
                }

                return;
            }

            // 1576 must match the request code that onActivityResult checks.
            dispatcher.startImagePicker(1576);
        }
    }

    /**
     * Dialog buttons arrive here and are matched to the dialog that sent them. Only positive
     * buttons act; the delete dialog's cancel button also arrives here and does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if(dialog.equals(deleteDialog))
        {
            // Nothing is deleted here. The thread id and action 1 are returned as the activity
            // result before the activity finishes.
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // Delete positive button clicked
                Intent data = new Intent();
                data.putExtra("thread_id", threadId);
                data.putExtra("action", 1);

                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        }

        if(dialog.equals(ignoreDialog))
        {
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // Positive ignore user button clicked
                ApiParams params = new ApiParams();
                // The ignore dialog is only built when the thread has a user, so the user is
                // present when this button fires.
                params.addParam("user_id", thread.getUser().getUserId());

                apiClient.sendFireAndForget(ApiEndpoint.USER_IGNORE, params);
                activity.finish();
            }
        }

        if(dialog.equals(reportDialog))
        {
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // Report button clicked
                ApiParams params = new ApiParams();
                params.addParam("thread_ids", new String[]{threadId});

                // Reports the thread by id as spam, then closes the screen without waiting for the
                // response.
                apiClient.sendFireAndForget(ApiEndpoint.MESSAGES_MARK_SPAM, params);
                activity.finish();
            }
        }
    }

    /**
     * Registers the socket listener, starts a connection if needed and subscribes to this thread
     * when it has an id and is not a system thread. The service is stored last, so until then
     * messageService still holds the value taken in the constructor.
     */
    @Override
    public void onServiceBound(MessageService service)
    {
        service.addMessageListener(messageListener);

        // Check connection status
        if(!service.isConnected())
        {
            // Try to connect
            service.tryConnect();
        }

        // Verify subscription
        if(thread.getThreadId() != null && !thread.isSystemMessage())
        {
            if(!service.isSubscribed(thread.getThreadId()))
            {
                // Subscribe to channel
                service.subscribe(thread.getThreadId());
            }
        }

        // Save in activity
        this.messageService = service;
    }

    /**
     * Nothing is released here; messageService keeps its reference.
     */
    @Override
    public void onServiceUnbound()
    {

    }

    /**
     * Builds the list, binds the service, and creates the dialogs, the premium overlay, the empty
     * view and the dispatcher. API callbacks that touch these objects expect this method to have
     * run.
     */
    public void setupUi()
    {
        // Adapter
        adapter = new MessageAdapter(context);

        // Recycler
        messageRecycler.setLayoutAnimation(AnimationPresets.fadeSlideInLayoutAnimation());

        // Layout manager
        layoutManager = new EnhancedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        // A reversed layout stacked from the end puts position 0, the newest message, at the
        // bottom. Scrolling to 0 therefore means "newest", and older pages are added at the far
        // end.
        layoutManager.setStackFromEnd(true);
        messageRecycler.setLayoutManager(layoutManager);

        // Set adapter to recycler
        messageRecycler.setAdapter(adapter);
        // Keeps up to 50 offscreen message views instead of rebinding them.
        messageRecycler.setItemViewCacheSize(50);

        // LoveQuiz listener
        loveQuiz.setMessageListener(this);
        // Binding reports back through onServiceBound, which registers the listener and
        // subscribes.
        loveQuiz.bindMessageService();

        // Verify if message service is already bound
        if(messageService != null)
        {
            // Add listener
            messageService.addMessageListener(messageListener);

            // Check connection status
            if(!messageService.isConnected())
            {
                // Try to connect
                messageService.tryConnect();
            }

            // Verify if channel is already subscribed
            if(thread.getThreadId() != null && !thread.isSystemMessage())
            {
                if(!messageService.isSubscribed(thread.getThreadId()))
                {
                    // Subscribe to channel
                    messageService.subscribe(thread.getThreadId());
                }
            }
        }

        // Create dialogs
        createDialogs();

        // Premium dialog
        premiumDialog = new CommonOverlayDialog(context);
        premiumDialog.setHeader(CommonOverlayDialog.OverlayHeader.PREMIUM);
        premiumDialog.setTitle(context.getResources().getString(R.string.message_activity_send_image_premium_title));
        premiumDialog.setMessage(context.getResources().getString(R.string.message_activity_send_image_premium_description));
        premiumDialog.setButtonText(context.getResources().getString(R.string.message_activity_send_image_premium_button));
        premiumDialog.setButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                premiumDialog.dismiss();

                Intent i = new Intent(activity, PremiumTeaserActivity.class);
                activity.startActivity(i);
            }
        });
        premiumDialog.setCloseButtonText(context.getResources().getString(R.string.message_activity_send_image_premium_dismiss));

        // Not found state
        emptyStateView = new EmptyView(context);
        emptyStateView.setImageResource(R.drawable.ic_message_view_no_messages);
        emptyStateView.setTitle(context.getResources().getString(R.string.message_activity_thread_not_found_title));
        emptyStateView.setDescription(context.getResources().getString(R.string.message_activity_thread_not_found_description));
        // A null button text is passed, and the button listener routes to onClick(View).
        emptyStateView.setButtonText(null);
        emptyStateView.setButtonClickListener(this);

        // Dispatcher
        dispatcher = new Dispatcher2(context);
    }

    /**
     * False when no thread was passed in.
     */
    public boolean isSystemThread()
    {
        return thread != null && thread.isSystemMessage();
    }

    /**
     * Does nothing before createDialogs has built the dialog, or when the thread has no user.
     */
    public void showReportDialog()
    {
        if(reportDialog != null)
        {
            reportDialog.show();
        }
    }

    public void showIgnoreDialog()
    {
        if(ignoreDialog != null)
        {
            ignoreDialog.show();
        }
    }

    public void showDeleteDialog()
    {
        if(deleteDialog != null)
        {
            deleteDialog.show();
        }
    }

    /**
     * Valid only after setupUi has created the adapter.
     */
    public int getItemCount()
    {
        return adapter.getItemCount();
    }

    /**
     * Attempts a reconnect only for real chat threads. The subscription and listener are added
     * only when the socket is already connected, so a connection that is not up yet right after
     * tryConnect registers nothing in this call.
     */
    public void registerMessageListener()
    {
        if(messageService != null)
        {
            // Check connection status
            if(!messageService.isConnected())
            {
                if(!thread.isUninitialized() && !thread.isSystemMessage())
                {
                    // Try to connect
                    messageService.tryConnect();
                }
            }

            if(messageService.isConnected() && !thread.isUninitialized() && !thread.isSystemMessage())
            {
                messageService.subscribe(thread.getThreadId());
                messageService.addMessageListener(messageListener);
            }
        }
    }

    /**
     * Sends a pending stop-typing signal, then unsubscribes and removes the listener. When the
     * thread is not subscribed, the listener stays registered and relies on the thread-id filter
     * in onMessage.
     */
    public void unregisterMessageListener()
    {
        if(messageService != null && messageService.isSubscribed(thread.getThreadId()) && !thread.isUninitialized() && !thread.isSystemMessage())
        {
            // Inform server if typing has started but not finished
            if(typingSent)
            {
                messageService.sendTyping(thread.getThreadId(), false);
            }

            // Unsubscribe
            messageService.unsubscribe(thread.getThreadId());
            messageService.removeMessageListener(messageListener);
        }
    }

    public boolean isThreadRegistered()
    {
        // Reports whether the bound service has this thread's channel subscribed; false before a
        // service is bound.
        return messageService != null && messageService.isSubscribed(thread.getThreadId());
    }

    /**
     * Runs on the UI thread because refreshHeader can run after a thread is loaded, and every call
     * replaces the dialog fields. The delete dialog is always built; the other three need the
     * member's user name.
     */
    private void createDialogs()
    {
        // Dialogs
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                deleteDialog = new AlertDialog.Builder(context)
                        .setTitle(context.getResources().getString(R.string.message_activity_delete_thread_dialog_title))
                        .setMessage(context.getResources().getString(R.string.message_activity_delete_thread_dialog_description))
                        .setPositiveButton(context.getResources().getString(R.string.common_dialog_button_delete), MessageThreadController.this)
                        .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), MessageThreadController.this).create();

                // Without a member these three dialogs stay as they were, which is null on the
                // first call.
                MessageUser member = thread.getUser();
                if(member != null)
                {
                    String userName = member.getUserName();
                    ignoreDialog = new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.message_activity_ignore_user_dialog_title))
                            .setMessage(String.format(Locale.getDefault(), context.getResources().getString(R.string.message_activity_ignore_user_dialog_description), userName, userName))
                            .setPositiveButton(context.getResources().getString(R.string.common_dialog_button_ignore), MessageThreadController.this)
                            .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), null).create();

                    reportDialog = new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.message_activity_report_user_dialog_title))
                            .setMessage(String.format(Locale.getDefault(), context.getResources().getString(R.string.message_activity_report_user_dialog_description), userName))
                            .setPositiveButton(context.getResources().getString(R.string.common_dialog_button_report), MessageThreadController.this)
                            .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), null).create();

                    // No more messages dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    @SuppressLint("InflateParams")
                    ViewGroup gen_fl_dialog = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.dialog_no_more_messages, null);
                    Button button_dismiss = (Button) gen_fl_dialog.findViewById(R.id.dialog_messages_button_close);
                    button_dismiss.setOnClickListener(MessageThreadController.this);
                    Button button_premium = (Button) gen_fl_dialog.findViewById(R.id.dialog_messages_button_premium);
                    button_premium.setOnClickListener(MessageThreadController.this);
                    builder.setView(gen_fl_dialog);
                    noMoreMessagesDialog = builder.create();
                    noMoreMessagesDialog.getWindow().setWindowAnimations(R.style.DialogAnimation);
                }
            }
        });
    }

    /**
     * Without a user or a path id, a gender placeholder is shown; only MALE and FEMALE set one, so
     * any other gender leaves the image unchanged. With a path id, the avatar is downloaded and
     * cached once under "avatar@" plus the path id, then read from disk on later calls.
     */
    private void loadAvatar()
    {
        if(thread != null)
        {
            // Check if user has avatar
            if(thread.getUser() == null || thread.getUser().getPathId() == null)
            {
                if(thread.getUser() != null)
                {
                    switch(thread.getUser().getGender())
                    {
                        case MALE:
                            actionBarImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                            break;
                        case FEMALE:
                            actionBarImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                            break;
                    }
                }
            }
            else
            {
                // The same path id builds both the download URL and the cache key, so one user's
                // avatar maps to one cache entry.
                String fileName = MediaUrls.buildSizedUrl(thread.getUser().getPathId(), 6);
                final String cacheKey = String.format(Locale.getDefault(), "avatar@%s", thread.getUser().getPathId());

                if(!bitmapCache.containsFile(cacheKey))
                {
                    // Download image and save to disk
                    downloadBitmap(fileName, new ImageCallback()
                    {
                        @Override
                        public void onImageReady(Bitmap bitmap)
                        {
                            // Save bitmap
                            bitmapCache.saveToDisk(cacheKey, bitmap);

                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    actionBarImage.setImageBitmap(bitmap);
                                }
                            });

                        }
                    });
                }
                else
                {
                    // Load image from local storage
                    bitmapCache.load(cacheKey, new BitmapCache.BitmapCallback()
                    {
                        @Override
                        public void onLoaded(final Bitmap bitmap)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    actionBarImage.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Refreshes the header, then fetches the first page of up to 100 messages. A null thread id
     * means a new conversation, so there is nothing to fetch.
     */
    private void loadThreadMessages(MessageItem threadItem)
    {
        // Update action bar
        refreshHeader();

        // Check if we have a thread ID
        if (threadItem.getThreadId() == null)
        {
            // New thread
            refreshHeader();

            return;
        }

        // Parameters
        ApiParams params = new ApiParams();
        params.addParam("thread_id", threadItem.getThreadId());
        params.addParam("per_page", 100);
        params.addParam("page", 1);
        params.addParam("preview_emoji", true);

        apiClient.sendAsync(ApiEndpoint.MESSAGE_GET_THREAD, params, new ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse response)
            {
                JsonNode body = response.getBody();
                // loadedThread is replaced on each load; fetchPostPermission reads its members for
                // the premium note.
                loadedThread = new MessageThread(body);

                // An uninitialized MessageItem is updated from the server's thread, after which
                // the header can show the other member's name, avatar and dialogs.
                if(thread.isUninitialized())
                {
                    thread.updateFromThread(loadedThread);

                    // Title, avatar and dialogs need the other member, known only now
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            refreshHeader();
                        }
                    });
                }

                // Attach scroll listener once the recycler is laid out
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Display messages in adapter (pre-load); on the UI thread, after setupUi
                        // has created the adapter
                        adapter.loadThread(loadedThread);

                        // Posting to the list defers adding the scroll listener until the adapter
                        // update above has been processed.
                        messageRecycler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                messageRecycler.addOnScrollListener(scrollListener);
                            }
                        });
                    }
                });

                // Fetch post permission
                fetchPostPermission();
            }

            @Override
            public void onError(Exception e)
            {
                // Only these two error types show the empty state. Other errors and timeouts leave
                // the list empty with no message.
                if(e instanceof ApiException && (((ApiException) e).getType() == ApiException.ApiErrorType.THREAD_NOT_FOUND
                        || ((ApiException) e).getType() == ApiException.ApiErrorType.THREAD_NOT_ACCESSIBLE))
                {
                    // Show error ui (not found or not accessible)
                    showThreadNotFound();
                }
            }

            @Override
            public void onTimeout(Exception e)
            {

            }
        });
    }

    /**
     * Shows the avatar, rebuilds the dialogs and sets the title. The title is set on the UI
     * thread.
     */
    private void refreshHeader()
    {
        // Load avatar of thread user
        loadAvatar();

        // Create dialogs
        createDialogs();

        if(thread != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MessageUser member = thread.getUser();
                    if(member != null)
                    {
                        actionBarTitle.setText(member.getUserName());
                    }
                }
            });
        }
    }

    /**
     * Sets the app name as the title, hides the avatar, clears the title's start margin and shows
     * the empty view.
     */
    private void showThreadNotFound()
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                actionBarTitle.setText(context.getResources().getString(R.string.app_name));
                actionBarImage.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) actionBarTitle.getLayoutParams();

                params.setMarginStart(0);

                // On the UI thread, after setupUi has created the view
                emptyStateView.show();
            }
        });
    }

    /**
     * API fallback while the socket is not ready: it sends to the recipient's user name, clears
     * the field and adds a local copy of the message to the list. Without a recipient nothing
     * happens, and the text stays.
     */
    private void sendTextMessage()
    {
        MessageUser recipient = thread.getUser();

        if(recipient != null)
        {
            // Clean message
            final String body = trimMessage(messageInput.getText().toString());

            ApiParams params = new ApiParams();
            params.addParam("recipients", new String[]{recipient.getUserName()});
            params.addParam("body", body);

            apiClient.sendFireAndForget(ApiEndpoint.MESSAGE_SEND_MESSAGE, params);
            messageInput.setText(null);

            // The local copy is built from the trimmed body, so it matches what was sent.
            adapter.addOutgoingMessage(ThreadMessage.fromBody(body));

            // Follows the new message only when the user is near the newest ones.
            if (lastVisiblePosition < 5)
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        messageRecycler.scrollToPosition(0);
                    }
                });
            }
        }
    }

    private String trimMessage(String message)
    {
        // Removes only leading and trailing whitespace; inner line breaks stay.
        return message.trim();
    }

    private String getCallerExtra(Intent data)
    {
        // Safe to call with no intent; it then returns null.
        if(data == null) return null;

        return data.getStringExtra("caller");
    }

    /**
     * Skipped for system threads and for threads without a user. On success the permission is
     * parsed and applied on the UI thread. Errors and timeouts are ignored, so messageStatus keeps
     * its old value, or stays null and is fetched again on the next send tap.
     */
    private void fetchPostPermission()
    {
        if (this.thread.isSystemMessage())
        {
            return;
        }

        MessageUser recipient = thread.getUser();

        if(recipient != null)
        {
            ApiParams params = new ApiParams();
            params.addParam("recipient", recipient.getUserId());

            apiClient.sendAsync(ApiEndpoint.USER_CAN_POST_MESSAGE, params, new ApiCallback()
            {
                @Override
                public void onSuccess(ApiResponse response)
                {
                    if(response.isSuccess())
                    {
                        JsonNode body = response.getBody();
                        messageStatus = new MessageStatus(body);

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // When posting is not allowed, the banner is hidden, the field
                                // cannot take focus, and a tap on it shows the no-more-messages
                                // dialog through onClick.
                                if(!messageStatus.isCanPost())
                                {
                                    premiumNotification.setVisibility(View.GONE);
                                    premiumNotificationText.setText(null);

                                    // Disable message input
                                    messageInput.setFocusable(false);
                                    messageInput.setOnClickListener(MessageThreadController.this);
                                }
                                else
                                {
                                    // setFocusable(false) also clears focus in touch mode, so both
                                    // flags must be restored for the keyboard to open on touch.
                                    messageInput.setFocusable(true);
                                    messageInput.setFocusableInTouchMode(true);
                                }

                                // A premium recipient is named in the banner when loadedThread has
                                // a member other than the signed-in user.
                                if(messageStatus.getReason() == MessageReason.RECIPIENT_IS_PREMIUM)
                                {
                                    if(loadedThread != null && loadedThread.getThreadMembers() != null)
                                    {
                                        ThreadMember member = findOtherParticipant(loadedThread.getThreadMembers());
                                        if(member != null)
                                        {
                                            premiumNotification.setVisibility(View.VISIBLE);
                                            premiumNotificationText.setText(String.format(context.getResources().getString(R.string.message_activity_premium_annotation), member.getUserName()));
                                        }
                                    }
                                }

                                // This block runs after the can-post branch, so a free-credit
                                // reason enables the field even when isCanPost is false, and it
                                // shows the remaining credits.
                                if(messageStatus.getReason() == MessageReason.FREE_MESSAGES_WITH_CREDIT)
                                {
                                    premiumNotification.setVisibility(View.VISIBLE);
                                    premiumNotificationText.setText(String.format(context.getResources().getString(R.string.message_activity_free_credits), messageStatus.getMessageCreditsRemaining()));

                                    messageInput.setFocusable(true);
                                    messageInput.setFocusableInTouchMode(true);
                                }

                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e)
                {

                }

                @Override
                public void onTimeout(Exception e)
                {

                }
            });
        }
    }

    /**
     * Replaces the normal chat view with a WebView. It reads the HTML asset, fetches the thread,
     * puts the first message's body in place of "[content]" and adds the WebView to the root
     * layout. Failures are only printed, leaving the screen blank.
     */
    private void showSystemMessageThread(MessageItem thread)
    {
        // Determine if thread is a system thread
        if(!thread.isSystemMessage()) return;

        // Update header
        refreshHeader();

        // Disable default view content
        LinearLayout content = (LinearLayout) activity.findViewById(R.id.message_default_view);
        content.setVisibility(View.GONE);

        // Web view
        final WebView webView = new WebView(context);
        // Position 0,0 and full width and height make the WebView fill its parent.
        AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
        webView.setLayoutParams(params);

        // Web view template
        InputStream is;

        try
        {
            // Load system message template
            is = activity.getAssets().open("systemMessage.html");

            StringBuilder buf = new StringBuilder();

            // Try-with-resources closes the reader and, with it, the asset stream.
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")))
            {
                // Create reader
                String str;

                // readLine drops line endings, so the template's lines are joined with no newlines
                // between them.
                while((str = reader.readLine()) != null)
                {
                    buf.append(str);
                }
            }

            String template = buf.toString();

            is.close();

            // Web server request for content
            ApiParams reqParams = new ApiParams();
            // This request passes the auth token as an explicit parameter; loadThreadMessages does
            // not.
            reqParams.addParam("auth_token", authHelper.getAuthToken());
            reqParams.addParam("thread_id", thread.getThreadId());
            reqParams.addParam("per_page", 100);
            reqParams.addParam("page", 1);
            reqParams.addParam("preview_emoji", true);

            apiClient.sendAsync(ApiEndpoint.MESSAGE_GET_THREAD, reqParams, new ApiCallback()
            {
                @Override
                public void onSuccess(ApiResponse response)
                {
                    JsonNode node = response.getBody();
                    // This local thread hides both the method parameter and the field within the
                    // callback.
                    MessageThread thread = new MessageThread(node);

                    try
                    {
                        // A reply with no messages makes get(0) throw; the catch below prints it
                        // and nothing is shown.
                        final String content = template.replace("[content]", thread.getMessages().get(0).getBody());

                        // Load HTML content and attach view to layout
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Loads the filled template as UTF-8 HTML on the UI thread, then
                                // attaches the view.
                                webView.loadDataWithBaseURL("https://app.example", content, "text/html", "UTF-8", null);

                                LinearLayout container = (LinearLayout) activity.findViewById(R.id.message_root);
                                container.addView(webView);

                                webView.setOnLongClickListener(new View.OnLongClickListener()
                                {
                                    @Override
                                    public boolean onLongClick(View v)
                                    {
                                        // Disable all long-click events
                                        return true;
                                    }
                                });

                                webView.setLongClickable(false);
                            }
                        });
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception e)
                {

                }

                @Override
                public void onTimeout(Exception e)
                {

                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first member whose id differs from the signed-in user, or null for an empty list
     * or one with only the user. For the members [self, 42], member 42 is returned.
     */
    private ThreadMember findOtherParticipant(ArrayList<ThreadMember> members)
    {
        for(int i = 0; i < members.size(); i++)
        {
            if(members.get(i).getUserId() != authHelper.getUserId()) return members.get(i);
        }

        return null;
    }

    /**
     * The host activity must forward its results here; only a successful result with request code
     * 1576 from the picker is handled.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 1576 && resultCode == Activity.RESULT_OK)
        {
            handleImageResult(data);
        }
    }

    /**
     * Finds the picked file, rejects files over 20 MB and uploads the rest to this thread with a
     * progress bar. Any exception is logged and ends the attempt.
     */
    private void handleImageResult(Intent data)
    {
        try
        {
            // The default file in the app's external files directory is used when the result
            // carries no data Uri.
            File file = new File(context.getExternalFilesDir(null), "image.jpg");

            if(data != null && data.getData() != null)
            {
                Uri uri = data.getData();

                // Determine file path
                String path = FilePathUtils.getFilePath(context, uri);
                file = new File(path);
            }

            if(file.exists())
            {
                // File exists on storage, start tasks
                // Maximum file size is 20MB
                double size = file.length() / (1024.0 * 1024.0);

                // Check if bigger than 20MB
                if(size > 20)
                {
                    CustomToast.Builder builder = new CustomToast.Builder(context);
                    builder.setStyle(3);
                    builder.setMessage("Das ausgew\u00e4hlte Bild ist zu gro\u00df.");
                    builder.setDuration(1);
                    builder.build().show();

                    return;
                }

                // Show progress bar
                setImageProgressVisible(true);
                // Determinate mode lets the bar show the percentages reported by onProgress.
                sendImageProgress.setIndeterminate(false);

                // Upload
                ApiParams params = new ApiParams();
                params.addParam("thread_id", threadId);

                apiClient.upload(params, ApiEndpoint.MESSAGE_SEND_IMAGE, file, new ApiClient.UploadListener()
                {
                    @Override
                    public void onProgress(final int progress)
                    {
                        // Once progress reaches 100, the bar switches to indeterminate until
                        // onComplete or onError hides it.
                        if(progress > 99)
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sendImageProgress.setIndeterminate(true);
                                }
                            });
                        }
                        else
                        {
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sendImageProgress.setProgress(progress);
                                }
                            });
                        }
                    }

                    // Success and failure both hide the bar on the UI thread; neither adds
                    // anything to the list.
                    @Override
                    public void onComplete()
                    {
                        // Hide progress bar
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setImageProgressVisible(false);
                            }
                        });
                    }

                    @Override
                    public void onError(Exception e)
                    {
                        // Hide progress bar
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setImageProgressVisible(false);
                            }
                        });
                    }
                });
            }
        }
        catch(Exception e)
        {
            Log.e("MessageThreadController", e.getMessage(), e);
        }
    }

    private void setImageProgressVisible(boolean status)
    {
        // Must run on the UI thread; the upload callbacks send their calls through runOnUiThread.
        sendImageProgress.setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * Attached after the first page loads. It tracks the first visible position, hides the
     * indicator near the newest messages, and requests an older page when the view nears the
     * oldest end.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);

            // Get the number of messages in the adapter, the current layout manager position and how many items are visible on screen
            int visibleCount = layoutManager.getChildCount();
            // totalCount is the adapter's item count as seen by the layout manager.
            int totalCount = layoutManager.getItemCount();
            int position = layoutManager.findFirstVisibleItemPosition();

            // Save the last visible position
            lastVisiblePosition = position;

            // Determine if the NewMessagesIndicator needs to be hidden
            hideNewMessagesIndicator();

            // Check if recycler is already loading older messages
            if(loadingOlder) return;

            // Adjust visible count
            visibleCount += 50;

            // Distance from bottom
            if(position + visibleCount >= totalCount)
            {
                // Start loading previous messages via API
                loadingOlder = true;
                // loadingOlder is set before the call so further scroll events do nothing until a
                // callback clears it.
                loadOlderMessages();
            }
        }
    };

    /**
     * Clears the count and fades the indicator out once the user is back within the first five
     * positions.
     */
    private void hideNewMessagesIndicator()
    {
        if(lastVisiblePosition < 5 && unreadCount > 0)
        {
            // Hide indicator
            unreadCount = 0;

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setIndicatorVisible(false);
                }
            });
        }
    }

    /**
     * A user scrolled past position 5 gets the message counted, if it is from someone else, and
     * the indicator updated. Otherwise the list jumps to the newest message; position 5 itself
     * falls in the jump branch.
     */
    private void showIncomingMessage(WebSocketMessage message)
    {
        if(lastVisiblePosition > 5)
        {
            if(message.getUser().getUserId() != authHelper.getUserId())
            {
                unreadCount++;
            }

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The cap is stored back into unreadCount, so 120 unread shows "99", and later
                    // messages raise the count and cap it again.
                    if(unreadCount > 99)
                    {
                        unreadCount = 99;
                    }

                    newMessagesIndicator.setText(String.format(Locale.getDefault(), "%d", unreadCount));

                    // An own message while scrolled away updates the text but does not show the
                    // indicator when the count is 0.
                    if(unreadCount > 0)
                    {
                        setIndicatorVisible(true);
                    }
                }
            });
        }
        else
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    messageRecycler.scrollToPosition(0);
                }
            });
        }
    }

    /**
     * Needs at least 10 loaded messages. It asks for 50 messages before the adapter's last message
     * time and appends them on the UI thread.
     */
    private void loadOlderMessages()
    {
        if(adapter.getItemCount() < 10)
        {
            return;
        }

        ApiParams params = new ApiParams();
        params.addParam("thread_id", threadId);
        params.addParam("per_page", 50);
        params.addParam("before", adapter.getLastMessageTime());
        params.addParam("preview_emoji", true);

        // Load older messages and add them at the bottom of the RecyclerView
        apiClient.sendAsync(ApiEndpoint.MESSAGE_GET_THREAD, params, new ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse response)
            {
                JsonNode data = response.getBody();

                // Create message thread
                final MessageThread loadedThread = new MessageThread(data);

                // Add found messages to adapter, on the UI thread that reads its list
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The adapter's list is changed only on the UI thread, which also reads
                        // it.
                        adapter.addMessages(loadedThread.getMessages(), false);
                    }
                });

                // Retrieve other older messages
                if(loadedThread.getMessages().size() > 0)
                {
                    loadingOlder = false;
                }

                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The options menu is rebuilt after each page and can read getItemCount.
                        activity.invalidateOptionsMenu();
                    }
                });
            }

            @Override
            public void onError(Exception e)
            {
                // A failed request clears the guard so a later scroll can try again.
                loadingOlder = false;
            }

            @Override
            public void onTimeout(Exception e)
            {

            }
        }).setListener(new ApiCall.Listener()
        {
            @Override
            public void onComplete()
            {
                loadingOlder = false;
            }

            @Override
            public void onProgress(int retryNo)
            {

            }
        });
    }

    /**
     * Fades the indicator in or out over 500 ms. At alpha 0 it stays in place and clickable, but
     * the tap handler's position check makes taps near the newest messages do nothing.
     */
    private void setIndicatorVisible(boolean state)
    {
        newMessagesIndicatorContainer.animate().alpha(state ? 1.0f : 0.0f)
                .setDuration(500)
                .setInterpolator(Interpolators.getInterpolator())
                .start();
    }

    /**
     * Fetches the URL and passes the decoded bitmap to the callback on the fetch thread.
     * decodeStream yields null for data it cannot decode. The response is closed in finally, and
     * fetch errors are only printed, so the callback is not called then.
     */
    private void downloadBitmap(String fileName, final ImageCallback callback)
    {
        apiClient.fetch(fileName, new ResponseHandler()
        {
            @Override
            public void onResponse(Response response)
            {
                try
                {
                    InputStream is = response.body().byteStream();

                    // Pass decoded bitmap to callback
                    callback.onImageReady(BitmapFactory.decodeStream(is));

                    response.close();
                    is.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    response.close();
                }
            }

            @Override
            public void onError(Exception e)
            {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posted 3000 ms after the last edit. It sends "typing stopped" once if a start was recorded
     * and the thread is subscribed and is not a system thread.
     */
    private class TypingResetTask implements Runnable
    {
        @Override
        public void run()
        {
            // Reset typing
            if(typingSent)
            {
                typingSent = false;

                // Send typing to server
                if(messageService != null && messageService.isSubscribed(thread.getThreadId()) && !thread.isSystemMessage())
                {
                    messageService.sendTyping(thread.getThreadId(), typingSent);
                }
            }
        }
    }

    /**
     * Receives downloadBitmap's result on the fetch thread, so view updates must be sent to the UI
     * thread.
     */
    private interface ImageCallback
    {
        void onImageReady(Bitmap image);
    }
}
