/*
 * Callback for a delayed retry: both outcomes go back into handleResponse with the task's stored
 * params and callback, and a failure passes a null response, so another retry can follow.
 */
package com.fenveria.lovequiz.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class RetryCallback implements Callback {
    final RetryTask retryTask;

    RetryCallback(RetryTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        retryTask.apiClient.handleResponse(retryTask.apiCall, retryTask.params, call, retryTask.callback, retryTask.request, null, retryTask.requestId);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Any response resets this endpoint's retry count before handling.
        ApiClient.retryCounts.remove(retryTask.endpoint);
        retryTask.apiClient.handleResponse(retryTask.apiCall, retryTask.params, call, retryTask.callback, retryTask.request, response, retryTask.requestId);
    }
}
