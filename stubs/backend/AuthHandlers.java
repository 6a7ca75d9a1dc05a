// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** auth.login, auth.getOneTimeLoginToken, auth.forgottpassword and auth.resetPassword. */
public final class AuthHandlers {
    private AuthHandlers() {
    }

    public static void register(Api api) {
        api.register("auth.login", false, AuthHandlers::login);
        api.register("auth.getOneTimeLoginToken", true, AuthHandlers::oneTimeToken);
        api.register("auth.forgottpassword", false, AuthHandlers::forgotPassword);
        api.register("auth.resetPassword", false, AuthHandlers::resetPassword);
    }

    static ObjectNode login(Call call) throws ApiError {
        String username = call.string("username");
        String password = call.string("password");
        if (username == null || username.trim().isEmpty()) {
            throw new ApiError("USERNAME_INVALID");
        }
        Store store = call.store();
        synchronized (store) {
            Member m = store.byLogin(username);
            if (m == null) {
                throw new ApiError("USER_NOT_FOUND", "Zu \"" + username.trim() + "\" gibt es kein Mitglied.");
            }
            if (m.cancelled) {
                throw new ApiError("USER_CANCELLED");
            }
            if (password == null || !password.equals(m.password)) {
                throw new ApiError("PASSWORD_INVALID");
            }
            ObjectNode out = call.reply();
            out.put("auth_token", store.issueAuthToken(m));
            out.put("email_verified", m.emailVerified);
            out.put("email_locked", m.emailLocked);
            out.set("user", m.loginJson());
            return out;
        }
    }

    static ObjectNode oneTimeToken(Call call) {
        ObjectNode out = call.reply();
        out.put("token", call.store().issueOneTimeToken(call.member()));
        return out;
    }

    /** Mails a reset link to the member with this e-mail (or username, as the form's hint says). */
    static ObjectNode forgotPassword(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member m = store.byLogin(call.string("email"));
            if (m == null || m.cancelled) {
                throw new ApiError("USER_NOT_FOUND");
            }
            MailModule.of(store).sendPasswordReset(m, call.mediaBase());
            return call.reply();
        }
    }

    /** Sets the new password for the reset key mailed to the username; the key is used up. */
    static ObjectNode resetPassword(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            MailModule mails = MailModule.of(store);
            Member m = mails.resetKeyMember(call.string("resetkey"), call.string("username"));
            if (m == null || m.cancelled) {
                throw new ApiError("RESET_KEY_INVALID", "Der Link zum Zurücksetzen ist ungültig oder abgelaufen.");
            }
            String password = call.string("newPassword");
            RegistrationHandlers.checkPassword(password, m.username);
            m.password = password;
            mails.dropResetKeys(m);
            return call.reply();
        }
    }
}
