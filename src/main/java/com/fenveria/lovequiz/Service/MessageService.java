/*
 * Keeps one WebSocket chat connection open for bound clients, logs in over it with a one-time
 * token fetched from the API, and carries frames both ways. The send, subscribe, read
 * acknowledgement and typing calls put items on a bounded queue. A single worker thread turns
 * those items into JSON frames, but only while the socket is flagged connected and logged in, and
 * queueLock is what wakes it. Incoming text and binary frames are parsed into WebSocketMessage
 * objects and handed to a snapshot of the message listeners. connect, authenticate and the socket
 * callbacks share the connected, connectInProgress, retryCount and connectionState fields.
 * Failures post a new connect ten seconds later until MAX_RETRIES is reached, and a heartbeat
 * pings each minute and drops the link after an hour with no recorded activity.
 */
package com.fenveria.lovequiz.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiConfig;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.api.TlsSpecs;
import com.fenveria.lovequiz.concurrent.NamedThreadFactory;
import com.fenveria.lovequiz.model.WebSocketMessage;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class MessageService extends Service implements NetworkMonitor.NetworkStateListener {

    /**
     * Receives each incoming frame that parses. It is called from inside the socket listener's
     * callbacks, and a listener's exception is logged and swallowed there.
     */
    public interface MessageListener {

        void onMessage(WebSocketMessage message);

    }

    public interface ConnectionStatusListener {
        void onConnectionStateChanged(ConnectionState state);
    }

    /**
     * connectionState holds one of these values. Listeners are told CONNECTED on open, RETRYING on
     * a socket failure while the network is up, DISCONNECTED on close or disconnect, and GIVE_UP
     * once retries run out. FAILED is only stored by authenticate and is never passed to
     * listeners.
     */
    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED,
        FAILED,
        RETRYING,
        GIVE_UP
    }

    /**
     * Chat text for one thread. The worker turns it into a frame of type sendMessage with text and
     * thread_id fields.
     */
    private class MessageQueueItem {

        private String mContent;
        private String mThreadId;

        private MessageQueueItem(String threadId, String content) {
            mThreadId = threadId;
            mContent = content;
        }

        public String getContent() {
            return mContent;
        }

        public String getThreadId() {
            return mThreadId;
        }

        @Override
        public String toString() {
            return "MessageQueueItem{" +
                    "mContent='" + mContent + '\n' +
                    ", mThreadId='" + mThreadId + '\n' +
                    '}';
        }
    }

    /**
     * A control frame whose fields are all optional; the worker writes only the fields that are
     * not null. So subscribe yields type and thread_id, typing also adds status, and a read
     * acknowledgement adds msg_id.
     */
    private class ActionQueueItem {

        private String mStatus;

        private String mThreadId;

        private String mType;

        private String mMessageId;

        public String getMessageId() {
            return mMessageId;
        }

        public String getStatus() {
            return mStatus;
        }

        public String getThreadId() {
            return mThreadId;
        }

        public String getType() {
            return mType;
        }

        public boolean hasMessageId() {
            return mMessageId != null;
        }

        public boolean hasStatus() {
            return mStatus != null;
        }

        public boolean hasThreadId() {
            return mThreadId != null;
        }

        public boolean hasType() {
            return mType != null;
        }

        @Override
        public String toString() {
            return "ActionQueueItem{" +
                    "\n  mStatus='" + mStatus +
                    "\n  mThreadId='" + mThreadId +
                    "\n  mType='" + mType +
                    "\n  mMessageId='" + mMessageId +
                    "\n}";
        }

        public void setMessageId(String messageId) {
            this.mMessageId = messageId;
        }

        public void setStatus(String status) {
            mStatus = status;
        }

        public void setThreadId(String threadId) {
            mThreadId = threadId;
        }

        public void setType(String type) {
            mType = type;
        }
    }

    /**
     * Runs on the scheduler every 60 seconds. The idle check comes first, so an idle connection is
     * closed rather than pinged.
     */
    private class HeartbeatTask implements Runnable {

        @Override
        public void run() {
            if (connected) {
                // minutesBetween truncates, so 59 minutes 59 seconds of idle time counts as 59 and
                // does not reach the 60 minute limit.
                long minutes = minutesBetween(lastActivityTime, System.currentTimeMillis());
                if (minutes >= MAX_IDLE_MINUTES) {
                    disconnect();
                    String.format("Automatic disconnect during inactivity for the last %d minutes", MAX_IDLE_MINUTES);
                }
            }
            // Checked again because disconnect above clears connected, which keeps a ping from
            // going out on a socket that is being closed.
            if (connected) {
                ObjectMapper mapper = new ObjectMapper();
                ObjectNode root = mapper.createObjectNode();
                root.put("type", "ping");
                // send returns false when OkHttp will not enqueue the frame. Storing that result
                // clears connected, which makes the worker hold back queued frames.
                connected = webSocket.send(root.toString());
            }
        }

    }

    /**
     * Single consumer of outgoingQueue. It sleeps on queueLock until there is something to send
     * and the socket is marked connected and logged in.
     */
    private class OutgoingQueueWorker implements Runnable {

        /**
         * Blocks in wait until the first frame can go out, then loops for the life of the service.
         * The socket itself is only touched from this thread for queued frames.
         */
        @Override
        public void run() {
            try {
                synchronized (queueLock) {
                    // A loop rather than a single wait, because every enqueue calls notify even
                    // while offline. The worker must go back to sleep until all conditions hold.
                    while (outgoingQueue.isEmpty() || !connected || !loggedIn) {
                        queueLock.wait();
                    }
                }
                Object item;
                // take blocks while the queue is empty and never returns null. The loop therefore
                // ends only when shutdownNow in onDestroy interrupts the thread, which lands in
                // the catch below.
                while ((item = outgoingQueue.take()) != null) {
                    synchronized (queueLock) {
                        // The item already taken is held here while offline. It is sent after the
                        // next login sets loggedIn and notifies queueLock, rather than being lost.
                        while (!connected || !loggedIn) {
                            queueLock.wait();
                        }
                    }

                    if (item instanceof MessageQueueItem) {
                        MessageQueueItem qItem = (MessageQueueItem) item;
                        ObjectMapper mapper = new ObjectMapper();
                        ObjectNode root = mapper.createObjectNode();
                        root.put("type", "sendMessage");
                        root.put("text", qItem.getContent());
                        root.put("thread_id", qItem.getThreadId());
                        // The boolean result of send is not checked, so a frame the socket refuses
                        // here is not put back on the queue.
                        webSocket.send(root.toString());
                    }

                    if (item instanceof ActionQueueItem) {
                        ActionQueueItem aItem = (ActionQueueItem) item;
                        ObjectMapper mapper = new ObjectMapper();
                        ObjectNode root = mapper.createObjectNode();
                        if (aItem.hasType()) {
                            root.put("type", aItem.getType());
                        }
                        if (aItem.hasStatus()) {
                            root.put("status", aItem.getStatus());
                        }
                        if (aItem.hasThreadId()) {
                            root.put("thread_id", aItem.getThreadId());
                        }
                        if (aItem.hasMessageId()) {
                            root.put("msg_id", aItem.getMessageId());
                        }
                        webSocket.send(root.toString());
                    }

                }
            } catch (InterruptedException ie) {
                // Restores the interrupt flag; run then returns and the worker thread ends.
                Thread.currentThread().interrupt();
            }
        }

    }

    private final static String TAG = "MessageService";

    /**
     * Default endpoint, used by webSocketUrl when no backend property is set.
     */
    private final static String WEBSOCKET_URL = "wss://socket.chat.example/nachrichten/";

    /**
     * In seconds; every reconnect is posted with DELAY_RECONNECT * 1000, which is 10000 ms.
     */
    private final static int DELAY_RECONNECT = 10;

    /**
     * connect stops opening sockets once retryCount reaches this value. For example, after the
     * 12th failure the posted connect sees 12 < 12 as false and reports GIVE_UP.
     */
    private final static int MAX_RETRIES = 12;

    /**
     * Sent as the Sec-WebSocket-Protocol header on every connect request.
     */
    private final static String PROTOCOL = "com.example.chat.v2";

    private final static int MAX_IDLE_MINUTES = 60;

    /**
     * Lets an in-process client cast the IBinder returned by onBind and call this service's
     * methods directly.
     */
    public class LocalBinder extends Binder {

        public MessageService getService() {
            return MessageService.this;
        }

    }

    /**
     * Set when connect opens a socket as a retry, and cleared by onOpen, disconnect or giving up.
     * While it is set, tryConnect and reconnect return at once so they do not start a competing
     * attempt.
     */
    private boolean reconnectPending = false;
    /**
     * Stops connect from opening a second socket while one attempt is still running. Each socket
     * callback and each authenticate outcome clears it.
     */
    private boolean connectInProgress = false;

    private final IBinder binder = new LocalBinder();

    private NetworkMonitor networkMonitor = NetworkMonitor.getInstance();

    /**
     * Capacity 15. put() blocks the calling thread while the queue is full, so the send message,
     * subscribe and read acknowledgement methods can block their caller; sendTyping drops the
     * frame instead.
     */
    private final BlockingQueue<Object> outgoingQueue = new ArrayBlockingQueue<>(15);

    private final NamedThreadFactory workerThreadFactory = new NamedThreadFactory("MessageServiceWorker");

    /**
     * Runs the single OutgoingQueueWorker. Both executors use the same thread factory but own
     * separate threads.
     */
    private final ExecutorService workerExecutor = Executors.newSingleThreadExecutor(workerThreadFactory);

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(workerThreadFactory);

    /**
     * Carries no data; it only pairs the worker's wait with the notify calls made after enqueuing
     * and after login.
     */
    private final Object queueLock = new Object();

    /**
     * Guarded by synchronizing on the list itself in add, remove and snapshot.
     */
    private ArrayList<MessageListener> messageListeners = new ArrayList<MessageListener>();

    private ArrayList<ConnectionStatusListener> statusListeners = new ArrayList<ConnectionStatusListener>();

    private ArrayList<String> subscribedThreads = new ArrayList<>();

    /**
     * Static, so it is shared by every instance of the service, and the constructor resets it to
     * 0.
     */
    private static int retryCount;

    /**
     * Created without a Looper argument, so it binds to the looper of the thread that constructs
     * the service. The delayed connect calls run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Set by the send, subscribe and typing calls and read by HeartbeatTask; incoming frames do
     * not update it.
     */
    private long lastActivityTime = System.currentTimeMillis();

    private ConnectionState connectionState = ConnectionState.DISCONNECTED;

    private Request request;
    /**
     * Replaced on each connect attempt; the previous socket is cancelled first.
     */
    private WebSocket webSocket;

    /**
     * Shared by every socket this service opens, so onFailure compares its socket argument to the
     * current field.
     */
    private WebSocketListener socketListener = new WebSocketListener() {

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            boolean wasConnected = connected;
            connected = false;
            // disconnect has already reported DISCONNECTED and set the state, so this check keeps
            // listeners from hearing it twice when that close completes.
            if (connectionState != ConnectionState.DISCONNECTED) {
                for (int i = 0; i < statusListeners.size(); i++) {
                    ConnectionStatusListener statusListener = statusListeners.get(i);
                    if (statusListener != null) {
                        statusListener.onConnectionStateChanged(ConnectionState.DISCONNECTED);
                    }
                }
            }
            connectionState = ConnectionState.DISCONNECTED;
            connectInProgress = false;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Clears connected as soon as closing starts, so the worker and heartbeat stop sending
            // before onClosed arrives.
            super.onClosing(webSocket, code, reason);
            boolean wasConnected = connected;
            connected = false;
            connectInProgress = false;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            // An older socket cancelled by connect can still fail later. Ignoring it keeps that
            // stale failure from counting a retry or posting another connect.
            if (webSocket != MessageService.this.webSocket) {
                return;
            }
            Log.e(TAG, "Connection failed");
            connected = false;
            // When offline no retry is posted. The network monitor's CONNECTED event reaches
            // connect through onConnectionStateChanged instead.
            if(NetworkMonitor.isConnected()){
                connectionState = ConnectionState.RETRYING;
                retryCount++;
                // Inform our listeners about this
                for (int i = 0; i < statusListeners.size(); i++) {
                    ConnectionStatusListener statusListener = statusListeners.get(i);
                    if (statusListener != null) {
                        statusListener.onConnectionStateChanged(ConnectionState.RETRYING);
                    }
                }

                // Wait for 10 seconds until we try to reconnect

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                }, DELAY_RECONNECT * 1000);

            }
            connectInProgress = false;
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            try {

                // Any parse or listener exception is caught below and logged, so one bad frame
                // does not stop later frames from being handled.
                JsonParser parser = new JsonFactory().createParser(text);
                parser.setCodec(new ObjectMapper());
                JsonNode node = parser.readValueAsTree();
                WebSocketMessage message = WebSocketMessage.fromJson(node);

                // Iterates over a copy, so a listener may add or remove listeners during dispatch
                // without disturbing this loop.
                for (MessageListener listener : snapshotMessageListeners()) {
                    if (listener != null) {
                        listener.onMessage(message);
                    }
                }
                // A text frame that parses proves the link works, so the retry count is cleared.
                // Binary frames do not do this.
                if (retryCount > 0) {
                    retryCount = 0;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Cleared before authenticating so the worker holds queued frames until this socket's
            // login completes.
            loggedIn = false;
            // Runs asynchronously. Its callback sends the login frame, sets loggedIn and wakes the
            // worker, so listeners hear CONNECTED before login finishes.
            authenticate();
            // connected, reconnectPending and retryCount change only on a real transition into
            // CONNECTED.
            if (connectionState != ConnectionState.CONNECTED) {
                for (int i = 0; i < statusListeners.size(); i++) {
                    ConnectionStatusListener statusListener = statusListeners.get(i);
                    if (statusListener != null) {
                        statusListener.onConnectionStateChanged(ConnectionState.CONNECTED);
                    }
                }
                connected = true;
                reconnectPending = false;
                retryCount = 0;
            }
            connectionState = ConnectionState.CONNECTED;
            connectInProgress = false;
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
            try {

                // Binary frames are parsed from their bytes exactly as text frames are parsed from
                // the string.
                JsonParser parser = new JsonFactory().createParser(
                        new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())));
                parser.setCodec(new ObjectMapper());
                JsonNode node = parser.readValueAsTree();
                WebSocketMessage message = WebSocketMessage.fromJson(node);

                for (MessageListener listener : snapshotMessageListeners()) {
                    if (listener != null) {
                        listener.onMessage(message);
                    }

                }

            } catch (Exception e) {

                Log.e(TAG, e.getMessage(), e);

            }
        }
    };

    /**
     * Rebuilt with the TLS connection specs on every connect attempt.
     */
    private OkHttpClient httpClient = null;
    /**
     * Volatile because the worker, the heartbeat, OkHttp callbacks and handler tasks all read
     * these flags on different threads.
     */
    private volatile boolean connected = false;
    private volatile boolean loggedIn = false;
    /**
     * Once set, connect returns immediately, so a callback racing with onDestroy cannot open a new
     * socket.
     */
    private volatile boolean destroyed = false;

    /**
     * Work starts in the constructor, before onCreate: the first connect attempt, network
     * monitoring and the worker. The heartbeat first runs 60 seconds later and then every 60
     * seconds.
     */
    public MessageService() {
        super();

        retryCount = 0;

        connect();

        networkMonitor.addListener(this);

        workerExecutor.submit(new OutgoingQueueWorker());

        // Send heartbeat once per minute
        scheduler.scheduleAtFixedRate(new HeartbeatTask(), 60, 60, TimeUnit.SECONDS);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // destroyed is set first so no later connect opens a socket. Removing handler callbacks
        // drops reconnects that are already posted, and shutdownNow interrupts the worker out of
        // wait or take.
        destroyed = true;
        networkMonitor.removeListener(this);
        handler.removeCallbacksAndMessages(null);
        scheduler.shutdownNow();
        workerExecutor.shutdownNow();
        WebSocket socket = webSocket;
        if (socket != null) {
            // Code 1000 is the WebSocket normal closure status.
            socket.close(1000, "Graceful shutdown");
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Opens a new socket only when the device is online, no attempt is running, the service is not
     * connected and retries remain. Otherwise it returns, or reports GIVE_UP when retryCount has
     * reached MAX_RETRIES.
     */
    private void connect() {
        if (destroyed) {
            return;
        }
        if (NetworkMonitor.isConnected()) {
            if (connectInProgress) {
                return;
            }
            connectInProgress = true;
            if (!connected) {
                if (retryCount < MAX_RETRIES) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectionSpecs(TlsSpecs.getConnectionSpecs());
                    httpClient = builder.build();
                    request = new Request.Builder()
                            .url(webSocketUrl())
                            .header("Sec-WebSocket-Protocol", PROTOCOL)
                            .build();
                    // Cancelling the old socket keeps a single live connection; its later failure
                    // is ignored by onFailure.
                    if (webSocket != null) {
                        webSocket.cancel();
                    }
                    webSocket = httpClient.newWebSocket(request, socketListener);

                    // A positive count means this attempt is a retry. reconnectPending is set so
                    // tryConnect and reconnect do not start another attempt on top of it.
                    if(retryCount > 0) {
                        String.format("Attempt %d: Retrying to connect", retryCount);
                        connectionState = ConnectionState.RETRYING;
                        for (int i = 0; i < statusListeners.size(); i++) {
                            ConnectionStatusListener statusListener = statusListeners.get(i);
                            if (statusListener != null) {
                                statusListener.onConnectionStateChanged(ConnectionState.DISCONNECTED);
                            }
                        }
                        reconnectPending = true;
                    }

                    if (!reconnectPending && retryCount == 0) {
                        reconnectPending = false;
                    }
                } else {
                    for (int i = 0; i < statusListeners.size(); i++) {
                        ConnectionStatusListener statusListener = statusListeners.get(i);
                        if (statusListener != null) {
                            statusListener.onConnectionStateChanged(ConnectionState.GIVE_UP);
                        }
                    }
                    connectionState = ConnectionState.GIVE_UP;
                    reconnectPending = false;
                    retryCount = 0;
                    Log.e(TAG, String.format("Giving up after %d connection tries", MAX_RETRIES));
                }
            }
        } else {
            Log.e(TAG, "Device is offline - waiting to come online...");
            // Nothing more to do here
            // Future connect calls will be triggered
            // by the network monitor as soon as we get
            // back online.
        }
    }

    /**
     * Exchanges the stored auth token for a one-time token through the API and sends it as a login
     * frame on the open socket. On an API error, a missing token field or no stored auth token, it
     * marks FAILED, counts a retry and posts connect after 10 seconds. That connect then opens a
     * fresh socket and cancels this one.
     */
    private void authenticate() {
        ApiClient client = ApiClient.getInstance();
        AuthHelper authHelper = AuthHelper.getInstance();
        if (authHelper.getAuthToken() != null) {
            ApiParams params = new ApiParams();
            params.addParam("auth_token", authHelper.getAuthToken());
            client.sendAsync(ApiEndpoint.GET_ONE_TIME_TOKEN, params, new ApiClient.ApiCallback() {

                @Override
                public void onError(Exception e) {
                    connectionState = ConnectionState.FAILED;
                    connected = false;

                    retryCount++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connect();
                        }
                    }, DELAY_RECONNECT * 1000);

                    Log.e(TAG, String.format("Authorization failed (%s)", e.getMessage()));
                    connectInProgress = false;
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    if (response.isSuccess()) {
                        JsonNode node = response.getBody();
                        if (node.has("token")) {
                            // Create JSON object
                            ObjectMapper mapper = new ObjectMapper();
                            ObjectNode root = mapper.createObjectNode();

                            root.put("type", "login");
                            root.put("token", node.get("token").asText());
                            // Sent directly instead of through the queue, because the worker waits
                            // for loggedIn and that flag is only set after this frame.
                            webSocket.send(root.toString());
                            connected = true;
                            loggedIn = true;
                            synchronized (queueLock) {
                                // Wakes the worker, which may be waiting with frames queued while
                                // loggedIn was false.
                                queueLock.notify();
                            }
                        } else {
                            connectionState = ConnectionState.FAILED;
                            connected = false;
                            retryCount++;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    connect();
                                }
                            }, DELAY_RECONNECT * 1000);

                            Log.e(TAG, "Authorization failed - Got no token from api");
                        }
                    }
                    connectInProgress = false;
                }

                @Override
                public void onTimeout(Exception e) {
                    connectInProgress = false;
                }
            });
        } else {
            // Without a stored auth token the API is not called; the retry is scheduled straight
            // away.
            connectionState = ConnectionState.FAILED;
            connected = false;
            retryCount++;
            // Retry after 10s
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connect();
                }
            }, DELAY_RECONNECT * 1000);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The chat host, or the server set by ApiConfig's setting when one is given (ws:// for http://).
     */
    private static String webSocketUrl() {
        return System.getProperty(ApiConfig.BACKEND_PROPERTY) != null
                ? ApiConfig.getBackend().replaceFirst("^http", "ws") + "/nachrichten/" : WEBSOCKET_URL;
    }

    /**
     * Does nothing unless connected. It resets the retry budget and tells listeners DISCONNECTED
     * once, and onClosed later skips its own notice because the state is already DISCONNECTED.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        // Works on a local copy so the socket closed here stays the same even if connect replaces
        // the field meanwhile.
        WebSocket socket = webSocket;
        if (socket != null) {

            socket.close(1000, "Graceful shutdown");

        }
        connected = false;
        reconnectPending = false;
        connectInProgress = false;
        retryCount = 0;
        if (connectionState != ConnectionState.DISCONNECTED) {
            for (int i = 0; i < statusListeners.size(); i++) {
                ConnectionStatusListener statusListener = statusListeners.get(i);
                if (statusListener != null) {
                    statusListener.onConnectionStateChanged(ConnectionState.DISCONNECTED);
                }
            }
        }
        connectionState = ConnectionState.DISCONNECTED;
    }

    /**
     * Starts over with a full retry budget unless a retry is already pending.
     */
    public void reconnect() {
        if (reconnectPending) {
            return;
        }
        retryCount = 0;
        connect();
    }

    /**
     * Called when the network connection state changes
     *
     * @param networkState State of the network link
     */
    @Override
    public void onConnectionStateChanged(NetworkMonitor.ConnectionState networkState) {
        // Reconnects when the network returns while not connected, and closes the socket when the
        // network drops while connected. Because disconnect resets retryCount, each outage starts
        // with a fresh budget.
        if ((networkState == NetworkMonitor.ConnectionState.CONNECTED)
                && !connected
                ) {
            connect();
        }
        if ((networkState == NetworkMonitor.ConnectionState.DISCONNECTED) && connected) {
            disconnect();
        }
    }

    /**
     * Like reconnect but keeps retryCount, so this attempt counts toward MAX_RETRIES.
     */
    public void tryConnect() {
        if (reconnectPending) {
            return;
        }
        connect();
    }

    public void unsubscribe(String threadId) {
        // put blocks the caller while the queue holds 15 items. The frame is queued even while
        // offline and goes out after the next login.
        try {
            ActionQueueItem item = new ActionQueueItem();
            item.setType("unsubscribe");
            item.setThreadId(threadId);
            outgoingQueue.put(item);
            synchronized (queueLock) {
                queueLock.notify();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        String.format("Unsubscribe from %s", threadId);
        // ArrayList.remove takes out only the first match. subscribe adds without a duplicate
        // check, so subscribing twice and unsubscribing once leaves isSubscribed true.
        subscribedThreads.remove(threadId);
        lastActivityTime = System.currentTimeMillis();
    }

    public void sendTyping(String threadId, boolean isTyping) {
        // Typing frames are dropped while offline, unlike the other sends, and they record no
        // activity then.
        if (!connected || !loggedIn) {
            return;
        }
        if (isTyping) {
            try {
                ActionQueueItem item = new ActionQueueItem();
                item.setType("typing");
                item.setStatus("started");
                item.setThreadId(threadId);
                // A timeout of 0 makes offer return at once instead of blocking when the queue is
                // full.
                if (!outgoingQueue.offer(item, 0, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Outgoing queue full - typing frame dropped");
                }
                synchronized (queueLock) {
                    queueLock.notify();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            try {
                ActionQueueItem item = new ActionQueueItem();
                item.setType("typing");
                item.setStatus("ended");
                item.setThreadId(threadId);
                if (!outgoingQueue.offer(item, 0, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Outgoing queue full - typing frame dropped");
                }
                synchronized (queueLock) {
                    queueLock.notify();
                }
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        lastActivityTime = System.currentTimeMillis();
    }

    public void removeMessageListener(MessageListener listener) {
        synchronized (messageListeners) {
            if (messageListeners.contains(listener)) {
                messageListeners.remove(listener);
            }
        }
    }

    public void sendReadAcknowledgement(WebSocketMessage message) {

        // The msg_id comes from the nested message and the thread_id from the outer message.
        WebSocketMessage.Message msg = message.getMessage();
        ActionQueueItem item = new ActionQueueItem();
        item.setType("readAcknowledgement");
        item.setMessageId(msg.getMsgId());
        item.setThreadId(message.getThreadId());
        try {
            outgoingQueue.put(item);
            synchronized (queueLock) {
                queueLock.notify();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        String.format("Read acknowledgement for %s", message.getThreadId());

        lastActivityTime = System.currentTimeMillis();
    }

    public void sendMessage(String threadId, String text) {
        try {
            // Blocks while the queue is full. An interrupt leaves the text unsent, but activity
            // time is still updated below.
            outgoingQueue.put(new MessageQueueItem(threadId, text));
            synchronized (queueLock) {
                queueLock.notify();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        lastActivityTime = System.currentTimeMillis();
    }


    public boolean isSubscribed(String threadId) {
        // Reflects only local subscribe and unsubscribe calls, not any confirmation from the
        // server.
        return subscribedThreads.contains(threadId);
    }

    public void subscribe(String threadId) {
        try {
            ActionQueueItem item = new ActionQueueItem();
            item.setType("subscribe");
            item.setThreadId(threadId);
            outgoingQueue.put(item);
            synchronized (queueLock) {
                queueLock.notify();
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        String.format("Subscribe to %s", threadId);

        subscribedThreads.add(threadId);
        lastActivityTime = System.currentTimeMillis();
    }

    public void addMessageListener(MessageListener listener) {
        synchronized (messageListeners) {
            if (!messageListeners.contains(listener)) {
                messageListeners.add(listener);
            }
        }
    }

    public void addStatusListener(ConnectionStatusListener statusListener) {
        // Unlike messageListeners, this list is not synchronized; the socket callbacks iterate it
        // by index.
        if (!statusListeners.contains(statusListener)) {
            statusListeners.add(statusListener);
        }
    }

    private long minutesBetween(long startTime, long endTime) {
        // Integer division truncates, so 119999 ms gives 1 minute. A clock that goes backwards
        // gives a negative value, which never reaches the idle limit.
        return ((endTime - startTime) / (1000 * 60));
    }

    private MessageListener[] snapshotMessageListeners() {
        synchronized (messageListeners) {
            // The copy is made under the same lock as add and remove, so dispatch iterates over a
            // consistent array.
            return messageListeners.toArray(new MessageListener[0]);
        }
    }
}
