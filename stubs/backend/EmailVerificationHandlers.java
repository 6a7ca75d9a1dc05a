// Part of the backend replacement (stubs/) for local runs and tests: e-mail confirmation (emailverification.*).
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.regex.Pattern;

/** emailverification.changeEmail, emailverification.isEMailVerfied and emailverification.verify. */
public final class EmailVerificationHandlers {
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private EmailVerificationHandlers() {
    }

    public static void register(Api api) {
        api.register("emailverification.changeEmail", true, EmailVerificationHandlers::changeEmail);
        api.register("emailverification.isEMailVerfied", true, EmailVerificationHandlers::isVerified);
        api.register("emailverification.verify", false, EmailVerificationHandlers::verify);
    }

    /** (Re)sends the confirmation mail, to a new address if one is given; a new address needs confirming. */
    static ObjectNode changeEmail(Call call) throws ApiError {
        String email = call.string("email");
        email = email == null ? "" : email.trim();
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError("EMAIL_INVALID", "Bitte gib eine gültige E-Mail-Adresse ein.");
        }
        Store store = call.store();
        synchronized (store) {
            Member m = call.member();
            if (!email.equalsIgnoreCase(m.email)) {
                Member other = store.byLogin(email);
                if (other != null && other != m) {
                    throw new ApiError("EMAIL_IN_USE", "Diese E-Mail-Adresse wird bereits verwendet.");
                }
                m.email = email;
                m.emailVerified = false;
            }
            MailModule.of(store).sendVerification(m, call.mediaBase());
            return call.reply();
        }
    }

    static ObjectNode isVerified(Call call) {
        Store store = call.store();
        synchronized (store) {
            ObjectNode out = call.reply();
            out.put("verified", call.member().emailVerified);
            out.put("locked", call.member().emailLocked);
            return out;
        }
    }

    /** The link from the confirmation mail. */
    static ObjectNode verify(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            if (!MailModule.of(store).verify(call.string("key"))) {
                throw new ApiError("EMAIL_VERIFY_EXCEPTION", "Der Bestätigungslink ist ungültig oder wurde schon benutzt.");
            }
            return call.reply();
        }
    }
}
