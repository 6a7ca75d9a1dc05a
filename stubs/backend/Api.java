// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The method registry and the decoding/encoding of POST /api. */
public class Api {
    /** Separates the JSON text from the file bytes in upload requests. */
    public static final String UPLOAD_SEPARATOR = "\n---------------EXAMPLE-API---------------\n";
    private static final byte[] SEPARATOR_BYTES = UPLOAD_SEPARATOR.getBytes(StandardCharsets.UTF_8);
    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private record Entry(boolean needsToken, Handler handler) {
    }

    private final Map<String, Entry> methods = new ConcurrentHashMap<>();
    private final Store store;
    private final Supplier<String> mediaBase;

    public Api(Store store, Supplier<String> mediaBase) {
        this.store = store;
        this.mediaBase = mediaBase;
    }

    /** Registers (or replaces) a method, e.g. register("message.getList", true, handler). */
    public void register(String method, boolean needsToken, Handler handler) {
        methods.put(method, new Entry(needsToken, handler));
    }

    public boolean isRegistered(String method) {
        return methods.containsKey(method);
    }

    /** Answers one POST /api request. */
    public MockResponse handle(RecordedRequest request) {
        byte[] body = request.getBody().readByteArray();
        int sep = indexOf(body, SEPARATOR_BYTES);
        byte[] jsonPart = sep < 0 ? body : Arrays.copyOfRange(body, 0, sep);
        byte[] upload = sep < 0 ? null : Arrays.copyOfRange(body, sep + SEPARATOR_BYTES.length, body.length);

        JsonNode root;
        try {
            root = Json.MAPPER.readTree(jsonPart);
        } catch (IOException e) {
            root = null;
        }
        if (root == null || !root.isObject()) {
            return json(400, error(new ApiError("BAD_REQUEST", "Die Anfrage konnte nicht gelesen werden.")));
        }
        ObjectNode params = (ObjectNode) root;
        try {
            ObjectNode payload = call(params, upload);
            return json(200, success(payload));
        } catch (ApiError e) {
            return json(200, error(e));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return json(200, error(new ApiError("INTERNAL_ERROR")));
        }
    }

    private ObjectNode call(ObjectNode params, byte[] upload) throws ApiError {
        String sent = params.hasNonNull("method") ? params.get("method").asText() : "";
        String method = sent.startsWith("icony.") ? sent.substring("icony.".length()) : sent;
        String token = params.hasNonNull("auth_token") ? params.get("auth_token").asText() : "";
        String time = params.hasNonNull("time") ? params.get("time").asText() : "";
        String signature = params.hasNonNull("signature") ? params.get("signature").asText() : null;
        // The client may sign the name as sent or without the prefix; accept either.
        if (!Signing.matches(signature, sent, token, time) && !Signing.matches(signature, method, token, time)) {
            throw new ApiError("SIGNATURE_INVALID");
        }
        Entry entry = methods.get(method);
        if (entry == null) {
            throw new ApiError("UNKNOWN_METHOD", "Die Funktion \"" + method + "\" ist unbekannt.");
        }
        Member member = token.isEmpty() ? null : store.memberForToken(token);
        if (entry.needsToken()) {
            if (token.isEmpty()) {
                throw new ApiError("MISSING_AUTH_TOKEN");
            }
            if (member == null) {
                throw new ApiError("AUTH_TOKEN");
            }
        }
        Call call = new Call(method, params, token, member, upload, store, mediaBase.get());
        return entry.handler().handle(call);
    }

    private ObjectNode success(ObjectNode payload) {
        ObjectNode out = Json.object();
        out.put("result", "success");
        out.put("time", now());
        if (payload != null) {
            payload.fields().forEachRemaining(f -> {
                if (!f.getKey().equals("result") && !f.getKey().equals("time")) {
                    out.set(f.getKey(), f.getValue());
                }
            });
        }
        return out;
    }

    private ObjectNode error(ApiError e) {
        ObjectNode out = Json.object();
        out.put("result", "error");
        out.put("time", now());
        ObjectNode err = out.putObject("error");
        err.put("type", e.type());
        err.put("message", e.getMessage());
        return out;
    }

    private String now() {
        return DateTimeFormatter.ISO_INSTANT.format(store.now().truncatedTo(ChronoUnit.SECONDS));
    }

    private static MockResponse json(int code, ObjectNode body) {
        byte[] bytes;
        try {
            bytes = Json.MAPPER.writeValueAsBytes(body);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", JSON_TYPE)
                .setBody(new Buffer().write(bytes));
    }

    private static int indexOf(byte[] data, byte[] pattern) {
        outer:
        for (int i = 0; i + pattern.length <= data.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
