/*
 * Reads an HTTP answer's body into a Jackson tree in the constructor and throws IOException for an
 * empty body or for anything other than a JSON object. isSuccess and getError then read the
 * "result" and "error" fields. The request id and the time from sending to receiving are kept
 * alongside.
 */
package com.fenveria.lovequiz.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A parsed API answer: {"result":"success", ...} or {"result":"error","error":{"type","message"}}.
 */
public class ApiResponse {
    private static final ObjectMapper mapper = new ObjectMapper();

    private final JsonNode body;
    private final String requestId;
    private final float duration;

    public ApiResponse(Call call, Response response, String requestId) throws IOException {
        this.requestId = requestId;
        // Both OkHttp timestamps are wall-clock milliseconds; their long difference is stored as a
        // float.
        this.duration = response.receivedResponseAtMillis() - response.sentRequestAtMillis();

        // try-with-resources closes the body once it is read, also when parsing throws, so the
        // connection is given back.
        try (ResponseBody responseBody = response.body()) {
            if (responseBody == null) {
                throw new IOException("Empty response");
            }
            body = mapper.readTree(responseBody.byteStream());
        }

        if (body == null || !body.isObject()) {
            throw new IOException("Response is not a JSON object");
        }
    }

    public JsonNode getBody() {
        return body;
    }

    public boolean isSuccess() {
        // Any other value of "result", or a missing one, counts as a failure.
        return "success".equals(body.path("result").asText());
    }

    /**
     * The server's error, or null for a success.
     */
    public ApiException getError() {
        if (isSuccess()) {
            return null;
        }
        JsonNode error = body.path("error");
        // path() never returns null, so an answer without an "error" object gives an empty
        // message, and asText(null) gives null for a missing type, which maps to UNKNOWN.
        return new ApiException(error.path("message").asText(""), ApiException.ApiErrorType.fromName(error.path("type").asText(null)));
    }

    /**
     * Milliseconds from sending the request to receiving the answer.
     */
    public float getDuration() {
        return duration;
    }

    public String getRequestId() {
        return requestId;
    }
}
