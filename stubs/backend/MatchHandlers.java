// Part of the backend replacement (stubs/) for local runs and tests: qagame top matches, search.appSearch and the match filter settings.
package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;

/**
 * qagame.getFilteredTopMatches, qagame.getTopMatches, search.appSearch, settings.saveFilterSettings
 * and settings.getFilterSettings, over {@link MatchModule}. Lists take page (from 1) and per_page.
 */
public final class MatchHandlers {
    private MatchHandlers() {
    }

    public static void register(Api api) {
        api.register("qagame.getFilteredTopMatches", true, MatchHandlers::filteredTopMatches);
        api.register("qagame.getTopMatches", true, MatchHandlers::topMatches);
        api.register("search.appSearch", true, MatchHandlers::search);
        api.register("settings.saveFilterSettings", true, MatchHandlers::saveFilterSettings);
        api.register("settings.getFilterSettings", true, MatchHandlers::getFilterSettings);
    }

    /**
     * The top matches under the saved match filter, with the filter itself; unseen ones carry
     * "new". Unless dont_check is true, they count as seen afterwards (num_qagame_topmatch).
     */
    static ObjectNode filteredTopMatches(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            MatchModule matches = MatchModule.of(store);
            ObjectNode out = page(call, matches.filteredTopMatches(me), true);
            out.put("unread_count", matches.newTopMatches(me));
            out.set("filter", matches.matchFilterJson(me));
            if (!call.bool("dont_check", false)) {
                matches.markTopMatchesSeen(me);
            }
            return out;
        }
    }

    /** All top matches, highest match first, without the filter. */
    static ObjectNode topMatches(Call call) {
        Store store = call.store();
        synchronized (store) {
            return page(call, MatchModule.of(store).topMatches(call.member()), true);
        }
    }

    /**
     * Search: a request carrying the filter (filterDistance, filterAgeFrom, filterAgeTo,
     * filterHasImage, filterSmoker, filterKids) replaces the member's search filter; one without
     * it (later pages, pull-to-refresh) uses the saved one. The reply echoes the filter in force.
     */
    static ObjectNode search(Call call) {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            MatchModule matches = MatchModule.of(store);
            MatchModule.SearchFilter f = matches.searchFilter(me);
            if (call.has("filterAgeFrom") || call.has("filterAgeTo") || call.has("filterDistance")
                    || call.has("filterHasImage") || call.has("filterSmoker") || call.has("filterKids")) {
                int from = MatchModule.age(call.integer("filterAgeFrom", 0), MatchModule.AGE_MIN);
                int to = MatchModule.age(call.integer("filterAgeTo", 0), MatchModule.AGE_MAX);
                f.ageFrom = Math.min(from, to);
                f.ageTo = Math.max(from, to);
                f.distance = Math.max(0, call.integer("filterDistance", 0));
                f.hasImage = call.bool("filterHasImage", false);
                f.smoker = choice(call.integer("filterSmoker", MatchModule.ANY));
                f.kids = choice(call.integer("filterKids", MatchModule.ANY));
            }
            ObjectNode out = page(call, matches.search(me), false);
            out.set("filter", matches.searchFilterJson(me));
            return out;
        }
    }

    /**
     * Saves the match filter; a key sent as null goes back to its default, a key left out stays
     * as it was.
     */
    static ObjectNode saveFilterSettings(Call call) {
        Store store = call.store();
        synchronized (store) {
            MatchModule.MatchFilter f = MatchModule.of(store).matchFilter(call.member());
            MatchModule.MatchFilter defaults = new MatchModule.MatchFilter();
            if (call.params().has("filter_matches_sort")) {
                int sort = call.integer("filter_matches_sort", defaults.sort);
                f.sort = sort == MatchModule.SORT_MATCH ? MatchModule.SORT_MATCH : MatchModule.SORT_NEWEST;
            }
            if (call.params().has("filter_matches_distance")) {
                f.distance = Math.max(0, call.integer("filter_matches_distance", defaults.distance));
            }
            int from = f.ageFrom;
            int to = f.ageTo;
            if (call.params().has("filter_matches_age_from")) {
                from = MatchModule.age(call.integer("filter_matches_age_from", 0), defaults.ageFrom);
            }
            if (call.params().has("filter_matches_age_to")) {
                to = MatchModule.age(call.integer("filter_matches_age_to", 0), defaults.ageTo);
            }
            f.ageFrom = Math.min(from, to);
            f.ageTo = Math.max(from, to);
            return call.reply();
        }
    }

    static ObjectNode getFilterSettings(Call call) {
        Store store = call.store();
        synchronized (store) {
            ObjectNode out = call.reply();
            out.set("filter", MatchModule.of(store).matchFilterJson(call.member()));
            return out;
        }
    }

    /** 1 (yes) or 2 (no); anything else is 0 (either). */
    private static int choice(int value) {
        return value == MatchModule.YES || value == MatchModule.NO ? value : MatchModule.ANY;
    }

    /** One page of users (the shared User shape with member_status and match_percentage) and the total. */
    private static ObjectNode page(Call call, List<Member> all, boolean markNew) {
        Store store = call.store();
        Member me = call.member();
        MatchModule matches = MatchModule.of(store);
        QuizModule quiz = QuizModule.of(store);
        int perPage = Math.max(1, call.integer("per_page", 20));
        int page = Math.max(1, call.integer("page", 1));
        ObjectNode out = call.reply();
        ArrayNode users = out.putArray("users");
        for (int i = (page - 1) * perPage; i < all.size() && i < page * perPage; i++) {
            Member m = all.get(i);
            ObjectNode u = m.publicJson(call.mediaBase(), store.today());
            u.put("member_status", m.hasPaid);
            u.put("match_percentage", quiz.match(me.userId, m.userId));
            u.put("distance", ProfileModule.Distances.km(me.city, m.city));
            if (markNew && !matches.isSeen(me, m)) {
                u.put("new", 1);
            }
            users.add(u);
        }
        out.put("total", all.size());
        return out;
    }
}
