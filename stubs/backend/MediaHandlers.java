// Part of the backend replacement (stubs/) for local runs and tests: the media.* methods (own photos and background).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;

/** media.* on {@link MediaModule}. */
public final class MediaHandlers {
    private MediaHandlers() {
    }

    static void register(Api api) {
        api.register("media.mediaUpload", true, MediaHandlers::upload);
        api.register("media.uploadProfileBackground", true, MediaHandlers::uploadBackground);
        api.register("media.deleteMedia", true, MediaHandlers::delete);
        api.register("media.markMediaAsProfilePic", true, MediaHandlers::markAsProfilePic);
        api.register("media.getDefaultProfileBackgrounds", true, MediaHandlers::defaultBackgrounds);
        api.register("media.saveDefaultBackground", true, MediaHandlers::saveDefaultBackground);
        api.register("media.deleteProfileBackground", true, MediaHandlers::deleteBackground);
    }

    /** params: profilepic; the file in the upload. reply: media_id, path_id. */
    static ObjectNode upload(Call call) throws ApiError {
        MediaModule.Photo p = MediaModule.of(call.store()).addPhoto(call.member(), call.upload(),
                call.bool("profilepic", false));
        ObjectNode out = call.reply();
        out.put("media_id", p.mediaId);
        out.put("path_id", p.pathId);
        return out;
    }

    /** A custom background is for paying members only (PREMIUM_REQUIRED otherwise). */
    static ObjectNode uploadBackground(Call call) throws ApiError {
        if (!call.member().hasPaid) {
            throw new ApiError("PREMIUM_REQUIRED", "Eigene Hintergründe gibt es nur mit Premium.");
        }
        MediaModule.of(call.store()).setCustomBackground(call.member(), call.upload());
        return call.reply();
    }

    /** params: media_ids [int]; ids that aren't the caller's are ignored. */
    static ObjectNode delete(Call call) throws ApiError {
        List<Integer> ids = new ArrayList<>();
        JsonNode n = call.param("media_ids");
        if (n != null && n.isArray()) {
            n.forEach(x -> ids.add(x.asInt()));
        } else if (n != null) {
            ids.add(n.asInt());
        }
        MediaModule.of(call.store()).deletePhotos(call.member(), ids);
        return call.reply();
    }

    /** params: media_id (one of the caller's photos, else MEDIA_NOT_FOUND). */
    static ObjectNode markAsProfilePic(Call call) throws ApiError {
        if (!MediaModule.of(call.store()).markAsProfilePicture(call.member(), call.integer("media_id", 0))) {
            throw new ApiError("MEDIA_NOT_FOUND", "Dieses Foto wurde nicht gefunden.");
        }
        return call.reply();
    }

    static ObjectNode defaultBackgrounds(Call call) {
        ObjectNode out = call.reply();
        out.set("backgrounds", MediaModule.of(call.store()).defaultBackgrounds(call.mediaBase()));
        return out;
    }

    /** params: background_id (else BACKGROUND_NOT_FOUND). */
    static ObjectNode saveDefaultBackground(Call call) throws ApiError {
        if (!MediaModule.of(call.store()).chooseDefaultBackground(call.member(), call.integer("background_id", 0))) {
            throw new ApiError("BACKGROUND_NOT_FOUND", "Dieser Hintergrund wurde nicht gefunden.");
        }
        return call.reply();
    }

    static ObjectNode deleteBackground(Call call) {
        MediaModule.of(call.store()).deleteBackground(call.member());
        return call.reply();
    }
}
