// Part of the backend replacement (stubs/) for local runs and tests: the vcard.* methods and favorite.media.itemSearch.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.List;

/** vcard.* and favorite.media.itemSearch on {@link ProfileModule}. */
public final class ProfileHandlers {
    private ProfileHandlers() {
    }

    static void register(Api api) {
        api.register("vcard.getSimpleProfileData", true, ProfileHandlers::profile);
        api.register("vcard.getEditSectionData", true, ProfileHandlers::editSection);
        api.register("vcard.getEditCellData", true, ProfileHandlers::editCells);
        api.register("vcard.saveProfile", true, ProfileHandlers::save);
        api.register("vcard.profileAutocompleteFieldSearch", true, ProfileHandlers::autocompleteSearch);
        api.register("vcard.profileAutocompleteFieldSuggestions", true, ProfileHandlers::autocompleteSuggestions);
        api.register("favorite.media.itemSearch", true, ProfileHandlers::favoriteSearch);
    }

    /**
     * params: user_id (default: the caller). Errors: VCARD_USER_NOT_FOUND (unknown),
     * VCARD_USER_DELETED (cancelled), VCARD_USER_LOCKED (another member whose e-mail is locked).
     */
    static ObjectNode profile(Call call) throws ApiError {
        Store store = call.store();
        synchronized (store) {
            Member me = call.member();
            Member target = store.byId(call.integer("user_id", me.userId));
            if (target == null) {
                throw new ApiError("VCARD_USER_NOT_FOUND", "Dieses Profil wurde nicht gefunden.");
            }
            if (target.cancelled) {
                throw new ApiError("VCARD_USER_DELETED", "Dieses Profil wurde gelöscht.");
            }
            if (target != me && target.emailLocked) {
                throw new ApiError("VCARD_USER_LOCKED", "Dieses Profil ist gesperrt.");
            }
            return ProfileModule.of(store).profileJson(me, target, call.mediaBase());
        }
    }

    /** params: section. reply: cells[] (PROFILE_SECTION_UNKNOWN for another key). */
    static ObjectNode editSection(Call call) throws ApiError {
        ProfileModule profile = ProfileModule.of(call.store());
        List<ProfileModule.Field> fields = profile.sectionFields(call.string("section"));
        if (fields == null) {
            throw new ApiError("PROFILE_SECTION_UNKNOWN", "Diesen Profilbereich gibt es nicht.");
        }
        ObjectNode out = call.reply();
        ArrayNode cells = out.putArray("cells");
        for (ProfileModule.Field f : fields) {
            cells.add(profile.editCell(f, call.member(), call.mediaBase()));
        }
        return out;
    }

    /** params: cells [key]. reply: cells[] (PROFILE_FIELD_UNKNOWN for a key that isn't editable). */
    static ObjectNode editCells(Call call) throws ApiError {
        ProfileModule profile = ProfileModule.of(call.store());
        ObjectNode out = call.reply();
        ArrayNode cells = out.putArray("cells");
        JsonNode keys = call.param("cells");
        for (JsonNode k : keys == null ? Json.array() : keys.isArray() ? keys : Json.array().add(keys)) {
            ProfileModule.Field f = profile.field(k.asText());
            if (f == null || f.type.equals("zodiac")) {
                throw new ApiError("PROFILE_FIELD_UNKNOWN", "Dieses Profilfeld gibt es nicht.");
            }
            cells.add(profile.editCell(f, call.member(), call.mediaBase()));
        }
        return out;
    }

    /** params: cells [{key, value}] (a JSON array, or its text). */
    static ObjectNode save(Call call) throws ApiError {
        JsonNode cells = call.param("cells");
        if (cells != null && cells.isTextual()) {
            try {
                cells = Json.MAPPER.readTree(cells.asText());
            } catch (Exception e) {
                cells = null;
            }
        }
        if (cells == null || !cells.isArray()) {
            throw new ApiError("PROFILE_VALUE_INVALID", "Es wurden keine Profilangaben übertragen.");
        }
        ProfileModule.of(call.store()).save(call.member(), cells);
        return call.reply();
    }

    /** params: query, cell-key. reply: results[] (ProfileData). */
    static ObjectNode autocompleteSearch(Call call) {
        ObjectNode out = call.reply();
        out.set("results", ProfileModule.of(call.store()).searchEntries(call.member(), call.string("cell-key"), call.string("query")));
        return out;
    }

    /** params: cell-key. reply: suggestions[] (ProfileData). */
    static ObjectNode autocompleteSuggestions(Call call) {
        ObjectNode out = call.reply();
        out.set("suggestions", ProfileModule.of(call.store()).suggestions(call.member(), call.string("cell-key")));
        return out;
    }

    /** params: type (music|movie|book), page, keywords. reply: items[] (InterestsItem). */
    static ObjectNode favoriteSearch(Call call) {
        ObjectNode out = call.reply();
        out.set("items", ProfileModule.of(call.store()).searchFavorites(call.string("type"), call.string("keywords"), call.mediaBase()));
        return out;
    }
}
