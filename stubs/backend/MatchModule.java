// Part of the backend replacement (stubs/) for local runs and tests: top matches, search and their saved filters.
package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Who a member may find: members of the gender the member seeks who seek the member's gender,
 * not cancelled, not hidden by the ignore list (SocialModule). Top matches are those of them with
 * a quiz match (QuizModule) of at least {@link #TOP_MATCH_MIN} percent. Each member keeps a match
 * filter (sort, distance, age range; settings.saveFilterSettings) and a search filter (distance,
 * age range, photo, smoker, children; the last search.appSearch that sent one), and the top
 * matches already seen. Obtain with {@link #of(Store)}; guard calls with the store's lock.
 */
public class MatchModule {
    public static final int TOP_MATCH_MIN = 50;
    public static final int AGE_MIN = 18;
    public static final int AGE_MAX = 99;
    /** Sort orders of the match filter: newest members first, or highest match first. */
    public static final int SORT_NEWEST = 0;
    public static final int SORT_MATCH = 1;
    /** Values of the smoker and children filters and of the SMOKER / KIDS profile fields. */
    public static final int ANY = 0;
    public static final int YES = 1;
    public static final int NO = 2;

    /** The top-matches filter; distance 0 means any distance. */
    public static final class MatchFilter {
        public int sort = SORT_NEWEST;
        public int distance;
        public int ageFrom = AGE_MIN;
        public int ageTo = AGE_MAX;

        boolean narrows() {
            return distance > 0 || ageFrom > AGE_MIN || ageTo < AGE_MAX;
        }
    }

    /** The search filter. */
    public static final class SearchFilter {
        public int distance;
        public int ageFrom = AGE_MIN;
        public int ageTo = AGE_MAX;
        public boolean hasImage;
        public int smoker = ANY;
        public int kids = ANY;
    }

    private final Store store;
    private final Map<Integer, MatchFilter> matchFilters = new HashMap<>();
    private final Map<Integer, SearchFilter> searchFilters = new HashMap<>();
    private final Map<Integer, Set<Integer>> seenTopMatches = new HashMap<>();

    private MatchModule(Store store) {
        this.store = store;
    }

    public static MatchModule of(Store store) {
        return store.module(MatchModule.class, () -> new MatchModule(store));
    }

    public MatchFilter matchFilter(Member m) {
        return matchFilters.computeIfAbsent(m.userId, k -> new MatchFilter());
    }

    public SearchFilter searchFilter(Member m) {
        return searchFilters.computeIfAbsent(m.userId, k -> new SearchFilter());
    }

    /** Members m may find, newest (highest user id) first. */
    public List<Member> candidates(Member m) {
        SocialModule social = SocialModule.of(store);
        List<Member> out = new ArrayList<>();
        for (Member o : store.members()) {
            if (o.userId != m.userId && !o.cancelled && o.gender == m.searchGender && o.searchGender == m.gender
                    && !social.hides(m, o)) {
                out.add(o);
            }
        }
        out.sort(Comparator.comparingInt((Member o) -> o.userId).reversed());
        return out;
    }

    /** m's top matches before the filter, highest match first (newest first among equals). */
    public List<Member> topMatches(Member m) {
        QuizModule quiz = QuizModule.of(store);
        List<Member> out = new ArrayList<>();
        for (Member o : candidates(m)) {
            if (quiz.match(m.userId, o.userId) >= TOP_MATCH_MIN) {
                out.add(o);
            }
        }
        out.sort(Comparator.comparingDouble((Member o) -> quiz.match(m.userId, o.userId)).reversed());
        return out;
    }

    /** The top matches within m's match filter, in its sort order. */
    public List<Member> filteredTopMatches(Member m) {
        MatchFilter f = matchFilter(m);
        List<Member> out = new ArrayList<>();
        for (Member o : topMatches(m)) {
            if (withinAgeAndDistance(m, o, f.ageFrom, f.ageTo, f.distance)) {
                out.add(o);
            }
        }
        if (f.sort == SORT_NEWEST) {
            out.sort(Comparator.comparingInt((Member o) -> o.userId).reversed());
        }
        return out;
    }

    /** The members m's search filter lets through, highest match first (newest first among equals). */
    public List<Member> search(Member m) {
        SearchFilter f = searchFilter(m);
        ProfileModule profile = ProfileModule.of(store);
        QuizModule quiz = QuizModule.of(store);
        List<Member> out = new ArrayList<>();
        for (Member o : candidates(m)) {
            if (withinAgeAndDistance(m, o, f.ageFrom, f.ageTo, f.distance)
                    && (!f.hasImage || o.hasPhoto())
                    && (f.smoker == ANY || profile.intValue(o, "SMOKER") == f.smoker)
                    && (f.kids == ANY || profile.intValue(o, "KIDS") == f.kids)) {
                out.add(o);
            }
        }
        out.sort(Comparator.comparingDouble((Member o) -> quiz.match(m.userId, o.userId)).reversed());
        return out;
    }

    private boolean withinAgeAndDistance(Member m, Member o, int ageFrom, int ageTo, int distance) {
        int age = o.age(store.today());
        return age >= ageFrom && age <= ageTo
                && (distance <= 0 || ProfileModule.Distances.km(m.city, o.city) <= distance);
    }

    /** Top matches m has not been shown yet (num_qagame_topmatch). */
    public int newTopMatches(Member m) {
        int n = 0;
        for (Member o : topMatches(m)) {
            if (!isSeen(m, o)) {
                n++;
            }
        }
        return n;
    }

    public boolean isSeen(Member m, Member topMatch) {
        return seenTopMatches.getOrDefault(m.userId, Set.of()).contains(topMatch.userId);
    }

    /** Marks all of m's current top matches as shown. */
    public void markTopMatchesSeen(Member m) {
        Set<Integer> seen = seenTopMatches.computeIfAbsent(m.userId, k -> new HashSet<>());
        for (Member o : topMatches(m)) {
            seen.add(o.userId);
        }
    }

    /** The app's SearchFilter shape: {distance|sort|age_from|age_to: {value, is_filtered}, is_filtered, count}. */
    public ObjectNode matchFilterJson(Member m) {
        MatchFilter f = matchFilter(m);
        ObjectNode out = Json.object();
        setting(out, "distance", f.distance, f.distance > 0);
        setting(out, "sort", f.sort, f.sort != SORT_NEWEST);
        setting(out, "age_from", f.ageFrom, f.ageFrom > AGE_MIN);
        setting(out, "age_to", f.ageTo, f.ageTo < AGE_MAX);
        out.put("is_filtered", f.narrows());
        ObjectNode count = out.putObject("count");
        count.put("total", topMatches(m).size());
        count.put("filtered", filteredTopMatches(m).size());
        return out;
    }

    private static void setting(ObjectNode filter, String key, int value, boolean filtered) {
        ObjectNode s = filter.putObject(key);
        s.put("value", value);
        s.put("is_filtered", filtered);
    }

    /** The app's SearchFilter2 shape (flat values). */
    public ObjectNode searchFilterJson(Member m) {
        SearchFilter f = searchFilter(m);
        ObjectNode out = Json.object();
        out.put("distance", f.distance);
        out.put("age_from", f.ageFrom);
        out.put("age_to", f.ageTo);
        out.put("has_image", f.hasImage);
        out.put("is_smoker", f.smoker);
        out.put("kids", f.kids);
        return out;
    }

    /** An age bound kept within AGE_MIN..AGE_MAX; 0 or less (not set) is the given default. */
    static int age(int value, int unset) {
        return value <= 0 ? unset : Math.max(AGE_MIN, Math.min(AGE_MAX, value));
    }
}
