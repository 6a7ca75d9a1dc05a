/*
 * Runnable that ApiClient posts on its Handler after a retry delay; it holds what handleResponse
 * needs and enqueues the already signed request on the main client with a RetryCallback.
 */
package com.fenveria.lovequiz.api;

import okhttp3.Request;

class RetryTask implements Runnable {
    final ApiClient apiClient;
    final Request request;
    final ApiCall apiCall;
    final ApiParams params;
    final ApiClient.ApiCallback callback;
    final String requestId;
    final ApiEndpoint endpoint;

    RetryTask(ApiClient apiClient, Request r, ApiCall apiCall, ApiParams params, ApiClient.ApiCallback callback, String requestId, ApiEndpoint endpoint) {
        this.apiClient = apiClient;
        this.request = r;
        this.apiCall = apiCall;
        this.params = params;
        this.callback = callback;
        this.requestId = requestId;
        this.endpoint = endpoint;
    }

    @Override
    public void run() {
        // Enqueued directly, not through FirebasePerfOkHttpClient as the first attempts are.
        apiClient.client.newCall(request).enqueue(new RetryCallback(this));
    }
}
