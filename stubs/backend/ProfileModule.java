// Part of the backend replacement (stubs/) for local runs and tests: the members' profile fields (vcard) and favourite media.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * The profile fields of every member, obtained with {@link #of(Store)}; guard calls with the store
 * lock. The catalogue (sections, fields, options, autocomplete entries, favourite media) and seed
 * values come from {@code /backend/profile.json}.
 * <p>
 * Field types: text, multilineText (String); select, multiselect (bitmask), range (int; 0 = no
 * value); autocomplete (list of entry ids); favorite_media (list of media ids); zodiac (computed
 * from the birthday, read-only).
 * <p>
 * {@link #profileJson} builds vcard.getSimpleProfileData (own and others' profiles, the app's
 * UserProfile shape). Other modules fill their parts of {@code relationstocurrentuser} (bookmark,
 * photo vote, smiley, match, ...) and record visits through {@link #addRelationPart}.
 */
public final class ProfileModule {
    public static final String RESOURCE = "/backend/profile.json";
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+\\.[\\w.]+");
    private static final Pattern LINK = Pattern.compile("(?i)(https?://|www\\.)\\S+");
    private static final Pattern PHONE = Pattern.compile("\\d[\\d /-]{5,}\\d");

    /**
     * Fills (or overwrites) keys of relationstocurrentuser when {@code viewer} opens the profile of
     * another member {@code target}; may also record the visit. Called with the store lock held.
     */
    public interface RelationPart {
        void fill(Store store, Member viewer, Member target, ObjectNode relation);
    }

    private static final List<RelationPart> RELATION_PARTS = new CopyOnWriteArrayList<>();

    /** Adds a filler of relationstocurrentuser (once, e.g. from your handlers' register()). */
    public static void addRelationPart(RelationPart part) {
        if (!RELATION_PARTS.contains(part)) {
            RELATION_PARTS.add(part);
        }
    }

    /** One profile field of the catalogue. */
    public static final class Field {
        public final String key;
        public final String name;
        public final String type;
        public final String sectionKey;
        final JsonNode spec;

        Field(JsonNode spec, String sectionKey) {
            this.spec = spec;
            this.key = spec.get("key").asText();
            this.name = spec.get("name").asText();
            this.type = spec.get("type").asText();
            this.sectionKey = sectionKey;
        }
    }

    /** An autocomplete entry; custom entries (approved false) are added by members. */
    record Entry(int id, String name, boolean approved) {
    }

    private final Store store;
    private final JsonNode catalogue;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final Map<String, List<Entry>> entries = new HashMap<>();
    private final Map<Integer, JsonNode> favoriteMedia = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> values = new HashMap<>();
    private int nextEntryId = 9001;
    private boolean mediaStored;

    private ProfileModule(Store store) {
        this.store = store;
        try (InputStream in = ProfileModule.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " not found on the class path");
            }
            catalogue = Json.MAPPER.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonNode section : catalogue.get("sections")) {
            for (JsonNode f : section.get("fields")) {
                Field field = new Field(f, section.get("key").asText());
                fields.put(field.key, field);
                if (f.has("items")) {
                    List<Entry> list = new ArrayList<>();
                    f.get("items").forEach(i -> list.add(new Entry(i.get("id").asInt(), i.get("name").asText(), true)));
                    entries.put(field.key, list);
                }
            }
        }
        catalogue.get("favorite_media").forEach(m -> favoriteMedia.put(m.get("media_id").asInt(), m));
        Iterator<Map.Entry<String, JsonNode>> it = catalogue.get("values").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            Map<String, Object> map = new HashMap<>();
            e.getValue().fields().forEachRemaining(v -> {
                if (v.getValue().isArray()) {
                    List<Integer> ids = new ArrayList<>();
                    v.getValue().forEach(x -> ids.add(x.asInt()));
                    map.put(v.getKey(), ids);
                } else if (v.getValue().isInt()) {
                    map.put(v.getKey(), v.getValue().asInt());
                } else {
                    map.put(v.getKey(), v.getValue().asText());
                }
            });
            values.put(Integer.parseInt(e.getKey()), map);
        }
    }

    public static ProfileModule of(Store store) {
        return store.module(ProfileModule.class, () -> new ProfileModule(store));
    }

    /** Registers vcard.* and favorite.media.itemSearch (one line in BackendServer). */
    public static void register(Api api) {
        ProfileHandlers.register(api);
    }

    // ---- values ----

    public Field field(String key) {
        return key == null ? null : fields.get(key);
    }

    /** A stored value: String, Integer or List&lt;Integer&gt;; null when unset. */
    public Object value(Member m, String key) {
        synchronized (store) {
            return values.getOrDefault(m.userId, Map.of()).get(key);
        }
    }

    /** An int field's value (select, multiselect, range), 0 when unset. E.g. intValue(m, "SMOKER"). */
    public int intValue(Member m, String key) {
        Object v = value(m, key);
        return v instanceof Integer i ? i : 0;
    }

    void put(Member m, String key, Object value) {
        synchronized (store) {
            Map<String, Object> map = values.computeIfAbsent(m.userId, k -> new HashMap<>());
            if (value == null || Integer.valueOf(0).equals(value) || (value instanceof List<?> l && l.isEmpty())) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    List<Integer> ids(Member m, String key) {
        Object v = value(m, key);
        return v instanceof List<?> ? new ArrayList<>((List<Integer>) v) : new ArrayList<>();
    }

    // ---- the vcard ----

    /** vcard.getSimpleProfileData of {@code target} as {@code viewer} sees it. */
    public ObjectNode profileJson(Member viewer, Member target, String mediaBase) {
        synchronized (store) {
            boolean own = viewer.userId == target.userId;
            LocalDate today = store.today();
            MediaModule media = MediaModule.of(store);
            ObjectNode out = Json.object();

            ObjectNode user = out.putObject("user");
            user.put("user_id", target.userId);
            user.put("username", target.username);
            user.put("age", target.age(today));
            user.put("gender", target.gender);
            user.put("zip", "");
            user.put("city", target.city);
            user.put("online", own ? 1 : 0);
            user.put("premium", target.hasPaid);
            user.put("systemuser", false);
            if (target.pathId != null) {
                user.put("path_id", target.pathId);
                user.put("media_id", media.coverMediaId(target));
                user.put("web_path_90", target.webPath(mediaBase, 90));
                user.put("web_path_205", target.webPath(mediaBase, 205));
                user.put("web_path_400", target.webPath(mediaBase, 400));
            }

            ObjectNode background = media.backgroundJson(target, mediaBase);
            if (background != null) {
                out.set("profilebackground", background);
            }

            ObjectNode relation = out.putObject("relationstocurrentuser");
            relation.put("distance", own ? 0 : Distances.km(viewer.city, target.city));
            relation.put("current_user_is_ignored", false);
            relation.put("current_user_member_status", viewer.hasPaid);
            relation.put("qa_request_send", false);
            relation.put("fotoflirtvoted", false);
            relation.put("isbookmarked", false);
            relation.put("greetingstatus", 1);
            relation.putObject("match").put("match", 0.0);
            if (!own) {
                for (RelationPart part : RELATION_PARTS) {
                    part.fill(store, viewer, target, relation);
                }
            }

            ArrayNode sections = out.putArray("sections");
            ObjectNode images = sections.addObject();
            images.put("key", "imagesSection");
            images.put("name", "Fotos");
            images.put("iseditable", own);
            ObjectNode imageCell = images.putArray("cells").addObject();
            imageCell.put("key", "images");
            imageCell.put("isaddable", own);
            imageCell.put("allowfullscreen", true);
            imageCell.set("value", media.imagesJson(target, mediaBase));

            for (JsonNode s : catalogue.get("sections")) {
                ObjectNode section = Json.object();
                section.put("key", s.get("key").asText());
                section.put("name", s.get("name").asText());
                section.put("iseditable", own);
                ArrayNode cells = section.putArray("cells");
                for (JsonNode f : s.get("fields")) {
                    ObjectNode cell = viewCell(fields.get(f.get("key").asText()), target, mediaBase, today);
                    if (own || cell.hasNonNull("value") && !(cell.get("value").isArray() && cell.get("value").isEmpty())) {
                        cells.add(cell);
                    }
                }
                if (!cells.isEmpty()) {
                    sections.add(section);
                }
            }

            ArrayNode achievements = out.putArray("remaining_achievements");
            if (own) {
                if (target.pathId == null) {
                    achievement(achievements, "picture", "imagesSection", "Mit Foto bekommst du viel mehr Aufmerksamkeit.", "Foto hochladen");
                }
                for (JsonNode s : catalogue.get("sections")) {
                    JsonNode a = s.get("achievement");
                    if (a != null && !a.isNull() && value(target, a.get("field").asText()) == null) {
                        achievement(achievements, a.get("icon").asText(), s.get("key").asText(),
                                a.get("textdesc").asText(), a.get("textbutton").asText());
                    }
                }
            }
            return out;
        }
    }

    private static void achievement(ArrayNode list, String icon, String sectionKey, String text, String button) {
        ObjectNode a = list.addObject();
        a.put("weight", list.size());
        a.put("icon", icon);
        a.put("completed", false);
        a.put("is_premium", false);
        a.put("sectionkey", sectionKey);
        a.put("textdesc", text);
        a.put("textbutton", button);
    }

    /** A profile cell: {key, type (titleText|titleList|textOnly|images), name, value, premiumonly}. */
    private ObjectNode viewCell(Field f, Member m, String mediaBase, LocalDate today) {
        ObjectNode cell = Json.object();
        cell.put("key", f.key);
        cell.put("name", f.name);
        cell.put("premiumonly", false);
        Object v = value(m, f.key);
        switch (f.type) {
            case "multilineText" -> {
                cell.put("type", "textOnly");
                putText(cell, v);
            }
            case "text" -> {
                cell.put("type", "titleText");
                putText(cell, v);
            }
            case "zodiac" -> {
                cell.put("type", "titleText");
                putText(cell, m.birthday == null ? null : Zodiac.of(m.birthday));
            }
            case "select" -> {
                cell.put("type", "titleText");
                putText(cell, optionText(f, intValue(m, f.key)));
            }
            case "range" -> {
                cell.put("type", "titleText");
                int n = intValue(m, f.key);
                putText(cell, n == 0 ? null : n + (f.spec.has("unit") ? " " + f.spec.get("unit").asText() : ""));
            }
            case "multiselect" -> {
                cell.put("type", "titleList");
                ArrayNode list = cell.putArray("value");
                int mask = intValue(m, f.key);
                for (JsonNode o : f.spec.get("possiblevalues")) {
                    if ((mask & o.get("value").asInt()) != 0) {
                        list.add(o.get("text").asText());
                    }
                }
                if (list.isEmpty()) {
                    cell.putNull("value");
                }
            }
            case "autocomplete" -> {
                cell.put("type", "titleList");
                ArrayNode list = cell.putArray("value");
                for (int id : ids(m, f.key)) {
                    Entry e = entry(f.key, id);
                    if (e != null) {
                        list.add(e.name());
                    }
                }
                if (list.isEmpty()) {
                    cell.putNull("value");
                }
            }
            case "favorite_media" -> {
                cell.put("type", "images");
                cell.put("isaddable", true);
                cell.put("allowfullscreen", false);
                ArrayNode list = cell.putArray("value");
                for (int id : ids(m, f.key)) {
                    JsonNode item = favoriteItem(id, mediaBase);
                    if (item != null) {
                        ObjectNode image = list.addObject();
                        image.set("title", item.get("title"));
                        image.set("image_url_small", item.get("image_url_small"));
                        image.set("image_url_medium", item.get("image_url_medium"));
                        image.set("image_url_large", item.get("image_url_large"));
                    }
                }
            }
            default -> throw new IllegalStateException("unknown field type " + f.type);
        }
        return cell;
    }

    private static void putText(ObjectNode cell, Object v) {
        if (v == null) {
            cell.putNull("value");
        } else {
            cell.put("value", v.toString());
        }
    }

    private static String optionText(Field f, int value) {
        for (JsonNode o : f.spec.path("possiblevalues")) {
            if (o.get("value").asInt() == value) {
                return o.get("text").asText();
            }
        }
        return null;
    }

    // ---- edit cells ----

    /** The editable fields of a section in catalogue order (the zodiac is left out); null for an unknown section. */
    public List<Field> sectionFields(String sectionKey) {
        for (JsonNode s : catalogue.get("sections")) {
            if (s.get("key").asText().equals(sectionKey)) {
                List<Field> list = new ArrayList<>();
                for (JsonNode f : s.get("fields")) {
                    Field field = fields.get(f.get("key").asText());
                    if (!field.type.equals("zodiac")) {
                        list.add(field);
                    }
                }
                return list;
            }
        }
        return null;
    }

    /** An edit cell (the app's Question shape): {key, type, name, value, possiblevalues, options}. */
    public ObjectNode editCell(Field f, Member m, String mediaBase) {
        synchronized (store) {
            ObjectNode cell = Json.object();
            cell.put("key", f.key);
            cell.put("type", f.type);
            cell.put("name", f.name);
            ObjectNode options = cell.putObject("options");
            Object v = value(m, f.key);
            switch (f.type) {
                case "text", "multilineText" -> {
                    putText(cell, v);
                    options.put("maxlength", f.spec.get("maxlength").asInt());
                }
                case "select", "multiselect" -> {
                    cell.put("value", intValue(m, f.key));
                    cell.set("possiblevalues", f.spec.get("possiblevalues"));
                    options.put("subtype", f.type.equals("select") ? "singleselect" : "multiselect");
                }
                case "range" -> {
                    cell.put("value", intValue(m, f.key));
                    options.set("range", f.spec.get("range"));
                    options.put("step", f.spec.path("step").asInt(1));
                    options.put("unit", f.spec.path("unit").asText(""));
                }
                case "autocomplete" -> {
                    ArrayNode list = cell.putArray("value");
                    for (int id : ids(m, f.key)) {
                        Entry e = entry(f.key, id);
                        if (e != null) {
                            list.add(entryJson(f.key, e, true));
                        }
                    }
                    options.put("subtype", "multiselect");
                    options.put("custom", f.spec.path("custom").asBoolean());
                    options.put("suggestions", true);
                }
                case "favorite_media" -> {
                    ArrayNode list = cell.putArray("value");
                    for (int id : ids(m, f.key)) {
                        JsonNode item = favoriteItem(id, mediaBase);
                        if (item != null) {
                            list.add(item);
                        }
                    }
                }
                default -> throw new IllegalStateException("not editable: " + f.key);
            }
            return cell;
        }
    }

    // ---- saving ----

    /**
     * Applies vcard.saveProfile's cells [{key, value}] all or nothing. Throws PROFILE_FIELD_UNKNOWN
     * or PROFILE_VALUE_INVALID (with a German message naming the problem) before anything changes.
     */
    public void save(Member m, JsonNode cells) throws ApiError {
        synchronized (store) {
            List<Runnable> changes = new ArrayList<>();
            for (JsonNode c : cells) {
                if (!c.hasNonNull("key")) {
                    continue; // e.g. a removal list whose cell could not be named: nothing to change
                }
                Field f = field(c.get("key").asText());
                if (f == null || f.type.equals("zodiac")) {
                    throw new ApiError("PROFILE_FIELD_UNKNOWN", "Dieses Profilfeld gibt es nicht.");
                }
                JsonNode v = c.get("value");
                changes.add(change(m, f, v == null || v.isNull() ? null : v));
            }
            changes.forEach(Runnable::run);
        }
    }

    private Runnable change(Member m, Field f, JsonNode v) throws ApiError {
        switch (f.type) {
            case "text", "multilineText" -> {
                String text = v == null ? null : v.asText().trim();
                if (text != null) {
                    int max = f.spec.get("maxlength").asInt();
                    if (text.length() > max) {
                        throw invalid(f.name + ": höchstens " + max + " Zeichen.");
                    }
                    if (EMAIL.matcher(text).find() || LINK.matcher(text).find() || PHONE.matcher(text).find()) {
                        throw invalid(f.name + ": Kontaktdaten (E-Mail, Telefonnummer, Links) sind im Profil nicht erlaubt.");
                    }
                }
                String value = text == null || text.isEmpty() ? null : text;
                return () -> put(m, f.key, value);
            }
            case "select", "multiselect", "range" -> {
                int n = v == null ? 0 : v.asInt();
                if (v != null && !v.isNumber() && !v.asText().trim().matches("-?\\d+")) {
                    throw invalid(f.name + ": ungültiger Wert.");
                }
                if (n != 0) {
                    if (f.type.equals("range")) {
                        int min = f.spec.get("range").get(0).asInt();
                        int max = f.spec.get("range").get(1).asInt();
                        if (n < min || n > max) {
                            throw invalid(f.name + ": bitte einen Wert von " + min + " bis " + max + " "
                                    + f.spec.path("unit").asText("") + " wählen.");
                        }
                    } else {
                        int all = 0;
                        boolean known = false;
                        for (JsonNode o : f.spec.get("possiblevalues")) {
                            all |= o.get("value").asInt();
                            known |= o.get("value").asInt() == n;
                        }
                        if (f.type.equals("select") ? !known : (n & ~all) != 0 || n < 0) {
                            throw invalid(f.name + ": ungültige Auswahl.");
                        }
                    }
                }
                return () -> put(m, f.key, n);
            }
            case "autocomplete" -> {
                List<Integer> ids = v == null ? new ArrayList<>() : ids(m, f.key);
                List<String> custom = new ArrayList<>();
                if (v != null) {
                    for (JsonNode id : v.path("add")) {
                        if (entry(f.key, id.asInt()) == null) {
                            throw invalid(f.name + ": unbekannter Eintrag.");
                        }
                        if (!ids.contains(id.asInt())) {
                            ids.add(id.asInt());
                        }
                    }
                    for (JsonNode name : v.path("custom")) {
                        String text = name.asText().trim();
                        if (!f.spec.path("custom").asBoolean()) {
                            throw invalid(f.name + ": bitte einen Eintrag aus der Liste wählen.");
                        }
                        if (text.isEmpty() || text.length() > 40) {
                            throw invalid(f.name + ": Einträge haben 1 bis 40 Zeichen.");
                        }
                        custom.add(text);
                    }
                    for (JsonNode id : v.path("delete")) {
                        ids.remove(Integer.valueOf(id.asInt()));
                    }
                }
                return () -> {
                    for (String name : custom) {
                        int id = entryFor(f.key, name).id();
                        if (!ids.contains(id)) {
                            ids.add(id);
                        }
                    }
                    put(m, f.key, ids);
                };
            }
            case "favorite_media" -> {
                List<Integer> ids = v == null ? new ArrayList<>() : ids(m, f.key);
                if (v != null) {
                    String type = f.spec.get("media").asText();
                    for (JsonNode id : v.path("add")) {
                        JsonNode item = favoriteMedia.get(id.asInt());
                        if (item == null || !item.get("type").asText().equals(type)) {
                            throw invalid(f.name + ": unbekannter Titel.");
                        }
                        if (!ids.contains(id.asInt())) {
                            ids.add(id.asInt());
                        }
                    }
                    for (JsonNode id : v.path("delete")) {
                        ids.remove(Integer.valueOf(id.asInt()));
                    }
                }
                return () -> put(m, f.key, ids);
            }
            default -> throw new IllegalStateException(f.type);
        }
    }

    private static ApiError invalid(String message) {
        return new ApiError("PROFILE_VALUE_INVALID", message);
    }

    // ---- autocomplete entries ----

    private Entry entry(String key, int id) {
        for (Entry e : entries.getOrDefault(key, List.of())) {
            if (e.id() == id) {
                return e;
            }
        }
        return null;
    }

    /** The entry of that name (any case), created unapproved when new. */
    private Entry entryFor(String key, String name) {
        List<Entry> list = entries.computeIfAbsent(key, k -> new ArrayList<>());
        for (Entry e : list) {
            if (e.name().equalsIgnoreCase(name)) {
                return e;
            }
        }
        Entry e = new Entry(nextEntryId++, name, false);
        list.add(e);
        return e;
    }

    private static ObjectNode entryJson(String key, Entry e, boolean added) {
        ObjectNode o = Json.object();
        o.put("profile_data_id", e.id());
        o.put("name", e.name());
        o.put("type", key);
        o.put("approved", e.approved());
        o.put("added", added);
        return o;
    }

    /** vcard.profileAutocompleteFieldSearch: approved entries (and the member's own) whose name contains the query. */
    public ArrayNode searchEntries(Member m, String key, String query) {
        synchronized (store) {
            ArrayNode out = Json.array();
            List<Integer> mine = ids(m, key);
            String q = query == null ? "" : query.trim().toLowerCase(Locale.GERMAN);
            for (Entry e : entries.getOrDefault(key, List.of())) {
                if ((e.approved() || mine.contains(e.id())) && e.name().toLowerCase(Locale.GERMAN).contains(q)) {
                    out.add(entryJson(key, e, mine.contains(e.id())));
                }
            }
            return out;
        }
    }

    /** vcard.profileAutocompleteFieldSuggestions: the approved entries the member hasn't added. */
    public ArrayNode suggestions(Member m, String key) {
        synchronized (store) {
            ArrayNode out = Json.array();
            List<Integer> mine = ids(m, key);
            for (Entry e : entries.getOrDefault(key, List.of())) {
                if (e.approved() && !mine.contains(e.id())) {
                    out.add(entryJson(key, e, false));
                }
            }
            return out;
        }
    }

    // ---- favourite media ----

    /** An InterestsItem {media_id, type, title, image_url_small/medium/large}, or null. */
    JsonNode favoriteItem(int mediaId, String mediaBase) {
        JsonNode item = favoriteMedia.get(mediaId);
        if (item == null) {
            return null;
        }
        storeFavoriteImages();
        ObjectNode o = item.deepCopy();
        o.put("image_url_small", mediaBase + favoriteImagePath(mediaId, "small"));
        o.put("image_url_medium", mediaBase + favoriteImagePath(mediaId, "medium"));
        o.put("image_url_large", mediaBase + favoriteImagePath(mediaId, "large"));
        return o;
    }

    /** favorite.media.itemSearch: titles of that type containing all the keywords. */
    public ArrayNode searchFavorites(String type, String keywords, String mediaBase) {
        ArrayNode out = Json.array();
        String[] words = keywords == null ? new String[0] : keywords.trim().toLowerCase(Locale.GERMAN).split("\\s+");
        for (JsonNode item : favoriteMedia.values()) {
            String title = item.get("title").asText().toLowerCase(Locale.GERMAN);
            boolean all = item.get("type").asText().equals(type);
            for (String w : words) {
                all &= title.contains(w);
            }
            if (all) {
                out.add(favoriteItem(item.get("media_id").asInt(), mediaBase));
            }
        }
        return out;
    }

    private static String favoriteImagePath(int mediaId, String size) {
        return "/favorite-media/" + mediaId + "-" + size + ".jpg"; // the app caches them by file name
    }

    private void storeFavoriteImages() {
        synchronized (store) {
            if (mediaStored) {
                return;
            }
            mediaStored = true;
            for (int id : favoriteMedia.keySet()) {
                store.putMedia(favoriteImagePath(id, "small"), MediaModule.placeholderJpeg("fm" + id, 90, 90), "image/jpeg");
                store.putMedia(favoriteImagePath(id, "medium"), MediaModule.placeholderJpeg("fm" + id, 205, 205), "image/jpeg");
                store.putMedia(favoriteImagePath(id, "large"), MediaModule.placeholderJpeg("fm" + id, 400, 400), "image/jpeg");
            }
        }
    }

    // ---- helpers ----

    /** German zodiac sign of a birthday. */
    static final class Zodiac {
        private static final String[] NAMES = {"Steinbock", "Wassermann", "Fische", "Widder", "Stier", "Zwillinge",
                "Krebs", "Löwe", "Jungfrau", "Waage", "Skorpion", "Schütze", "Steinbock"};
        private static final int[] FIRST_DAY = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};

        static String of(LocalDate d) {
            int month = d.getMonthValue() - 1;
            return d.getDayOfMonth() < FIRST_DAY[month] ? NAMES[month] : NAMES[month + 1];
        }
    }

    /** Road-less distance between the seed cities (km, rounded); 0 when a city is unknown. */
    static final class Distances {
        private static final Map<String, double[]> CITIES = Map.of(
                "berlin", new double[]{52.52, 13.405}, "hamburg", new double[]{53.551, 9.994},
                "köln", new double[]{50.938, 6.96}, "münchen", new double[]{48.137, 11.575},
                "frankfurt am main", new double[]{50.11, 8.682}, "stuttgart", new double[]{48.776, 9.183},
                "leipzig", new double[]{51.34, 12.375}, "dresden", new double[]{51.05, 13.738});

        static int km(String a, String b) {
            double[] p = a == null ? null : CITIES.get(a.toLowerCase(Locale.GERMAN));
            double[] q = b == null ? null : CITIES.get(b.toLowerCase(Locale.GERMAN));
            if (p == null || q == null) {
                return 0;
            }
            double dLat = Math.toRadians(q[0] - p[0]);
            double dLon = Math.toRadians(q[1] - p[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2)
                    + Math.cos(Math.toRadians(p[0])) * Math.cos(Math.toRadians(q[0])) * Math.pow(Math.sin(dLon / 2), 2);
            return (int) Math.round(2 * 6371 * Math.asin(Math.sqrt(h)));
        }
    }
}
