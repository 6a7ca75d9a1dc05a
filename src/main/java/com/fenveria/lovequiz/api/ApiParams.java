package com.fenveria.lovequiz.api;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Parameters of an API call. Callers fill one with addParam; ApiClient builds the envelope with
 * ApiParams(config, method), which adds the method, the auth token, the device data and, last, the
 * signature. All of it travels as one flat JSON object.
 */
public class ApiParams {
    private static final String TAG = ApiParams.class.getSimpleName();

    private final JSONObject values;
    private ApiConfig config;

    public ApiParams() {
        values = new JSONObject();
    }

    public ApiParams(ApiConfig config, String method) {
        this();
        this.config = config;
        setParam("method", method);
    }

    private ApiParams(JSONObject values) {
        this.values = values;
    }

    /**
     * Arrays and collections are stored as JSON arrays, so that they travel, and come back from
     * fromJson, as org.json types.
     */
    public void addParam(String key, Object value) {
        try {
            values.put(key, value == null ? JSONObject.NULL : JSONObject.wrap(value));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void addParamOrReplace(String key, Object value, boolean replace) {
        if (replace || !hasParam(key)) {
            addParam(key, value);
        }
    }

    public void setParam(String key, Object value) {
        addParam(key, value);
    }

    public void putNull(String key) {
        addParam(key, null);
    }

    public void removeParam(String key) {
        values.remove(key);
    }

    public boolean hasParam(String key) {
        return values.has(key);
    }

    /**
     * The stored value: String, Integer, Boolean, Double, JSONArray or JSONObject; null for an
     * absent key or an explicit null.
     */
    public Object getParam(String key) {
        Object value = values.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    public void putAll(ApiParams params) {
        if (params == null) {
            return;
        }
        Iterator<String> keys = params.values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                values.put(key, params.values.get(key));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public void setAuthToken(String token) {
        addParam("auth_token", token);
    }

    public void setRequestMetaData(JSONObject meta) {
        addParam("meta", meta);
    }

    /**
     * HMAC-SHA256 over the method, the token and the request time, with the config's key.
     */
    public void signRequest() {
        long time = System.currentTimeMillis();
        Object token = getParam("auth_token");
        String message = getParam("method") + "\n" + (token == null ? "" : token) + "\n" + time;

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(config.getSigningKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder signature = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
                signature.append(String.format("%02x", b));
            }
            addParam("time", time);
            addParam("signature", signature.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public JSONObject getJsonObject() {
        return values;
    }

    public String toJsonString() {
        return values.toString();
    }

    public static ApiParams fromJson(String json) {
        try {
            return new ApiParams(new JSONObject(json));
        } catch (Exception e) {
            Log.e(TAG, "Unreadable parameters", e);
            return new ApiParams();
        }
    }
}
