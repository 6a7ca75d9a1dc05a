// Part of the backend replacement (stubs/) for local runs and tests: the mails it sends (password reset, e-mail confirmation) and their one-use keys.
package backend;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Mails go to an outbox instead of a mail server; each holds the link the member would click. The
 * links use the server's own base URL, the host the app is pointed at. Obtain with
 * {@link #of(Store)}; guard calls with the store's lock.
 */
public class MailModule {
    /** One sent mail. */
    public record Mail(String to, String subject, String link) {
    }

    private final List<Mail> outbox = new ArrayList<>();
    private final Map<String, Member> resetKeys = new HashMap<>();
    private final Map<String, Member> verifyKeys = new HashMap<>();

    public static MailModule of(Store store) {
        return store.module(MailModule.class, MailModule::new);
    }

    /** Records a reset key for the member and sends the link /passwort-zurücksetzen/?chk=..&username=.. */
    public Mail sendPasswordReset(Member m, String base) {
        String key = newKey();
        resetKeys.put(key, m);
        return send(m.email, "Passwort zurücksetzen",
                base + "/passwort-zur%C3%BCcksetzen/?chk=" + key + "&username=" + encode(m.username));
    }

    /** The member of a reset key issued for this username, without using it up; null if none. */
    public Member resetKeyMember(String key, String username) {
        Member m = key == null ? null : resetKeys.get(key);
        return m != null && m.username.equalsIgnoreCase(username == null ? "" : username) ? m : null;
    }

    /** Drops every reset key of the member (after a reset). */
    public void dropResetKeys(Member m) {
        resetKeys.values().removeIf(x -> x == m);
    }

    /** Records a confirmation key for the member's address and sends the link /verifyemail/?key=.. */
    public Mail sendVerification(Member m, String base) {
        verifyKeys.values().removeIf(x -> x == m);
        String key = newKey();
        verifyKeys.put(key, m);
        return send(m.email, "Bitte bestätige deine E-Mail-Adresse", base + "/verifyemail/?key=" + key);
    }

    /** Confirms the address of the key's member (which also lifts an e-mail lock); false for an unknown or used key. */
    public boolean verify(String key) {
        Member m = key == null ? null : verifyKeys.remove(key);
        if (m == null) {
            return false;
        }
        m.emailVerified = true;
        m.emailLocked = false;
        return true;
    }

    /** The mails sent to an address, oldest first. */
    public List<Mail> mailsTo(String email) {
        List<Mail> out = new ArrayList<>();
        for (Mail mail : outbox) {
            if (mail.to().equalsIgnoreCase(email)) {
                out.add(mail);
            }
        }
        return out;
    }

    private Mail send(String to, String subject, String link) {
        Mail mail = new Mail(to, subject, link);
        outbox.add(mail);
        return mail;
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
