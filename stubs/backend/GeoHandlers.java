// Part of the backend replacement (stubs/) for local runs and tests: geodata.query over a small German place list.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * geodata.query: the places (the app's "Place" shape: place_id, name, zip, city, country) whose
 * postal code starts with a numeric query, or whose name or city contains a text query, best
 * matches first. The list (with each place's lat/lon for distances) is read once from
 * {@code /backend/places.json}; nothing found gives an empty "suggestions" list.
 */
public final class GeoHandlers {
    public static final String PLACES_RESOURCE = "/backend/places.json";
    /** Suggestions given for one query at most. */
    static final int MAX_SUGGESTIONS = 10;

    private static List<JsonNode> places;

    private GeoHandlers() {
    }

    public static void register(Api api) {
        api.register("geodata.query", false, GeoHandlers::query);
    }

    /** The place with this id, or null. */
    public static JsonNode place(int placeId) {
        for (JsonNode p : places()) {
            if (p.path("place_id").asInt() == placeId) {
                return p;
            }
        }
        return null;
    }

    /** The first place of a city (a member's place, as members keep only their city), or null. */
    public static JsonNode placeOfCity(String city) {
        for (JsonNode p : places()) {
            if (p.path("city").asText().equals(city)) {
                return p;
            }
        }
        return null;
    }

    /** Great-circle distance of two places in km (their lat/lon). */
    public static double distanceKm(JsonNode a, JsonNode b) {
        double lat1 = Math.toRadians(a.path("lat").asDouble());
        double lat2 = Math.toRadians(b.path("lat").asDouble());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.path("lon").asDouble() - a.path("lon").asDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    static ObjectNode query(Call call) {
        String query = call.string("query");
        String q = query == null ? "" : query.trim().toLowerCase(Locale.GERMANY);
        List<JsonNode> starts = new ArrayList<>();
        List<JsonNode> contains = new ArrayList<>();
        if (!q.isEmpty()) {
            boolean numeric = q.chars().allMatch(Character::isDigit);
            for (JsonNode p : places()) {
                String zip = p.path("zip").asText();
                String name = p.path("name").asText().toLowerCase(Locale.GERMANY);
                String city = p.path("city").asText().toLowerCase(Locale.GERMANY);
                String place = name.startsWith(zip) ? name.substring(zip.length()).trim() : name;
                if (numeric) {
                    if (zip.startsWith(q)) {
                        starts.add(p);
                    }
                } else if (city.startsWith(q) || place.startsWith(q)) {
                    starts.add(p);
                } else if (city.contains(q) || place.contains(q)) {
                    contains.add(p);
                }
            }
        }
        starts.addAll(contains);
        ObjectNode out = call.reply();
        ArrayNode suggestions = out.putArray("suggestions");
        for (int i = 0; i < starts.size() && i < MAX_SUGGESTIONS; i++) {
            suggestions.add(starts.get(i).deepCopy());
        }
        return out;
    }

    private static synchronized List<JsonNode> places() {
        if (places == null) {
            try (InputStream in = GeoHandlers.class.getResourceAsStream(PLACES_RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(PLACES_RESOURCE + " not found on the class path");
                }
                List<JsonNode> list = new ArrayList<>();
                Json.MAPPER.readTree(in).forEach(list::add);
                places = list;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return places;
    }
}
