// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/** One decoded API request as seen by a {@link Handler}. */
public final class Call {
    private final String method;
    private final ObjectNode params;
    private final String authToken;
    private final Member member;
    private final byte[] upload;
    private final Store store;
    private final String mediaBase;

    Call(String method, ObjectNode params, String authToken, Member member, byte[] upload,
            Store store, String mediaBase) {
        this.method = method;
        this.params = params;
        this.authToken = authToken;
        this.member = member;
        this.upload = upload;
        this.store = store;
        this.mediaBase = mediaBase;
    }

    /** The method name without an "icony." prefix. */
    public String method() {
        return method;
    }

    /** The whole request object (envelope keys included). */
    public ObjectNode params() {
        return params;
    }

    /** The auth token sent, or "" when none. */
    public String authToken() {
        return authToken;
    }

    /** The caller; never null for token methods, null for others unless a valid token came along. */
    public Member member() {
        return member;
    }

    public boolean isUpload() {
        return upload != null;
    }

    /** Raw file bytes of an upload request, or null for a plain request. */
    public byte[] upload() {
        return upload;
    }

    public Store store() {
        return store;
    }

    /** The server's own base URL, e.g. "http://127.0.0.1:4711" (for media links). */
    public String mediaBase() {
        return mediaBase;
    }

    /** A fresh object for the reply payload. */
    public ObjectNode reply() {
        return Json.object();
    }

    // ---- parameter access (lenient about types, like a PHP backend) ----

    /** The raw value, or null when absent or JSON null. */
    public JsonNode param(String key) {
        JsonNode n = params.get(key);
        return n == null || n.isNull() ? null : n;
    }

    public boolean has(String key) {
        return param(key) != null;
    }

    /** Text of a parameter (numbers/bools as text), or null when absent or null. */
    public String string(String key) {
        JsonNode n = param(key);
        return n == null || n.isContainerNode() ? null : n.asText();
    }

    public int integer(String key, int fallback) {
        JsonNode n = param(key);
        if (n == null) {
            return fallback;
        }
        if (n.isNumber()) {
            return n.asInt();
        }
        try {
            return Integer.parseInt(n.asText().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public long longValue(String key, long fallback) {
        JsonNode n = param(key);
        if (n == null) {
            return fallback;
        }
        if (n.isNumber()) {
            return n.asLong();
        }
        try {
            return Long.parseLong(n.asText().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** true/false, "true"/"false", 1/0, "1"/"0". */
    public boolean bool(String key, boolean fallback) {
        JsonNode n = param(key);
        if (n == null) {
            return fallback;
        }
        if (n.isBoolean()) {
            return n.asBoolean();
        }
        if (n.isNumber()) {
            return n.asInt() != 0;
        }
        String s = n.asText().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0")) {
            return false;
        }
        return fallback;
    }
}
