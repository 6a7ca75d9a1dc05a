// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * The in-memory state of the backend replacement. All methods are synchronized on the store;
 * handlers that read several things or change a {@link Member} should hold the same lock.
 */
public class Store {
    /** A stored media file. */
    public record Media(byte[] bytes, String contentType) {
    }

    public static final String SEED_RESOURCE = "/backend/members.json";

    private final List<Member> members = new ArrayList<>();
    private final Map<String, Member> authTokens = new HashMap<>();
    private final Map<String, Member> oneTimeTokens = new HashMap<>();
    private final Map<String, Media> media = new HashMap<>();
    private final Map<Class<?>, Object> modules = new HashMap<>();
    private Clock clock = Clock.systemUTC();

    /** An empty store. */
    public Store() {
    }

    /** A store seeded from {@code /backend/members.json} on the class path. */
    public static Store seeded() {
        try (InputStream in = Store.class.getResourceAsStream(SEED_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(SEED_RESOURCE + " not found on the class path");
            }
            Store store = new Store();
            store.load(in);
            return store;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the members of a JSON array (members.json format). */
    public synchronized void load(InputStream json) throws IOException {
        JsonNode root = Json.MAPPER.readTree(json);
        for (JsonNode n : root) {
            members.add(Member.fromJson(n));
        }
    }

    // ---- time ----

    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    public synchronized Instant now() {
        return clock.instant();
    }

    public synchronized LocalDate today() {
        return LocalDate.now(clock);
    }

    // ---- members ----

    /** A snapshot of all members (cancelled ones included). */
    public synchronized List<Member> members() {
        return new ArrayList<>(members);
    }

    public synchronized Member byId(int userId) {
        for (Member m : members) {
            if (m.userId == userId) {
                return m;
            }
        }
        return null;
    }

    /** Case-insensitive username match. */
    public synchronized Member byUsername(String username) {
        if (username == null) {
            return null;
        }
        for (Member m : members) {
            if (m.username.equalsIgnoreCase(username)) {
                return m;
            }
        }
        return null;
    }

    /** Case-insensitive match against username or e-mail, as the login form allows both. */
    public synchronized Member byLogin(String login) {
        if (login == null) {
            return null;
        }
        String key = login.trim().toLowerCase(Locale.ROOT);
        for (Member m : members) {
            if (m.username.toLowerCase(Locale.ROOT).equals(key)
                    || (m.email != null && m.email.toLowerCase(Locale.ROOT).equals(key))) {
                return m;
            }
        }
        return null;
    }

    /** Adds a member; user_id / customer_id of 0 get the next free number. */
    public synchronized Member addMember(Member m) {
        int maxUser = 0;
        int maxCustomer = 0;
        for (Member o : members) {
            maxUser = Math.max(maxUser, o.userId);
            maxCustomer = Math.max(maxCustomer, o.customerId);
        }
        if (m.userId == 0) {
            m.userId = maxUser + 1;
        }
        if (m.customerId == 0) {
            m.customerId = maxCustomer + 1;
        }
        members.add(m);
        return m;
    }

    // ---- tokens ----

    public synchronized String issueAuthToken(Member m) {
        String token = UUID.randomUUID().toString();
        authTokens.put(token, m);
        return token;
    }

    /** The member an auth token was issued to, or null if unknown/revoked. */
    public synchronized Member memberForToken(String token) {
        return token == null ? null : authTokens.get(token);
    }

    public synchronized void revokeAuthToken(String token) {
        authTokens.remove(token);
    }

    /** Revokes every auth and one-time token of a member (logout everywhere, deletion). */
    public synchronized void revokeAllTokens(Member m) {
        authTokens.values().removeIf(x -> x == m);
        oneTimeTokens.values().removeIf(x -> x == m);
    }

    public synchronized String issueOneTimeToken(Member m) {
        String token = UUID.randomUUID().toString().replace("-", "");
        oneTimeTokens.put(token, m);
        return token;
    }

    /** Returns the member of a one-time token and invalidates it; null if unknown or used. */
    public synchronized Member consumeOneTimeToken(String token) {
        return token == null ? null : oneTimeTokens.remove(token);
    }

    // ---- media ----

    /** Stores bytes served by GET on the given path (e.g. "/user-media/example-s/abc/205.jpg"). */
    public synchronized void putMedia(String path, byte[] bytes, String contentType) {
        media.put(normalize(path), new Media(bytes.clone(), contentType));
    }

    public synchronized Media media(String path) {
        return media.get(normalize(path));
    }

    public synchronized void removeMedia(String path) {
        media.remove(normalize(path));
    }

    private static String normalize(String path) {
        return path.startsWith("/") ? path : "/" + path;
    }

    // ---- extension state ----

    /**
     * Per-feature state kept by later handlers (threads, quiz answers, ...): returns the one
     * instance of {@code type}, creating it on first use. Guard access to it with the store lock.
     */
    public synchronized <T> T module(Class<T> type, Supplier<T> create) {
        Object existing = modules.get(type);
        if (existing == null) {
            existing = create.get();
            modules.put(type, existing);
        }
        return type.cast(existing);
    }
}
