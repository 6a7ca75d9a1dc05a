// Part of the backend replacement for local runs and tests.
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** user.getInfo. */
public final class UserHandlers {
    private UserHandlers() {
    }

    public static void register(Api api) {
        api.register("user.getInfo", true, UserHandlers::getInfo);
    }

    static ObjectNode getInfo(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member m = store.byUsername(call.string("username"));
            if (m == null || m.cancelled) {
                throw new ApiError("USER_NOT_FOUND");
            }
            ObjectNode out = call.reply();
            out.set("user", m.publicJson(call.mediaBase(), store.today()));
            return out;
        }
    }
}
