// Part of the backend replacement for local runs and tests.
package backend;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Request signature: hex HMAC-SHA256 of method + "\n" + (token or "") + "\n" + time. */
public final class Signing {
    static final byte[] KEY = "lovequiz-1.7.2-signing-key".getBytes(StandardCharsets.UTF_8);

    private Signing() {
    }

    public static String sign(String method, String authToken, String time) {
        String message = method + "\n" + (authToken == null ? "" : authToken) + "\n" + time;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String method, String authToken, long time) {
        return sign(method, authToken, Long.toString(time));
    }

    public static boolean matches(String signature, String method, String authToken, String time) {
        if (signature == null || signature.isEmpty()) {
            return false;
        }
        byte[] expected = sign(method, authToken, time).getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(expected, signature.getBytes(StandardCharsets.US_ASCII));
    }
}
