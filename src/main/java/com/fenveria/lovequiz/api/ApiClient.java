/*
 * Sends signed JSON requests to one configured API base URL, and performs raw GET fetches and file
 * uploads, through one shared singleton that owns three OkHttp clients. Every API send sets the
 * auth token and device metadata on an ApiParams, then signs it, then serializes it, then posts
 * it. Asynchronous results go to handleResponse, which passes them to the ApiCallback. On an
 * auth-token error it parks the request in the static requestQueue while a single autoLogin runs,
 * then resends the parked requests through drainQueue. On a missing response it schedules delayed
 * RetryTasks on the Handler, counting attempts per endpoint in the shared retryCounts map. Raw
 * fetches hand the open OkHttp Response to a ResponseHandler, and uploads report write progress
 * through an UploadListener.
 */
package com.fenveria.lovequiz.api;

import android.os.Handler;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.DeviceMetaData;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.util.MathUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import org.json.JSONObject;

/**
 * API client for the backend services.
 * <p/>
 * Performs low-level HTTP requests to the API server.
 */
public class ApiClient {
    private final String TAG = ApiClient.class.getSimpleName();
    /**
     * Sent as the User-Agent header on every request built here except the HEAD ping.
     */
    private static final String userAgent = String.format("EXAMPLE-ANDROID-APP-%s", "1.7.2");
    /**
     * Assigned only by the constructor, so static users see null until getInstance() has run once;
     * it supplies the single base URL that all API posts, pings and uploads target.
     */
    private static ApiConfig serverConfig;
    /**
     * The token is read from tokenStore at every send rather than cached, so requests built after
     * a login carry the new token.
     */
    private static DeviceMetaData deviceInfo = DeviceMetaData.getInstance();
    private static AuthHelper tokenStore = AuthHelper.getInstance();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that first calls
     * getInstance(); delayed RetryTasks run there and only enqueue a call.
     */
    private Handler handler = new Handler();
    /**
     * True from the first auth failure until autoLogin reports back; read and written only while
     * holding this instance's monitor.
     */
    private boolean reauthInProgress = false;
    /**
     * Holds at most 20 parked requests; put() blocks the OkHttp callback thread when it is full,
     * and the queue is cleared when autoLogin fails.
     */
    private static ArrayBlockingQueue<QueuedRequest> requestQueue = new ArrayBlockingQueue<>(20);
    /**
     * Retry attempts keyed by endpoint, not by request, so concurrent requests to one endpoint
     * share a count; entries are removed by any response to a retried call or by
     * clearRetryCount().
     */
    static ConcurrentHashMap<ApiEndpoint, Integer> retryCounts = new ConcurrentHashMap<ApiEndpoint, Integer>();

    static {
        new HashMap<String, Integer>();
        new ArrayList<ApiParams>();
    }

    /**
     * Builds two dispatcher and connection pool pairs: the main client gets 40 concurrent
     * requests, while retryClient and uploadClient share one dispatcher of 80 and one pool, so
     * fetches and uploads compete for the same slots. Each pool keeps up to 40 idle connections
     * for 600 s.
     */
    protected ApiClient() {

        serverConfig = ApiConfig.create();

        connectionPool = new ConnectionPool(40, 600, TimeUnit.SECONDS);
        retryPool = new ConnectionPool(40, 600, TimeUnit.SECONDS);

        dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(40);
        retryDispatcher = new Dispatcher();
        retryDispatcher.setMaxRequests(80);

        // Short-timeout client (4 s connect, 12 s read) used by the API sends, ping, drainQueue
        // and RetryTask; it keeps OkHttp's default for connection-failure retries.
        client = new OkHttpClient.Builder()
                .connectTimeout(4000, TimeUnit.MILLISECONDS)
                .readTimeout(12000, TimeUnit.MILLISECONDS)
                .writeTimeout(6000, TimeUnit.MILLISECONDS)
                .connectionSpecs(TlsSpecs.getConnectionSpecs())
                .dispatcher(dispatcher)
                .connectionPool(connectionPool)
                .build();

        // Used only by fetch and getWithHandler; it allows a 15 s connect.
        retryClient = new OkHttpClient.Builder()
                .connectTimeout(15000, TimeUnit.MILLISECONDS)
                .readTimeout(8000, TimeUnit.MILLISECONDS)
                .writeTimeout(2000, TimeUnit.MILLISECONDS)
                .connectionSpecs(TlsSpecs.getConnectionSpecs())
                .dispatcher(retryDispatcher)
                .connectionPool(retryPool)
                .retryOnConnectionFailure(true)
                .build();

        // Allows 60 s per phase, because an upload body can be large and is written in one
        // request.
        uploadClient = new OkHttpClient.Builder()
                .connectTimeout(60000, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .connectionSpecs(TlsSpecs.getConnectionSpecs())
                .dispatcher(retryDispatcher)
                .connectionPool(retryPool)
                .retryOnConnectionFailure(true)
                .build();
    }

    private static ApiClient instance;

    /**
     * Synchronized so that concurrent first calls create exactly one instance and one set of
     * clients.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }

        return instance;
    }

    /**
     * Send synchronous request to API endpoint with custom parameters
     */
    public ApiResponse sendSync(ApiEndpoint apiEndpoint, ApiParams params) {
        ApiResponse finalResponse = null;
        String requestId = UUID.randomUUID().toString();

        // Token and metadata are set and the caller's params merged before signRequest(), and
        // serialization comes after signing; every send path here keeps this order.
        ApiParams request = new ApiParams(serverConfig, apiEndpoint.getEndpoint());
        request.setAuthToken(tokenStore.getAuthToken());
        request.setRequestMetaData(deviceInfo.toJson());
        request.putAll(params);
        request.signRequest();

        String postableString = serialize(request.getJsonObject());

        // serialize() returns null only when JSONObject.toString() throws.
        if (postableString == null) {
            Log.e(TAG, "Request body is empty");
            return null;
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), postableString.getBytes());
        Request r = new Request.Builder()
                .url(serverConfig.getBaseUrl())
                .header("User-Agent", userAgent)
                .post(body)
                .build();

        Response response;

        try {
            // Blocks the calling thread until headers arrive or a timeout fires; the response is
            // handed to ApiResponse unclosed, with a null Call.
            response = FirebasePerfOkHttpClient.execute(client.newCall(r));
            finalResponse = new ApiResponse(null, response, requestId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return finalResponse;
    }

    /**
     * Removing the count makes the next timeout on this endpoint retry again from a zero delay.
     */
    public void clearRetryCount(ApiEndpoint endpoint) {
        if (retryCounts != null) {
            retryCounts.remove(endpoint);
        }
    }

    /**
     * Pings the API server with a HEAD request
     */
    public void ping(final HeadCallback callback) {
        // No User-Agent header is set here; any HTTP status counts as success, and only a
        // transport failure reaches onFailure.
        Request request = new Request.Builder()
                .url(serverConfig.getBaseUrl())
                .head()
                .build();

        FirebasePerfOkHttpClient.enqueue(client.newCall(request), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure();
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closed before notifying, to return the connection to the pool, since the body is
                // never read.
                response.close();
                callback.onSuccess();
            }
        });
    }

    /**
     * Send asynchronous request to API endpoint with custom parameters
     */
    public ApiCall sendAsync(ApiEndpoint apiEndpoint, ApiParams params, final ApiCallback callback) {
        final String requestId = UUID.randomUUID().toString();

        final ApiParams request = new ApiParams(serverConfig, apiEndpoint.getEndpoint());
        request.setAuthToken(tokenStore.getAuthToken());
        request.setRequestMetaData(deviceInfo.toJson());
        request.putAll(params);
        request.signRequest();

        String postableString = serialize(request.getJsonObject());

        if (postableString == null) {
            Log.e(TAG, "Request body is empty");
            // An empty ApiCall is returned instead of null, and the callback is never invoked in
            // this case.
            return ApiCall.create();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), postableString.getBytes());
        final Request r = new Request.Builder()
                .url(serverConfig.getBaseUrl())
                .header("User-Agent", userAgent)
                .post(body)
                .build();

        final Call call = client.newCall(r);
        // Kept so that handleResponse and retry can check cancellation and report to its listener.
        final ApiCall apiCall = new ApiCall(call, r, params);

        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A null response is how handleResponse recognises a transport failure; it then
                // reports onTimeout and may retry.
                handleResponse(apiCall, request, call, callback, r, null, requestId);
            }

            @Override
            public void onResponse(Call call, Response response) {
                handleResponse(apiCall, request, call, callback, r, response, requestId);
            }
        });

        return apiCall;
    }

    /**
     * Asynchronous GET request to a remote resource with full control over request and response
     *
     * @param url             The remote resource URL
     * @param responseHandler The handler where request and response are handled in both success and error cases.
     */
    public void getWithHandler(String url, final ResponseHandler responseHandler) {
        try {
            String requestId = UUID.randomUUID().toString();

            Request r = new Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .header("X-AUTH-TOKEN", tokenStore.getAuthToken())
                    .get()
                    .build();

            FirebasePerfOkHttpClient.enqueue(retryClient.newCall(r), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    responseHandler.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    deliver(responseHandler, response);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Failures while building the request, such as a malformed URL, reach the handler
            // through onError, just like network failures.
            responseHandler.onError(e);
        }
    }

    /**
     * Resends every parked request after a successful autoLogin; the queued ApiParams already hold
     * the caller's fields, so only the token and metadata are refreshed before signing again.
     */
    private void drainQueue() {
        try {
            while (!requestQueue.isEmpty()) {
                // take() follows an isEmpty() check, so in the single-drain case it never waits on
                // an empty queue.
                QueuedRequest queuedRequest = requestQueue.take();
                final String requestId = UUID.randomUUID().toString();

                final ApiParams request = queuedRequest.getRequest();
                request.setAuthToken(tokenStore.getAuthToken());
                request.setRequestMetaData(deviceInfo.toJson());
                request.signRequest();

                String postableString = serialize(request.getJsonObject());

                if (postableString == null) {
                    Log.e(TAG, "Request body is empty");
                    // Returns from the whole drain, so the requests still queued stay parked until
                    // the next successful login.
                    return;
                }

                RequestBody body = RequestBody.create(MediaType.parse("application/json"), postableString.getBytes());

                final Request r = new Request.Builder()
                        .url(serverConfig.getBaseUrl())
                        .header("User-Agent", userAgent)
                        .post(body)
                        .build();

                FirebasePerfOkHttpClient.enqueue(client.newCall(r), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // A failed resend is only logged; the parked callback receives nothing.
                        Log.e(TAG, e.getMessage(), e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        // apiCall is null here; handleResponse reads apiCall only for a null
                        // response, which this path never passes.
                        handleResponse(null, request, call, queuedRequest.getCallback(), r, response, requestId);
                    }
                });
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sends a request to API endpoint with custom parameters, ignoring all response/errors
     */
    public ApiCall sendFireAndForget(ApiEndpoint apiEndpoint, ApiParams params) {
        String requestId = UUID.randomUUID().toString();

        final ApiParams request = new ApiParams(serverConfig, apiEndpoint.getEndpoint());
        request.setAuthToken(tokenStore.getAuthToken());
        request.setRequestMetaData(deviceInfo.toJson());
        request.putAll(params);
        request.signRequest();

        String postableString = serialize(request.getJsonObject());

        if (postableString == null) {
            Log.e(TAG, "Request body is empty");
            return ApiCall.create();
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), postableString.getBytes());
        final Request r = new Request.Builder()
                .url(serverConfig.getBaseUrl())
                .header("User-Agent", userAgent)
                .post(body)
                .build();

        final Call call = client.newCall(r);
        ApiCall apiCall = new ApiCall(call, r, params);

        // Both outcomes are discarded and nothing is retried; the response is closed only so that
        // its connection can be reused.
        FirebasePerfOkHttpClient.enqueue(call, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // ignored
            }

            @Override
            public void onResponse(Call call, Response response) {
                // ignored
                response.close();
            }
        });

        return apiCall;
    }

    /**
     * Fetches a resource from remote destination
     *
     * @param url            Resource URL
     * @param responseHandle The callback, where response or error should be handled
     */
    public void fetch(String url, final ResponseHandler responseHandle) {
        // A null URL returns without calling either handler method.
        if (url == null) {
            return;
        }

        try {
            String requestId = UUID.randomUUID().toString();

            // No auth token header is added, so this suits resources outside the API.
            Request r = new Request.Builder()
                    .url(url)
                    .header("User-Agent", userAgent)
                    .get()
                    .build();

            FirebasePerfOkHttpClient.enqueue(retryClient.newCall(r), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    responseHandle.onError(e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    deliver(responseHandle, response);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            responseHandle.onError(e);
        }
    }

    /**
     * Uploads a file together with the signed request parameters
     *
     * @param file     The binary to upload
     * @param listener A listener which gets notified on upload progress/error
     */
    public void upload(final ApiParams request, final ApiEndpoint endpoint, final File file, final UploadListener listener) {
        // The file is copied in 512-byte reads.
        byte[] buffer = new byte[512];

        try {
            String requestId = UUID.randomUUID().toString();

            final ApiParams data = new ApiParams(serverConfig, endpoint.getEndpoint());
            data.setAuthToken(tokenStore.getAuthToken());
            data.setRequestMetaData(deviceInfo.toJson());
            data.putAll(request);
            data.signRequest();

            FileInputStream is = new FileInputStream(file);
            ByteArrayOutputStream bab = new ByteArrayOutputStream();

            // The body is laid out as the signed JSON, then a separator line, then the raw file
            // bytes, and it is built fully in memory before sending.
            bab.write(new StringBuffer()
                    .append(serialize(data.getJsonObject()))
                    .append("\n---------------EXAMPLE-API---------------\n")
                    .toString()
                    .getBytes());

            int read;
            try {
                while ((read = is.read(buffer)) != -1) {
                    bab.write(buffer, 0, read);
                }
            } finally {
                // Closed in finally, so the stream is released even when a read fails midway.
                is.close();
            }

            // Labelled application/json whatever the file contains; the wrapper adds progress
            // reporting while OkHttp writes it.
            RequestBody postBody = RequestBody.create(MediaType.parse("application/json"), bab.toByteArray());
            ProgressRequestBody pb = new ProgressRequestBody(postBody, listener);

            Request r = new Request.Builder()
                    .url(serverConfig.getBaseUrl())
                    .header("User-Agent", userAgent)
                    .post(pb)
                    .build();

            FirebasePerfOkHttpClient.enqueue(uploadClient.newCall(r), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                    if (listener != null) {
                        listener.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Any status code counts as completion, because the body is closed without
                    // being inspected.
                    response.close();
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            });
        } catch (IOException e) {
            // File and stream errors are printed and reported to the listener.
            e.printStackTrace();
            if (listener != null) {
                listener.onError(e);
            }
        }
    }

    /**
     * Internal. Handles the remote response to an asynchronous API request.
     * On an authentication error the request is queued and sent again after an automatic login;
     * on a missing response the request is retried.
     */
    final void handleResponse(ApiCall apiCall, ApiParams apiRequest, Call call, ApiCallback callback, Request request, Response response, String requestId) {
        long split = System.currentTimeMillis();

        try {
            if (response != null) {
                // Only status 200 is parsed as an ApiResponse; an API-level failure can still come
                // inside a 200.
                if (response.code() == 200) {
                    ApiResponse apiResponse = new ApiResponse(call, response, requestId);

                    if (!apiResponse.isSuccess()) {
                        Log.e(TAG, String.format("[API] Request [%s] failed", requestId));

                        // Auth failures (bad or missing token) trigger one shared re-login instead
                        // of failing each request on its own.
                        if (apiResponse.getError().getType() == ApiException.ApiErrorType.AUTH_TOKEN || apiResponse.getError().getType() == ApiException.ApiErrorType.MISSING_AUTH_TOKEN) {
                            boolean startLogin;
                            // Test-and-set under the lock: if three requests fail at once, only
                            // the first sees false and starts autoLogin, while the others only
                            // park.
                            synchronized (this) {
                                startLogin = !reauthInProgress;
                                reauthInProgress = true;
                            }
                            if (startLogin) {
                                // Parked before the login starts, so the drain that follows a fast
                                // login still finds this request.
                                requestQueue.put(new QueuedRequest(apiRequest, callback));
                                tokenStore.autoLogin(new AuthHelper.LoginCallback() {
                                    @Override
                                    public void onSuccess(UserItem user) {
                                        synchronized (ApiClient.this) {
                                            // Cleared before draining, so an auth failure during
                                            // the drain starts a new login instead of parking
                                            // forever.
                                            reauthInProgress = false;
                                        }
                                        drainQueue();
                                    }

                                    @Override
                                    public void onError(Exception e, UserItem user) {
                                        // Parked callbacks already received onError, so they are dropped.
                                        synchronized (ApiClient.this) {
                                            requestQueue.clear();
                                            reauthInProgress = false;
                                        }
                                    }
                                });
                            } else {
                                requestQueue.put(new QueuedRequest(apiRequest, callback));
                            }
                        }

                        if (apiResponse.getError().getType() == ApiException.ApiErrorType.SOFTWARE_UPDATE_REQUIRED) {
                            Log.e(TAG, "Software update required");
                        }

                        // Reached for every API error, parked requests included; after a
                        // successful re-login a parked request is resent and its callback can then
                        // get onSuccess as well.
                        callback.onError(apiResponse.getError());
                    } else {
                        if (apiResponse.isSuccess()) {
                            callback.onSuccess(apiResponse);
                        }
                    }
                } else {
                    response.close();
                    // The response is closed first, since its body is never read; a 503 becomes
                    // "Result code is not 200 (503)!".
                    callback.onError(new Exception(String.format(Locale.getDefault(), "Result code is not 200 (%d)!", response.code())));
                }
            } else {
                // Any IOException from the call lands here, and the message always cites 4000 ms,
                // the main client's connect timeout.
                callback.onTimeout(new SocketTimeoutException(String.format(Locale.getDefault(), "[API] Request [%s] timeout of %dms exceeded", requestId, 4000L)));

                // A cancelled ApiCall stops the retry chain after the onTimeout call.
                if (!apiCall.isCancelled()) {
                    retry(apiCall, apiRequest, callback, requestId);
                }
            }
        } catch (Exception e) {
            // Also covers InterruptedException from requestQueue.put() and exceptions thrown by
            // the callback's own methods.
            callback.onError(e);
        }
    }

    /**
     * Internal. Forwards the raw HTTP response to ResponseHandler.onResponse() method callback.
     */
    private void deliver(final ResponseHandler callback, Response response) {
        response.code();
        // The response is passed on open; the client never closes it, so the handler owns its
        // body.
        callback.onResponse(response);
    }

    /**
     * Serialize object to a JSON string
     */
    private String serialize(JSONObject jsonObject) {
        try {
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Internal.  Try re-sending the original HTTP request
     */
    private void retry(ApiCall apiCall, ApiParams params, ApiCallback callback, String requestId) {
        // Schedules another attempt for a request that got no response, with a growing delay per
        // endpoint.
        ApiEndpoint endpoint;

        try {
            // The endpoint comes from the request's "method" param; a missing or non-String value
            // throws and is only logged below.
            endpoint = parseMethod(params.getParam("method"));
            Integer retries = 0;

            if (endpoint != null && !endpoint.equals(ApiEndpoint.UNKNOWN)) {
                Integer current;
                // Compare-and-set loop so that concurrent timeouts on one endpoint each get a
                // distinct count: the first stores 0, then 1, 2 and so on, with a re-read whenever
                // another thread changed the entry.
                do {
                    current = retryCounts.get(endpoint);
                    retries = current == null ? 0 : current + 1;
                } while (current == null ? retryCounts.putIfAbsent(endpoint, retries) != null : !retryCounts.replace(endpoint, current, retries));

                // Counts 0 to 4 give five retries, delayed 0, 500, 1000, 1500 and 2000 ms.
                if (retries < 5) {
                    ApiCall.Listener listener = apiCall.getListener();

                    if (listener != null) {
                        listener.onProgress(retries);
                    }

                    // Signed again with the current token, so a retry picks up a token renewed in
                    // the meantime.
                    params.setAuthToken(tokenStore.getAuthToken());
                    params.setRequestMetaData(deviceInfo.toJson());
                    params.signRequest();

                    String postableString = serialize(params.getJsonObject());

                    if (postableString == null) {
                        Log.e(TAG, "Request body is empty");
                        return;
                    }

                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), postableString.getBytes());
                    Request r = new Request.Builder()
                            .url(serverConfig.getBaseUrl())
                            .header("User-Agent", userAgent)
                            .post(body)
                            .build();

                    // The signed request is sent later from the Handler's thread; its outcome
                    // returns through RetryCallback to handleResponse.
                    handler.postDelayed(new RetryTask(this, r, apiCall, params, callback, requestId, endpoint), retries * 500L);
                } else {
                    // The count is left at 5 or more, so later timeouts on this endpoint also end
                    // here until a retried response or clearRetryCount() removes it.
                    ApiCall.Listener listener = apiCall.getListener();

                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }
        } catch (Exception e) {
            // The callback has already received onTimeout, so a failure to schedule is only
            // logged.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Internal. Resolves the API endpoint from the service method name.
     *
     * @param method The string formatted API service method
     * @return An enum type of the method
     */
    private ApiEndpoint parseMethod(Object method) {
        // A value that is not a String throws ClassCastException; replace() strips every
        // occurrence of the prefix, not only a leading one.
        return ApiEndpoint.findByEndpoint(((String) method).replace("icony.", ""));
    }

    /**
     * Callback for API responses
     */
    public interface ApiCallback {
        /**
         * Called on successful API call (Response status = 200 && response.success = true)
         *
         * @param apiResponse Custom ApiResponse type, which can be clearly converted to raw response type
         */
        void onSuccess(ApiResponse apiResponse);

        /**
         * Called when the API call fails (non-200 status, API error or local exception)
         *
         * @param error The cause of the failure
         */
        void onError(Exception error);

        /**
         * Called when the request failed without a response (e.g. timeout)
         *
         * @param error The timeout exception
         */
        void onTimeout(Exception error);
    }

    /**
     * This interface to be used in direct access to HTTP requests instead of API endpoints
     */
    public interface ResponseHandler {
        /**
         * Called with the raw HTTP response
         */
        void onResponse(Response response);

        /**
         * Called when the request fails before a response arrives
         */
        void onError(Exception error);
    }

    /**
     * HEAD callback interface
     * This callback is used to implement custom callbacks for HTTP HEAD calls
     */
    public interface HeadCallback {
        /**
         * Called when the remote server answered
         */
        void onSuccess();

        /**
         * Called when the remote server could not be reached
         */
        void onFailure();
    }

    /**
     * This interface represent the upload status of files posted to OkHttp
     */
    public interface UploadListener {
        /**
         * Called with the uploaded percentage whenever data has been written.
         */
        void onProgress(int percent);

        /**
         * Called when the upload fails
         */
        void onError(Exception err);

        /**
         * Called when the server responded to the upload
         */
        void onComplete();
    }

    /**
     * Package-private because RetryTask sends retries through this client.
     */
    OkHttpClient client;
    private OkHttpClient retryClient;
    private OkHttpClient uploadClient;
    private final ConnectionPool connectionPool;
    private final ConnectionPool retryPool;
    private final Dispatcher dispatcher;
    private final Dispatcher retryDispatcher;

    /**
     * Wraps the upload body so that, when a listener is present, the bytes OkHttp writes pass
     * through a counting stream.
     */
    private class ProgressRequestBody extends RequestBody {
        private final RequestBody body;
        private final UploadListener listener;

        public ProgressRequestBody(RequestBody body, UploadListener listener) {
            this.body = body;
            this.listener = listener;
        }

        @Override
        public long contentLength() {
            try {
                return body.contentLength();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // -1 marks the length as unknown, and ProgressOutputStream then reports an unchanged
            // percentage.
            return -1;
        }

        @Override
        public MediaType contentType() {
            return body.contentType();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            if (listener == null) {
                body.writeTo(sink);
            } else {
                // The total length is passed in so that byte counts can be turned into
                // percentages.
                BufferedSink fos = Okio.buffer(Okio.sink(new ProgressOutputStream(sink.outputStream(), listener, contentLength())));
                body.writeTo(fos);
                // Flushes the wrapper's buffer so that all bytes reach the real sink, and are
                // counted, before OkHttp continues.
                fos.flush();
            }
        }
    }

    /**
     * Forwards writes to the sink's stream and, after each write, reports the percentage written
     * so far to the listener.
     */
    private class ProgressOutputStream extends OutputStream {
        private long totalBytes;
        private long bytesWritten;
        private UploadListener listener;
        private int percent = 0;

        private OutputStream out;

        ProgressOutputStream(OutputStream out, UploadListener listener, long totalBytes) {
            this.out = out;
            this.listener = listener;
            this.totalBytes = totalBytes;
        }

        @Override
        public void close() throws IOException {
            if (out != null) {
                out.close();
            }
        }

        @Override
        public void flush() throws IOException {
            if (out != null) {
                out.flush();
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);

            // With an unknown total, each write reports the current percentage, which stays 0.
            if (totalBytes < 0) {
                listener.onProgress(percent);
                return;
            }

            // Adds len, because len can never exceed b.length.
            if (len < b.length) {
                bytesWritten += len;
            } else {
                bytesWritten += b.length;
            }

            // With a total of 2000 bytes, after 500 bytes 100 * 500 / 2000 gives 25; integer
            // division rounds down, and the clamp keeps the value within 0 to 100.
            percent = MathUtils.clampInt(Math.round(((100 * bytesWritten) / totalBytes)), 0, 100);

            listener.onProgress(percent);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);

            if (totalBytes < 0) {
                listener.onProgress(percent);
                return;
            }

            // The single-byte path counts one byte per call and reports after each one.
            bytesWritten++;

            percent = MathUtils.clampInt(Math.round(((100 * bytesWritten) / totalBytes)), 0, 100);
            listener.onProgress(percent);
        }
    }

    /**
     * Pairs a signed request with the callback that should receive its result once it is resent
     * after re-login.
     */
    private class QueuedRequest {
        private ApiParams request;
        private ApiCallback callback;

        public ApiCallback getCallback() {
            return callback;
        }

        public ApiParams getRequest() {
            return request;
        }

        private QueuedRequest(ApiParams request, ApiCallback callback) {
            this.request = request;
            this.callback = callback;
        }
    }
}
