// Part of the backend replacement (stubs/) for local runs and tests: the settings screens' methods (account, notifications, messages, contact form).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.Locale;
import java.util.Set;

/**
 * settings.changeEMail, settings.changePassword, settings.setCoreSettings, user.delete,
 * mobile.getNotificationSettings / setNotificationSettings, settings.getMiscSettings /
 * saveMiscSettings and help.submitForm, on the member and the {@link SettingsModule}.
 */
public final class SettingsHandlers {
    /** Throwaway-mail domains refused as a new address (EMAIL_BLOCKED). */
    static final Set<String> BLOCKED_DOMAINS = Set.of("wegwerfmail.de", "trashmail.com", "mailinator.com");

    private SettingsHandlers() {
    }

    public static void register(Api api) {
        api.register("settings.changeEMail", true, SettingsHandlers::changeEmail);
        api.register("settings.changePassword", true, SettingsHandlers::changePassword);
        api.register("settings.setCoreSettings", true, SettingsHandlers::setCoreSettings);
        api.register("user.delete", true, SettingsHandlers::deleteAccount);
        api.register("mobile.getNotificationSettings", true, SettingsHandlers::getNotificationSettings);
        api.register("mobile.setNotificationSettings", true, SettingsHandlers::setNotificationSetting);
        api.register("settings.getMiscSettings", true, SettingsHandlers::getMiscSettings);
        api.register("settings.saveMiscSettings", true, SettingsHandlers::saveMiscSettings);
        api.register("help.submitForm", true, SettingsHandlers::submitForm);
    }

    /**
     * A new address (EMAIL_INVALID, EMAIL_BLOCKED, EMAIL_IN_USE — the own current one too): it
     * replaces the old one unconfirmed, and the confirmation mail goes to it, so the e-mail status
     * reads "unconfirmed" until its link is followed.
     */
    static ObjectNode changeEmail(Call call) throws ApiError {
        String email = call.string("email") == null ? "" : call.string("email").trim();
        Store store = call.store();
        synchronized (store) {
            RegistrationHandlers.checkEmail(store, email);
            String domain = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT);
            if (BLOCKED_DOMAINS.contains(domain)) {
                throw new ApiError("EMAIL_BLOCKED", "Adressen dieses Anbieters können nicht verwendet werden.");
            }
            Member m = call.member();
            m.email = email;
            m.emailVerified = false;
            MailModule.of(store).sendVerification(m, call.mediaBase());
            return call.reply();
        }
    }

    /** The new password under the sign-up rules (PASSWORD_EMPTY, PASSWORD_SHORT, PASSWORD_INVALID). */
    static ObjectNode changePassword(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member m = call.member();
            String password = call.string("password");
            RegistrationHandlers.checkPassword(password, m.username);
            m.password = password;
            return call.reply();
        }
    }

    /** The home place (place_id of geodata.query); the member's city becomes the place's. */
    static ObjectNode setCoreSettings(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            if (call.has("place_id")) {
                JsonNode place = GeoHandlers.place(call.integer("place_id", 0));
                if (place == null) {
                    throw new ApiError("PLACE_NOT_FOUND", "Diesen Ort kennen wir nicht.");
                }
                call.member().city = place.path("city").asText();
            }
            return call.reply();
        }
    }

    /** Deletes the account when the password is right (DELETE_PASSWORD_INVALID otherwise) and ends all its sessions. */
    static ObjectNode deleteAccount(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member m = call.member();
            String password = call.string("password");
            if (password == null || !password.equals(m.password)) {
                throw new ApiError("DELETE_PASSWORD_INVALID", "Das Passwort ist falsch.");
            }
            m.cancelled = true;
            store.revokeAllTokens(m);
            return call.reply();
        }
    }

    static ObjectNode getNotificationSettings(Call call) {
        Store store = call.store();
        synchronized (store) {
            ObjectNode out = call.reply();
            out.set("sections", SettingsModule.of(store).notificationSections(call.member()));
            return out;
        }
    }

    /** key and state (one of the setting's option values); SETTING_INVALID otherwise. */
    static ObjectNode setNotificationSetting(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            if (!call.has("state")
                    || !SettingsModule.of(store).setNotification(call.member(), call.string("key"), call.integer("state", -1))) {
                throw new ApiError("SETTING_INVALID", "Diese Einstellung gibt es nicht.");
            }
            return call.reply();
        }
    }

    static ObjectNode getMiscSettings(Call call) {
        Store store = call.store();
        synchronized (store) {
            ObjectNode out = call.reply();
            out.put("messages_options_blur_images", SettingsModule.of(store).blurImages(call.member()));
            return out;
        }
    }

    static ObjectNode saveMiscSettings(Call call) {
        Store store = call.store();
        synchronized (store) {
            if (call.has("messages_options_blur_images")) {
                SettingsModule.of(store).setBlurImages(call.member(), call.bool("messages_options_blur_images", true));
            }
            return call.reply();
        }
    }

    /** A message to the support team (subject, comment); an empty comment is refused (HELP_FORM_EMPTY). */
    static ObjectNode submitForm(Call call) throws ApiError {
        String comment = call.string("comment");
        if (comment == null || comment.trim().isEmpty()) {
            throw new ApiError("HELP_FORM_EMPTY", "Bitte schreib uns eine Nachricht.");
        }
        Store store = call.store();
        synchronized (store) {
            String subject = call.string("subject");
            SettingsModule.of(store).addSupportRequest(call.member(), subject == null ? "" : subject, comment, store.now());
            return call.reply();
        }
    }
}
