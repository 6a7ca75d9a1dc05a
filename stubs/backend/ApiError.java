// Part of the backend replacement for local runs and tests.
package backend;

import java.util.HashMap;
import java.util.Map;

/** An error reply: {"result":"error","error":{"type":..,"message":..}}. */
public class ApiError extends Exception {
    private static final long serialVersionUID = 1L;
    private static final Map<String, String> DEFAULT_MESSAGES = new HashMap<>();
    static {
        DEFAULT_MESSAGES.put("SIGNATURE_INVALID", "Die Signatur der Anfrage ist ungültig.");
        DEFAULT_MESSAGES.put("UNKNOWN_METHOD", "Diese Funktion ist unbekannt.");
        DEFAULT_MESSAGES.put("MISSING_AUTH_TOKEN", "Bitte melde dich an.");
        DEFAULT_MESSAGES.put("AUTH_TOKEN", "Deine Sitzung ist abgelaufen. Bitte melde dich erneut an.");
        DEFAULT_MESSAGES.put("USERNAME_INVALID", "Bitte gib einen gültigen Benutzernamen ein.");
        DEFAULT_MESSAGES.put("USER_NOT_FOUND", "Dieses Mitglied wurde nicht gefunden.");
        DEFAULT_MESSAGES.put("USER_CANCELLED", "Diese Mitgliedschaft wurde gekündigt.");
        DEFAULT_MESSAGES.put("PASSWORD_INVALID", "Das Passwort ist falsch.");
        DEFAULT_MESSAGES.put("INTERNAL_ERROR", "Ein interner Fehler ist aufgetreten.");
    }

    private final String type;

    public ApiError(String type, String message) {
        super(message);
        this.type = type;
    }

    /** Uses a stock German message for the type (or a generic one). */
    public ApiError(String type) {
        this(type, DEFAULT_MESSAGES.getOrDefault(type, "Die Anfrage konnte nicht ausgeführt werden."));
    }

    public String type() {
        return type;
    }
}
