package com.fenveria.lovequiz.api;

import okhttp3.Call;
import okhttp3.Request;

/**
 * A request ApiClient has already enqueued: its listener hears of retries and of giving up.
 */
public class ApiCall {
    private final Call call;
    private final Request request;
    private final ApiParams params;
    private Listener listener;
    private boolean cancelled;

    public ApiCall(Call call, Request request, ApiParams params) {
        this.call = call;
        this.request = request;
        this.params = params;
    }

    /**
     * A call that was never sent.
     */
    public static ApiCall create() {
        return new ApiCall(null, null, null);
    }

    public ApiCall setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Listener getListener() {
        return listener;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * The request is enqueued when the call is made; nothing is left to start.
     */
    public ApiCall start() {
        return this;
    }

    /**
     * ApiClient signs every request before it is sent.
     */
    public ApiCall signRequest() {
        return this;
    }

    public ApiParams getParams() {
        return params;
    }

    public Request getRequest() {
        return request;
    }

    public interface Listener {
        /**
         * The retries are used up without an answer.
         */
        void onComplete();

        /**
         * A retry is about to be sent.
         */
        void onProgress(int retryNo);
    }
}
