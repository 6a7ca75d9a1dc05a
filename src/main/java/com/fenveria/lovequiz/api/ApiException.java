/*
 * Carries an error the API returned: the server's message becomes the exception message, and its
 * error name is mapped onto ApiErrorType, with UNKNOWN for any name the enum lacks.
 * ApiResponse.getError builds one from the "error" object of an answer that isn't a success.
 */
package com.fenveria.lovequiz.api;

/**
 * An error the API answered with; its type is the server's error name.
 */
public class ApiException extends Exception {
    private final ApiErrorType type;

    public ApiException(String message, ApiErrorType type) {
        super(message);
        this.type = type;
    }

    public ApiErrorType getType() {
        return type;
    }

    public enum ApiErrorType {
        UNKNOWN,
        AUTH_TOKEN,
        MISSING_AUTH_TOKEN,
        SOFTWARE_UPDATE_REQUIRED,
        USER_NOT_FOUND,
        USER_CANCELLED,
        USERNAME_INVALID,
        USERNAME_IN_USE,
        PASSWORD_INVALID,
        PASSWORD_EMPTY,
        PASSWORD_SHORT,
        RESET_KEY_INVALID,
        EMAIL_IN_USE,
        EMAIL_BLOCKED,
        EMAIL_INVALID,
        EMAIL_VERIFY_EXCEPTION,
        REGISTRATION_EMPTY_FIELD,
        DELETE_PASSWORD_INVALID,
        THREAD_NOT_FOUND,
        THREAD_NOT_ACCESSIBLE,
        VCARD_USER_NOT_FOUND,
        VCARD_USER_LOCKED,
        VCARD_USER_DELETED,
        MAX_BOOKMARKS_EXCEEDED,
        BOOKMARK_IS_MYSELF,
        USER_IS_MYSELF,
        MYSELF_HAS_NO_IMAGE,
        USER_HAS_NO_IMAGE,
        PURCHASE_FAILED;

        /**
         * The type of a server error name; UNKNOWN for a name the app doesn't know.
         */
        public static ApiErrorType fromName(String name) {
            for (ApiErrorType type : values()) {
                // The match is exact and case-sensitive against the constant names:
                // "USER_NOT_FOUND" matches, while "user_not_found" or a null name falls through to
                // UNKNOWN.
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
