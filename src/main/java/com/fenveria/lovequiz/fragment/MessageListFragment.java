package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.adapter.MessageListAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.callback.ItemListener;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.model.NotificationCounts;
import com.fenveria.lovequiz.Helper.AppState;
import com.fenveria.lovequiz.Helper.BaseFragment2;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.Helper.EndlessScrollListener;

import java.util.ArrayList;

/**
 * A fragment listing the user's message threads
 */
public class MessageListFragment extends BaseFragment2 implements
        MessageListAdapter.SelectionListener, View.OnClickListener,
        AppState.BadgeListener, DialogInterface.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, MessageService.ConnectionStatusListener, LoveQuiz.LoveQuizListener {

    // Request code used when opening a message thread
    private static final int REQUEST_MESSAGE = 391;

    // Dialogs
    private AlertDialog deleteDialog;

    // Server
    private ApiClient api = ApiClient.getInstance();

    // View references
    private RecyclerView recycler;
    private MessageListAdapter threadAdapter;
    private EmptyView emptyState;
    private TextView connectionError;

    // Listeners
    private ItemListener threadListener;
    private EndlessScrollListener endlessScroll;

    // Swipe layout
    private SwipeRefreshLayout refreshLayout;

    // Misc
    private boolean loading = false;
    /**
     * Holds the selectedCount last passed to onSelectionUpdated and is zeroed whenever this fragment
     * clears the selection. canSwipe, hasSelection and onTabChanged all read it.
     */
    private int selectedCount;
    /**
     * The selection most recently handed to markThreadsRead, markThreadsUnread or
     * showDeleteDialog. The delete dialog's click handler deletes exactly these threads.
     */
    private ArrayList<MessageItem> threads;
    private LoveQuiz app = LoveQuiz.getInstance();
    private AppState socketHelper = AppState.getInstance();

    private Context context;
    private Activity activity;


    /**
     * Creates a new instance of the messages list fragment
     * @return Returns an instance of MessageListFragment
     */
    public static MessageListFragment newInstance() {
        return new MessageListFragment();
    }


    /**
     * Resets all items in the list to their default state, removing
     * selection indicators and resetting selection styles
     */
    public void resetSelection() {
        // May be called before onCreate has created the adapter; in that case nothing is reset.
        if (threadAdapter != null) {
            threadAdapter.clearSelection();
            selectedCount = 0;
        }
    }


    /**
     * Called when the host activity has been created
     * @param savedInstance The saved state of this fragment
     */
    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Pages start at 1. onResume also requests page 1, and the loading flag drops whichever
        // call arrives while the other is still in flight.
        loadThreads(false, 1);

        // Set message service listener
        app.setMessageListener(this);
        // The listener is set before binding so the service-connected callback has a target.
        app.bindMessageService();
    }


    @Override
    public void onClick(View v) {
        // Only the empty-state button is handled; it opens the match list.
        if (v.getId() == EmptyView.getButtonId()) {
            Intent intent = new Intent(context, MatchListActivity.class);
            activity.startActivity(intent);
        }
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param context The context this fragment is currently linked to
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be an Activity. It is used to start activities and to post to the UI
        // thread.
        activity = (Activity)context;
    }


    /**
     * Called when the fragment is initially created
     * @param savedInstance The fragment's saved state
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        threadAdapter = new MessageListAdapter(context);
        threadAdapter.setListener(this);
        // Badge updates can trigger reloads from now on, but reloads need endlessScroll and
        // emptyState, which are only set in onCreateView.
        socketHelper.addBadgeListener(this);
        // Built once here with the context from onAttach and reused for every delete confirmation.
        createDeleteDialog();
    }


    /**
     * Inflates the fragment's view
     * @param container The view group holding the fragment
     * @param savedInstance The instance state
     * @return Returns the inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstance) {
        View fragmentView = inflater.inflate(R.layout.fragment_message_view, container, false);
        recycler = (RecyclerView)fragmentView.findViewById(R.id.message_view_recycler);
        // Keeps up to 10 off-screen rows bound so short scrolls do not rebind them.
        recycler.setItemViewCacheSize(10);
        refreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.message_view_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        // Create a Linear Layout Manager
        final EnhancedLinearLayoutManager manager = new EnhancedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);

        // Later pages append to the list. While a load is in flight, the loading flag drops these
        // requests and they are not retried here.
        endlessScroll = new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page) {
                loadThreads(false, page);
            }
        };
        // Works together with the request durations passed to onScrollSpeed after each load.
        endlessScroll.setScalingEnabled(true);
        recycler.addOnScrollListener(endlessScroll);

        // Setup connection error text view
        connectionError = (TextView)fragmentView.findViewById(R.id.message_view_connection_error);

        // Assign recycler view layout manager
        recycler.setLayoutManager(manager);
        // With no item animator, replacing and appending threads change the list without
        // animation.
        recycler.setItemAnimator(null);
        recycler.setAdapter(threadAdapter);

        // Create an empty state helper
        emptyState = new EmptyView(context, fragmentView);
        emptyState.setImageResource(R.drawable.ic_message_view_no_messages);
        emptyState.setTitleResource(R.string.message_view_no_items_heading);
        emptyState.setDescriptionResource(R.string.message_view_no_items_description);
        emptyState.setButtonTextResource(R.string.message_view_no_items_button);
        emptyState.setButtonClickListener(this);
        return fragmentView;
    }


    /**
     * Called when the fragment has been destroyed
     */
    @Override
    public void onDestroy() {
        socketHelper.removeBadgeListener(this);
        super.onDestroy();
    }


    /**
     * Called when the fragment is detached from the context
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Called when this fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();

        // Reloads page 1, which replaces the list, and then restarts endless paging from the first
        // page.
        loadThreads(false, 1);
        endlessScroll.reset();
    }


    /**
     * Called when the user returns from an activity in this tab
     * @param requestCode The request code
     * @param resultCode The result code
     * @param data Result data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MESSAGE) {
            // Acts only on RESULT_OK with both extras present. A missing action reads as -1 and is
            // ignored.
            if (Activity.RESULT_OK == resultCode && data != null && data.hasExtra("thread_id") && data.hasExtra("action")) {
                int action = data.getIntExtra("action", -1);
                if (action > 0) {
                    String threadId = data.getStringExtra("thread_id");
                    // Action 1 deletes the thread: it is removed locally first, and the server
                    // request's result is not observed. Other positive actions do nothing.
                    if (action == 1) {
                        threadAdapter.removeMessageById(threadId);
                        ApiParams params = new ApiParams();
                        params.addParam("thread_ids", new String[]{threadId});
                        api.sendFireAndForget(ApiEndpoint.MESSAGE_DELETE_THREADS, params);
                    }
                }
            }
        }
    }


    /**
     * Marks the selected threads as read
     * @param selected The selected items
     */
    public void markThreadsRead(ArrayList<MessageItem> selected) {
        // Only threads that were unread are flipped and sent. If none were unread, the request
        // carries an empty array.
        threads = selected;
        ArrayList<String> threadIds = new ArrayList<>();

        // Collect the ids of the threads to mark
        for (int i = 0; i < threads.size(); i++) {
            MessageItem thread = threads.get(i);

            // Only unread threads need marking
            if (thread.isUnread()) {
                thread.setRead(true);
                threadIds.add(thread.getThreadId());
            }
        }

        // Mark all threads read
        threadAdapter.refreshAll();
        // Items are redrawn with their new read state before the selection is dropped.
        threadAdapter.clearSelection();
        ApiParams params = new ApiParams();
        params.addParam("thread_ids", threadIds.toArray(new String[threadIds.size()]));
        api.sendFireAndForget(ApiEndpoint.MESSAGE_MARK_THREADS_READ, params);
    }


    /**
     * Called when messages are marked as unread
     * @param selected The threads to mark as unread
     */
    public void markThreadsUnread(ArrayList<MessageItem> selected) {
        threads = selected;
        ArrayList<String> threadIds = new ArrayList<>();

        // Collect the ids of the threads to mark
        for (int i = 0; i < threads.size(); i++) {
            MessageItem thread = threads.get(i);
            // Mirrors markThreadsRead: only threads that are currently read are flipped and sent.
            if (!thread.isUnread()) {
                thread.setRead(false);
                threadIds.add(thread.getThreadId());
            }
        }

        // Mark all threads as unread
        threadAdapter.refreshAll();
        threadAdapter.clearSelection();
        ApiParams params = new ApiParams();
        params.addParam("thread_ids", threadIds.toArray(new String[threadIds.size()]));
        api.sendFireAndForget(ApiEndpoint.MESSAGE_MARK_THREADS_UNREAD, params);
    }


    /**
     * Shows the delete confirmation dialog for the selected threads
     * @param selected The selected threads
     */
    public void showDeleteDialog(ArrayList<MessageItem> selected) {
        // The selection is stored so the dialog's positive button knows which threads to delete.
        this.threads = selected;
        deleteDialog.show();
    }


    /**
     * Resets the fragment's transient state
     */
    @Override
    public void resetState() {
        threadAdapter.clearSelection();
        selectedCount = 0;
    }


    /**
     * Called when the tab selection changes
     * @param index The tab index
     */
    @Override
    public void onTabChanged(int index) {
        // Moving to any tab other than index 1 drops an active selection; index 1 keeps it.
        if (index != 1) {
            if (selectedCount > 0) {
                threadAdapter.clearSelection();
                selectedCount = 0;
            }
        }
    }


    /** Returns true while no threads are selected */
    @Override
    public boolean canSwipe() {
        // Swiping is blocked while the count from onSelectionUpdated is nonzero.
        return selectedCount == 0;
    }


    /**
     * Returns true if any threads are selected, false otherwise
     * @return Returns true if any threads are selected, false otherwise
     */
    public boolean hasSelection() {
        return selectedCount > 0;
    }


    // Notification count listener
    @Override
    public void onCountsChanged(NotificationCounts counts) {
        // Only a positive new-message count triggers a reload, and it starts again from page 1.
        if (counts.getMessagesNew() > 0) {
            endlessScroll.reset();
            loadThreads(false, 1);
        }

    }



    @Override
    public void onMenuItemSelected(MenuItem item) {
        item.getItemId();
    }

    @Override
    public void onItemClicked(View view, int position) {

        MessageItem message = threadAdapter.getMessage(position);
        Intent intent = new Intent(activity, MessageActivity.class);
        // putExtra compiles only because MessageItem is Parcelable or Serializable.
        intent.putExtra("data", message);
        // Started through the activity, so the result goes to the activity's onActivityResult and
        // reaches this fragment only if the activity passes it on.
        activity.startActivityForResult(intent, REQUEST_MESSAGE);
    }


    /**
     * Called when the fragment is created and linked to the context object
     * @param activity The activity this fragment is currently linked to
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        // Older platforms call this overload; it sets both fields like onAttach(Context).
        this.activity = activity;
    }


    @Override
    public void onSelectionToggled(View view) {

    }


    /**
     * Called when selections are present and the thread count changes
     * @param selected The items selected
     * @param selectedCount The number of selected threads
     */
    @Override
    public void onSelectionUpdated(ArrayList<MessageItem> selected, int selectedCount) {
        // The count is kept for canSwipe, hasSelection and onTabChanged.
        this.selectedCount = selectedCount;

        // Notify the listener of the selection change
        if (threadListener != null) {
            // The thread listener is optional; without one, selection changes are only stored.
            threadListener.onSelectionChanged(selected, this.selectedCount);
        }
    }


    @Override
    public void onServiceUnbound() {

    }


    // On swipe refresh listener
    @Override
    public void onRefresh() {
        endlessScroll.reset();
        loadThreads(true, 1);
    }


    // On service connection status listener
    @Override
    public void onConnectionStateChanged(MessageService.ConnectionState status) {
        // Both GIVE_UP and RETRYING show the error banner, and CONNECTED hides it. Any other state
        // leaves the banner unchanged.
        if (status == MessageService.ConnectionState.GIVE_UP || status == MessageService.ConnectionState.RETRYING) {
            // Status callbacks may arrive off the UI thread and after the activity is gone, so
            // they are checked first and then posted.
            if (activity != null && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionError.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        else if (status == MessageService.ConnectionState.CONNECTED) {
            if (activity != null && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectionError.setVisibility(View.GONE);
                    }
                });
            }
        }
    }


    // On message service connected
    @Override
    public void onServiceBound(MessageService messageService) {
        // Connects only if the service is not already connected. The status listener is registered
        // each time this callback runs.
        if (!messageService.isConnected()) {
            messageService.tryConnect();
        }

        // Add connection status listener
        messageService.addStatusListener(this);
    }


    /**
     * Sets a listener use to broad cast changes to selections in this view
     * @param listener The listener
     */
    public void setThreadListener(ItemListener listener) {
        threadListener = listener;
    }


    // Callbacks for delete confirmation dialog
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Handle if positive button clicked
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Relies on threads having been set by showDeleteDialog. Each thread is removed
            // locally before the ids are sent, and the server's result is not observed.
            ArrayList<String> threadIds = new ArrayList<>();

            // Create the parameters for deleting the messages
            for (int i = 0; i < threads.size(); i++) {
                MessageItem thread = threads.get(i);
                threadIds.add(thread.getThreadId());
                threadAdapter.removeMessage(thread);
            }
           threadAdapter.clearSelection();
           threadAdapter.refreshAll();
            ApiParams params = new ApiParams();
            params.addParam("thread_ids", threadIds.toArray(new String[threadIds.size()]));
            api.sendFireAndForget(ApiEndpoint.MESSAGE_DELETE_THREADS, params);

            // Deleting the last remaining thread shows the empty state without a reload.
            if (threadAdapter.getMessageCount() == 0) {
                emptyState.show();
            }
        }

        // Handle if negative button clicked
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            threadAdapter.clearSelection();
        }
    }


    /**
     * Creates the delete confirmation dialog and its callbacks
     */
    private void createDeleteDialog() {
        Resources res = context.getResources();

        // Not cancelable, so the dialog closes only through one of its two buttons, and onClick
        // always receives one of them.
        deleteDialog = new AlertDialog.Builder(context)
                .setTitle(res.getString(R.string.message_view_delete_dialog_title))
                .setMessage(res.getString(R.string.message_view_delete_dialog_description))
                .setPositiveButton(res.getString(R.string.common_dialog_button_delete), this)
                .setCancelable(false)
                .setNegativeButton(res.getString(R.string.common_dialog_button_cancel), this)
                .create();
    }


    /**
     * Attempts to load the users threads from the server
     * @param isRefresh Only true if the user is pull-to-refreshing
     * @param page The page to load
     */
    private void loadThreads(final boolean isRefresh, final int page) {
        // Allows one list request at a time. A call that arrives while loading is dropped,
        // together with its page and refresh indicator.
        if (loading) {
            return;
        }

        // Every callback path clears this flag. A path that did not would stop all later loads.
        loading = true;
        if (isRefresh) {
            refreshLayout.setRefreshing(true);
        }

        // Create params for getting threads
        ApiParams params = new ApiParams();
        params.addParam("preview_emoji", true);
        params.addParam("page", page);
        // 14 threads per page, so page 2 covers threads 15 to 28.
        params.addParam("per_page", 14);

        // Call the server to load our threads
        api.sendAsync(ApiEndpoint.MESSAGES_GET_LIST, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Passes the request duration to the endless scroll listener, which has scaling
                // enabled.
                endlessScroll.onScrollSpeed(response.getDuration());

                // Parse the threads
                JsonNode threadsJson = response.getBody().get("threads");
                ArrayList<MessageItem> threads = new ArrayList<>();

                // Create a message list from json
                for (int i = 0; i < threadsJson.size(); i++) {
                    threads.add(new MessageItem(threadsJson.get(i)));
                }

                // Update the adapter
                if (page == 1) {
                    // Page 1 replaces the list, so resume, refresh and badge reloads start over.
                    // Later pages append. The scroll listener starts over with it: a next page it
                    // asked for while this load was under way was dropped, not loaded.
                    threadAdapter.replaceMessages(threads);
                    endlessScroll.reset();
                } else {
                    threadAdapter.appendMessages(threads);
                }

                // Show the empty state when there are no threads
                emptyState.setVisible(threadAdapter.getItemCount() == 0);
                // Cleared before the refresh indicator is hidden, so a new load may start at once.
                loading = false;

                // If pull to refresh request, we need to hide the refresh indicator
                if (isRefresh) {
                    // The refresh indicator is a view and is changed on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }

            @Override
            public void onTimeout(Exception ex) {
                // Timeouts keep the current threads and only release the loading flag.
                loading = false;
                // If pull to refresh request, we need to hide the refresh indicator
                if (isRefresh) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }

            @Override
            public void onError(Exception ex) {
                loading = false;

                // If pull to refresh request, we need to hide the refresh indicator
                if (isRefresh) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
    }


    /** Returns the view name */
    @Override
    public String getViewName() {
        return "Messages";
    }
}
