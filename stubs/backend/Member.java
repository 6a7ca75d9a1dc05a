// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.time.LocalDate;
import java.time.Period;

/**
 * A member account. Fields are public and mutable; change them only while holding the store's
 * lock ({@code synchronized (store) { ... }}).
 */
public class Member {
    public int userId;
    public int customerId;
    public String username;
    public String email;
    public String password;
    public int gender;        // 1 male, 2 female
    public int searchGender;  // gender sought: 1 or 2
    public int userlevel = 1;
    public String city;
    public LocalDate birthday;
    public String pathId;     // 12-char photo id, null = no photo
    public boolean hasPaid;
    public boolean emailVerified;
    public boolean emailLocked;
    public boolean cancelled;

    /** Reads one entry of members.json. */
    public static Member fromJson(JsonNode n) {
        Member m = new Member();
        m.userId = n.path("user_id").asInt();
        m.customerId = n.path("customer_id").asInt();
        m.username = n.path("username").asText();
        m.email = n.path("email").asText();
        m.password = n.path("password").asText();
        m.gender = n.path("gender").asInt();
        m.searchGender = n.path("search_gender").asInt();
        m.userlevel = n.path("userlevel").asInt(1);
        m.city = n.path("city").asText();
        m.birthday = n.hasNonNull("birthday") ? LocalDate.parse(n.get("birthday").asText()) : null;
        String path = n.path("path_id").asText("");
        m.pathId = path.isEmpty() || n.path("path_id").isNull() ? null : path;
        m.hasPaid = n.path("has_paid").asBoolean();
        m.emailVerified = n.path("email_verified").asBoolean();
        m.emailLocked = n.path("email_locked").asBoolean();
        m.cancelled = n.path("cancelled").asBoolean();
        return m;
    }

    public boolean hasPhoto() {
        return pathId != null;
    }

    /** Full years on the given day, or 0 when the birthday is unknown. */
    public int age(LocalDate today) {
        return birthday == null ? 0 : Period.between(birthday, today).getYears();
    }

    /** URL of the profile photo in one size (e.g. 205, 400, 140), or null without a photo. */
    public String webPath(String mediaBase, int size) {
        return pathId == null ? null : mediaBase + "/user-media/example-s/" + pathId + "/" + size + ".jpg";
    }

    /** The {@code user} object of the login reply (own account data). */
    public ObjectNode loginJson() {
        ObjectNode u = Json.object();
        u.put("user_id", userId);
        u.put("customer_id", customerId);
        u.put("gender", gender);
        u.put("search_gender", searchGender);
        u.put("userlevel", userlevel);
        u.put("username", username);
        u.put("email", email);
        u.put("city", city);
        if (pathId != null) {
            u.put("path_id", pathId);
        }
        u.put("has_paid", hasPaid);
        return u;
    }

    /** The public profile as shown to other members (the shared "User" list shape). */
    public ObjectNode publicJson(String mediaBase, LocalDate today) {
        ObjectNode u = Json.object();
        u.put("user_id", userId);
        u.put("username", username);
        u.put("gender", gender);
        u.put("age", age(today));
        u.put("city", city);
        if (pathId != null) {
            u.put("path_id", pathId);
            u.put("web_path_205", webPath(mediaBase, 205));
            u.put("web_path_400", webPath(mediaBase, 400));
            u.put("web_path_140", webPath(mediaBase, 140));
        }
        return u;
    }
}
