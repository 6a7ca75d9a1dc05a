// Part of the backend replacement (stubs/) for local runs and tests: registration.validateField and registration.register.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * registration.validateField checks one sign-up field (username, email, password; also birthday
 * as yyyy-MM-dd) and answers success or the error type the app shows; registration.register
 * checks them all again, creates the member with the onboarding answers (gender, sought
 * gender, place, birthday and quiz answers) and sends the address confirmation mail. The password rules also serve the change/reset
 * password screens, which validate through the same method.
 */
public final class RegistrationHandlers {
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int USERNAME_MIN_LENGTH = 3;
    public static final int USERNAME_MAX_LENGTH = 40;
    public static final int MIN_AGE = 18;
    private static final Pattern USERNAME = Pattern.compile("[\\p{L}\\p{N}_.-]+");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]{2,}");

    private RegistrationHandlers() {
    }

    public static void register(Api api) {
        api.register("registration.validateField", false, RegistrationHandlers::validateField);
        api.register("registration.register", false, RegistrationHandlers::registerMember);
    }

    static ObjectNode validateField(Call call) throws ApiError {
        String field = call.string("field");
        String value = call.string("value");
        if ("username".equals(field)) {
            checkUsername(call.store(), value);
        } else if ("email".equals(field)) {
            checkEmail(call.store(), value);
        } else if ("password".equals(field)) {
            checkPassword(value, call.string("additional_value"));
        } else if ("birthday".equals(field)) {
            LocalDate birthday;
            try {
                birthday = value == null ? null : LocalDate.parse(value.trim());
            } catch (DateTimeException e) {
                birthday = null;
            }
            checkBirthday(call.store(), birthday);
        } else {
            throw new ApiError("FIELD_UNKNOWN", "Dieses Feld gibt es nicht.");
        }
        return call.reply();
    }

    static ObjectNode registerMember(Call call) throws ApiError {
        Store store = call.store();
        String username = call.string("reg_username");
        String email = call.string("reg_email");
        String password = call.string("reg_password");
        int gender = call.integer("reg_gender", 0);
        int lookFor = call.integer("reg_look_for", 0);
        LocalDate birthday;
        try {
            birthday = LocalDate.of(call.integer("reg_byear", 0), call.integer("reg_bmonth", 0),
                    call.integer("reg_bday", 0));
        } catch (DateTimeException e) {
            birthday = null;
        }
        synchronized (store) {
            checkUsername(store, username);
            checkEmail(store, email);
            checkPassword(password, username);
            if ((gender != 1 && gender != 2) || (lookFor != 1 && lookFor != 2)) {
                throw new ApiError("REGISTRATION_GENDER_INVALID", "Bitte gib dein Geschlecht und das gesuchte Geschlecht an.");
            }
            JsonNode place = GeoHandlers.place(call.integer("reg_place_id", 0));
            if (place == null) {
                throw new ApiError("REGISTRATION_PLACE_INVALID", "Bitte gib deinen Wohnort an.");
            }
            checkBirthday(store, birthday);
            QuizModule quiz = QuizModule.of(store);
            Map<Integer, QuizModule.Answer> answers = quiz.parseAnswers(0, call.param("reg_questions"));

            Member m = new Member();
            m.username = username.trim();
            m.email = email.trim();
            m.password = password;
            m.gender = gender;
            m.searchGender = lookFor;
            m.city = place.path("city").asText();
            m.birthday = birthday;
            m.emailVerified = false;
            store.addMember(m);
            quiz.importAnswers(m.userId, answers);
            MailModule.of(store).sendVerification(m, call.mediaBase());

            ObjectNode out = call.reply();
            out.put("user_id", m.userId);
            return out;
        }
    }

    /** REGISTRATION_EMPTY_FIELD, USERNAME_INVALID (length 3-40; letters, digits, _ . -) or USERNAME_IN_USE. */
    static void checkUsername(Store store, String value) throws ApiError {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            throw new ApiError("REGISTRATION_EMPTY_FIELD", "Bitte gib einen Benutzernamen ein.");
        }
        if (v.length() < USERNAME_MIN_LENGTH || v.length() > USERNAME_MAX_LENGTH || !USERNAME.matcher(v).matches()) {
            throw new ApiError("USERNAME_INVALID", "Der Benutzername enthält ungültige Zeichen.");
        }
        if (store.byUsername(v) != null) {
            throw new ApiError("USERNAME_IN_USE", "Dieser Benutzername ist bereits vergeben.");
        }
    }

    /** REGISTRATION_EMPTY_FIELD, EMAIL_INVALID or EMAIL_IN_USE (any member's address, case-insensitive). */
    static void checkEmail(Store store, String value) throws ApiError {
        String v = value == null ? "" : value.trim();
        if (v.isEmpty()) {
            throw new ApiError("REGISTRATION_EMPTY_FIELD", "Bitte gib deine E-Mail-Adresse ein.");
        }
        if (!EMAIL.matcher(v).matches()) {
            throw new ApiError("EMAIL_INVALID", "Bitte gib eine gültige E-Mail-Adresse ein.");
        }
        String key = v.toLowerCase(Locale.ROOT);
        for (Member m : store.members()) {
            if (m.email != null && m.email.toLowerCase(Locale.ROOT).equals(key)) {
                throw new ApiError("EMAIL_IN_USE", "Diese E-Mail-Adresse wird bereits verwendet.");
            }
        }
    }

    /**
     * PASSWORD_EMPTY, PASSWORD_SHORT (under 6 characters) or PASSWORD_INVALID (white space, or the
     * username given as additional value).
     */
    static void checkPassword(String value, String username) throws ApiError {
        if (value == null || value.isEmpty()) {
            throw new ApiError("PASSWORD_EMPTY", "Bitte gib ein Passwort ein.");
        }
        if (value.length() < PASSWORD_MIN_LENGTH) {
            throw new ApiError("PASSWORD_SHORT", "Das Passwort muss mindestens " + PASSWORD_MIN_LENGTH + " Zeichen lang sein.");
        }
        if (value.chars().anyMatch(Character::isWhitespace)
                || (username != null && value.equalsIgnoreCase(username.trim()))) {
            throw new ApiError("PASSWORD_INVALID", "Das Passwort enthält ungültige Zeichen.");
        }
    }

    /** REGISTRATION_BIRTHDAY_INVALID for no date, a future one, or an age under 18. */
    static void checkBirthday(Store store, LocalDate birthday) throws ApiError {
        if (birthday == null || birthday.isAfter(store.today())) {
            throw new ApiError("REGISTRATION_BIRTHDAY_INVALID", "Bitte gib dein Geburtsdatum an.");
        }
        if (birthday.plusYears(MIN_AGE).isAfter(store.today())) {
            throw new ApiError("REGISTRATION_BIRTHDAY_INVALID", "Du musst mindestens " + MIN_AGE + " Jahre alt sein.");
        }
    }
}
