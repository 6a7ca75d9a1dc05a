// Part of the backend replacement (stubs/) for local runs and tests: the pre-sign-up quiz (qagame.getOnboarding, qagame.findTopMatchesForTempUser).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * qagame.getOnboarding gives the onboarding questions of the QUIZ module; qagame.findTopMatchesForTempUser
 * takes the answers of someone not yet registered (ANSWERS, GENDER, SEARCH_GENDER, PLACE_ID,
 * BIRTHDAY) and gives the members they would match best, each with the match percentage computed
 * from those answers against the member's own, the zip of the member's city and its distance.
 */
public final class OnboardingHandlers {
    /** Members shown as the teaser of matches. */
    static final int MAX_TEMP_MATCHES = 12;

    private OnboardingHandlers() {
    }

    public static void register(Api api) {
        api.register("qagame.getOnboarding", false, OnboardingHandlers::onboarding);
        api.register("qagame.findTopMatchesForTempUser", false, OnboardingHandlers::tempMatches);
    }

    static ObjectNode onboarding(Call call) {
        ObjectNode out = call.reply();
        ArrayNode questions = out.putArray("questions");
        for (QuizModule.Question q : QuizModule.of(call.store()).onboardingQuestions()) {
            questions.add(QuizModule.questionJson(q));
        }
        return out;
    }

    /**
     * Members of the sought gender who seek the temp user's gender (when given as 1 or 2), not
     * cancelled or locked, best match first, then those in the temp user's city, then by id.
     */
    static ObjectNode tempMatches(Call call) throws ApiError {
        Store store = call.store();
        int gender = call.integer("GENDER", 0);
        int searchGender = call.integer("SEARCH_GENDER", 0);
        JsonNode place = GeoHandlers.place(call.integer("PLACE_ID", 0));
        String city = place == null ? null : place.path("city").asText();
        QuizModule quiz = QuizModule.of(store);
        synchronized (store) {
            Map<Integer, QuizModule.Answer> answers = quiz.parseAnswers(0, call.param("ANSWERS"));
            Map<Member, Double> matches = new LinkedHashMap<>();
            for (Member m : store.members()) {
                if (m.cancelled || m.emailLocked
                        || ((searchGender == 1 || searchGender == 2) && m.gender != searchGender)
                        || ((gender == 1 || gender == 2) && m.searchGender != gender)) {
                    continue;
                }
                matches.put(m, quiz.match(answers, m.userId));
            }
            List<Member> ranked = new ArrayList<>(matches.keySet());
            ranked.sort(Comparator.<Member>comparingDouble(m -> -matches.get(m))
                    .thenComparing(m -> city == null || !city.equals(m.city))
                    .thenComparingInt(m -> m.userId));
            ObjectNode out = call.reply();
            ArrayNode users = out.putArray("users");
            for (int i = 0; i < ranked.size() && i < MAX_TEMP_MATCHES; i++) {
                Member m = ranked.get(i);
                ObjectNode u = m.publicJson(call.mediaBase(), store.today());
                u.put("match_percentage", matches.get(m));
                JsonNode home = GeoHandlers.placeOfCity(m.city);
                if (home != null) {
                    u.put("zip", home.path("zip").asText());
                    if (place != null) {
                        u.put("distance", Math.round(GeoHandlers.distanceKm(place, home)));
                    }
                }
                users.add(u);
            }
            return out;
        }
    }
}
