// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** auth.login and auth.getOneTimeLoginToken. */
public final class AuthHandlers {
    private AuthHandlers() {
    }

    public static void register(Api api) {
        api.register("auth.login", false, AuthHandlers::login);
        api.register("auth.getOneTimeLoginToken", true, AuthHandlers::oneTimeToken);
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
}
