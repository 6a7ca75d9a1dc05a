// Part of the backend replacement (stubs/) for local runs and tests: the members' settings (notifications, message images), support requests and confirmed purchases.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-member settings and the records the settings screens create. The notification settings
 * (keys, names, options, defaults) are read from {@code /backend/notifications.json}; a member
 * holds only the values changed from the default. Obtain with {@link #of(Store)}; guard calls
 * with the store's lock.
 */
public class SettingsModule {
    public static final String NOTIFICATIONS_RESOURCE = "/backend/notifications.json";

    /** A message sent with the contact form (help.submitForm). */
    public record SupportRequest(int userId, String subject, String comment, Instant time) {
    }

    /** A store purchase the server confirmed (android.purchase). */
    public record Purchase(int userId, String productId, String token, Instant time) {
    }

    private final JsonNode sections = load();
    private final Map<Integer, Map<String, Integer>> notifications = new HashMap<>();
    private final Set<Integer> unblurred = new HashSet<>();
    private final List<SupportRequest> supportRequests = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();

    public static SettingsModule of(Store store) {
        return store.module(SettingsModule.class, SettingsModule::new);
    }

    // ---- notifications ----

    /** The sections as the app reads them ({title, data: [{key, name, description, state, possible_states}]}). */
    public ArrayNode notificationSections(Member m) {
        ArrayNode out = Json.array();
        for (JsonNode section : sections) {
            ObjectNode s = out.addObject();
            s.put("title", section.path("title").asText());
            ArrayNode data = s.putArray("data");
            for (JsonNode setting : section.path("data")) {
                ObjectNode d = setting.deepCopy();
                d.remove("default");
                d.put("state", notificationState(m, setting.path("key").asText()));
                data.add(d);
            }
        }
        return out;
    }

    /** The member's value of a notification setting; -1 for an unknown key. */
    public int notificationState(Member m, String key) {
        JsonNode setting = setting(key);
        if (setting == null) {
            return -1;
        }
        Integer own = notifications.getOrDefault(m.userId, Map.of()).get(key);
        return own != null ? own : setting.path("default").asInt();
    }

    /** Sets a notification setting; false (nothing changed) for an unknown key or a value it doesn't offer. */
    public boolean setNotification(Member m, String key, int state) {
        JsonNode setting = setting(key);
        if (setting == null) {
            return false;
        }
        for (JsonNode option : setting.path("possible_states")) {
            if (option.path("value").asInt() == state) {
                notifications.computeIfAbsent(m.userId, id -> new HashMap<>()).put(key, state);
                return true;
            }
        }
        return false;
    }

    private JsonNode setting(String key) {
        for (JsonNode section : sections) {
            for (JsonNode setting : section.path("data")) {
                if (setting.path("key").asText().equals(key)) {
                    return setting;
                }
            }
        }
        return null;
    }

    // ---- messages ----

    /** Whether images others send the member arrive blurred ("messages_options_blur_images"); on by default. */
    public boolean blurImages(Member m) {
        return !unblurred.contains(m.userId);
    }

    public void setBlurImages(Member m, boolean blur) {
        if (blur) {
            unblurred.remove(m.userId);
        } else {
            unblurred.add(m.userId);
        }
    }

    // ---- support ----

    public void addSupportRequest(Member m, String subject, String comment, Instant time) {
        supportRequests.add(new SupportRequest(m.userId, subject, comment, time));
    }

    /** The contact form's messages of one member, oldest first. */
    public List<SupportRequest> supportRequestsOf(Member m) {
        List<SupportRequest> out = new ArrayList<>();
        for (SupportRequest r : supportRequests) {
            if (r.userId() == m.userId) {
                out.add(r);
            }
        }
        return out;
    }

    // ---- purchases ----

    /** Records a confirmed purchase; false when the store token was confirmed before. */
    public boolean addPurchase(Member m, String productId, String token, Instant time) {
        for (Purchase p : purchases) {
            if (p.token().equals(token)) {
                return false;
            }
        }
        purchases.add(new Purchase(m.userId, productId, token, time));
        return true;
    }

    /** The member's confirmed purchases, oldest first. */
    public List<Purchase> purchasesOf(Member m) {
        List<Purchase> out = new ArrayList<>();
        for (Purchase p : purchases) {
            if (p.userId() == m.userId) {
                out.add(p);
            }
        }
        return out;
    }

    private static JsonNode load() {
        try (InputStream in = SettingsModule.class.getResourceAsStream(NOTIFICATIONS_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(NOTIFICATIONS_RESOURCE + " not found on the class path");
            }
            return Json.MAPPER.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
