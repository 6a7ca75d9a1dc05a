// Part of the backend replacement (stubs/) for local runs and tests: members' photos, profile backgrounds and chat images.
package backend;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The stored images, obtained with {@link #of(Store)}; guard calls with the store lock.
 * <ul>
 * <li>Member photos: each has a media id and a 12-character path id, served in the sizes of the
 * app's MediaUrls at {@code /user-media/example-s/<pathId>/<size>.jpg}. The member's
 * {@link Member#pathId} is the profile picture (is_cover). A member whose pathId has no photo
 * record yet (the seed) gets one on first use, with a drawn placeholder image.</li>
 * <li>Profile backgrounds: the default ones ({@link #defaultBackgrounds}) or a custom upload, at
 * {@code /profile-backgrounds/<name>-<640|1200|1920>.jpg} (the app caches them by file name).</li>
 * <li>Chat images ({@link #storeMessageImage}): {@code /nachrichten/media/<pathId>/<medium-blur|medium|large>.jpg}.</li>
 * </ul>
 * Images are re-encoded as JPEG in each size when ImageIO can read the upload; other bytes are
 * served unchanged in every size.
 */
public final class MediaModule {
    /** The sizes of MediaUrls.buildSizedUrl (codes 1 to 8). */
    public static final int[] SIZES = {90, 140, 205, 330, 400, 500, 660, 1000};
    static final String USER_MEDIA = "/user-media/example-s/";
    static final String BACKGROUNDS = "/profile-backgrounds/";
    static final String MESSAGE_MEDIA = "/nachrichten/media/";
    private static final String[] DEFAULT_BACKGROUND_NAMES = {"sonnenuntergang", "meer", "berge", "stadt"};

    /** One photo of a member. */
    public static final class Photo {
        public final int mediaId;
        public final int userId;
        public final String pathId;
        public int position;

        Photo(int mediaId, int userId, String pathId, int position) {
            this.mediaId = mediaId;
            this.userId = userId;
            this.pathId = pathId;
            this.position = position;
        }
    }

    /** A chat image: its path id and width / height. */
    public record MessageImage(String pathId, double aspectRatio) {
    }

    private final Store store;
    private final Map<Integer, List<Photo>> photos = new HashMap<>();
    /** Uploaded originals by path id (photos and custom backgrounds), scaled when fetched. */
    private final Map<String, byte[]> originals = new HashMap<>();
    /** A member's background: a default id (Integer) or a custom background name (String). */
    private final Map<Integer, Object> backgrounds = new HashMap<>();
    private int nextMediaId = 70001;

    private MediaModule(Store store) {
        this.store = store;
    }

    public static MediaModule of(Store store) {
        return store.module(MediaModule.class, () -> new MediaModule(store));
    }

    /** Registers the media.* methods and the image routes (one line in BackendServer). */
    public static void register(BackendServer server) {
        MediaHandlers.register(server.api());
        Store store = server.store();
        server.route(USER_MEDIA, r -> of(store).serve(r, USER_MEDIA));
        server.route(BACKGROUNDS, r -> of(store).serve(r, BACKGROUNDS));
    }

    // ---- paths ----

    /** "/user-media/example-s/<pathId>/<size>.jpg". */
    public static String sizedPath(String pathId, int size) {
        return USER_MEDIA + pathId + "/" + size + ".jpg";
    }

    /** "/nachrichten/media/<pathId>/<variant>.jpg", variant medium-blur, medium or large. */
    public static String messagePath(String pathId, String variant) {
        return MESSAGE_MEDIA + pathId + "/" + variant + ".jpg";
    }

    static String newPathId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    // ---- photos ----

    /** The member's photos in position order (a seed profile picture is added on first use). */
    public List<Photo> photos(Member m) {
        synchronized (store) {
            List<Photo> list = photos.computeIfAbsent(m.userId, k -> new ArrayList<>());
            if (m.pathId != null && find(list, m.pathId) == null) {
                list.add(0, new Photo(nextMediaId++, m.userId, m.pathId, 0));
                renumber(list);
            }
            return new ArrayList<>(list);
        }
    }

    /** The photo with that media id among the member's photos, or null. */
    public Photo photo(Member m, int mediaId) {
        for (Photo p : photos(m)) {
            if (p.mediaId == mediaId) {
                return p;
            }
        }
        return null;
    }

    /**
     * Stores an uploaded photo. It becomes the profile picture when asked or when the member has
     * none. Throws MEDIA_INVALID for an empty upload.
     */
    public Photo addPhoto(Member m, byte[] bytes, boolean profilePicture) throws ApiError {
        if (bytes == null || bytes.length == 0) {
            throw new ApiError("MEDIA_INVALID", "Es wurde kein Bild übertragen.");
        }
        synchronized (store) {
            photos(m);
            List<Photo> list = photos.get(m.userId);
            Photo p = new Photo(nextMediaId++, m.userId, newPathId(), list.size());
            list.add(p);
            originals.put(p.pathId, bytes.clone());
            if (profilePicture || m.pathId == null) {
                m.pathId = p.pathId;
            }
            return p;
        }
    }

    /** Deletes the member's photos with these ids; a deleted profile picture passes to the next photo. */
    public void deletePhotos(Member m, Collection<Integer> mediaIds) {
        synchronized (store) {
            photos(m);
            List<Photo> list = photos.get(m.userId);
            for (Photo p : new ArrayList<>(list)) {
                if (mediaIds.contains(p.mediaId)) {
                    list.remove(p);
                    originals.remove(p.pathId);
                    for (int size : SIZES) {
                        store.removeMedia(sizedPath(p.pathId, size));
                    }
                    if (p.pathId.equals(m.pathId)) {
                        m.pathId = null;
                    }
                }
            }
            renumber(list);
            if (m.pathId == null && !list.isEmpty()) {
                m.pathId = list.get(0).pathId;
            }
        }
    }

    /** Makes one of the member's photos the profile picture; false if the member has no such photo. */
    public boolean markAsProfilePicture(Member m, int mediaId) {
        synchronized (store) {
            Photo p = photo(m, mediaId);
            if (p == null) {
                return false;
            }
            m.pathId = p.pathId;
            return true;
        }
    }

    /** The media id of the member's profile picture, or 0. */
    public int coverMediaId(Member m) {
        synchronized (store) {
            for (Photo p : photos(m)) {
                if (p.pathId.equals(m.pathId)) {
                    return p.mediaId;
                }
            }
            return 0;
        }
    }

    /** The images of the vcard's imagesSection: media_id, user_id, position, path_id, web paths, is_cover. */
    public ArrayNode imagesJson(Member m, String mediaBase) {
        ArrayNode out = Json.array();
        synchronized (store) {
            for (Photo p : photos(m)) {
                ObjectNode i = out.addObject();
                i.put("media_id", p.mediaId);
                i.put("user_id", p.userId);
                i.put("position", p.position);
                i.put("path_id", p.pathId);
                i.put("web_path_master", mediaBase + sizedPath(p.pathId, 1000));
                i.put("web_path_400", mediaBase + sizedPath(p.pathId, 400));
                i.put("web_path_205", mediaBase + sizedPath(p.pathId, 205));
                i.put("web_path_140", mediaBase + sizedPath(p.pathId, 140));
                i.put("is_cover", p.pathId.equals(m.pathId) ? 1 : 0);
            }
        }
        return out;
    }

    // ---- backgrounds ----

    /** The default backgrounds: {id, path_640, path_1200, path_1920}. */
    public ArrayNode defaultBackgrounds(String mediaBase) {
        ArrayNode out = Json.array();
        for (int i = 0; i < DEFAULT_BACKGROUND_NAMES.length; i++) {
            out.add(backgroundPaths(mediaBase, DEFAULT_BACKGROUND_NAMES[i]).put("id", i + 1));
        }
        return out;
    }

    /** Sets a default background; false for an unknown id. */
    public boolean chooseDefaultBackground(Member m, int id) {
        if (id < 1 || id > DEFAULT_BACKGROUND_NAMES.length) {
            return false;
        }
        synchronized (store) {
            backgrounds.put(m.userId, id);
            return true;
        }
    }

    /** Stores an uploaded background as the member's own. Throws MEDIA_INVALID for an empty upload. */
    public void setCustomBackground(Member m, byte[] bytes) throws ApiError {
        if (bytes == null || bytes.length == 0) {
            throw new ApiError("MEDIA_INVALID", "Es wurde kein Bild übertragen.");
        }
        synchronized (store) {
            String name = newPathId();
            originals.put(name, bytes.clone());
            backgrounds.put(m.userId, name);
        }
    }

    public void deleteBackground(Member m) {
        synchronized (store) {
            backgrounds.remove(m.userId);
        }
    }

    /** The vcard's profilebackground {path_1920, path_1200, path_640, default, default_id}, or null. */
    public ObjectNode backgroundJson(Member m, String mediaBase) {
        synchronized (store) {
            Object b = backgrounds.get(m.userId);
            if (b instanceof Integer id) {
                return backgroundPaths(mediaBase, DEFAULT_BACKGROUND_NAMES[id - 1])
                        .put("default", true).put("default_id", id);
            }
            if (b instanceof String name) {
                return backgroundPaths(mediaBase, name).put("default", false).put("default_id", 0);
            }
            return null;
        }
    }

    private static ObjectNode backgroundPaths(String mediaBase, String name) {
        ObjectNode o = Json.object();
        o.put("path_640", mediaBase + BACKGROUNDS + name + "-640.jpg");
        o.put("path_1200", mediaBase + BACKGROUNDS + name + "-1200.jpg");
        o.put("path_1920", mediaBase + BACKGROUNDS + name + "-1920.jpg");
        return o;
    }

    // ---- chat images ----

    /** Stores a chat image in its three renditions (medium-blur is blurred); MEDIA_INVALID if empty. */
    public MessageImage storeMessageImage(byte[] bytes) throws ApiError {
        if (bytes == null || bytes.length == 0) {
            throw new ApiError("MEDIA_INVALID", "Es wurde kein Bild übertragen.");
        }
        String pathId = newPathId();
        BufferedImage img = read(bytes);
        double aspect = img == null ? 1.0 : (double) img.getWidth() / img.getHeight();
        store.putMedia(messagePath(pathId, "large"), img == null ? bytes : jpeg(scale(img, 1000)), "image/jpeg");
        store.putMedia(messagePath(pathId, "medium"), img == null ? bytes : jpeg(scale(img, 500)), "image/jpeg");
        store.putMedia(messagePath(pathId, "medium-blur"), img == null ? bytes : jpeg(scale(scale(img, 12), 500)), "image/jpeg");
        return new MessageImage(pathId, aspect);
    }

    // ---- serving ----

    /** GET of a photo or background: stored bytes, else rendered from the original or a placeholder. */
    private MockResponse serve(RecordedRequest request, String prefix) {
        String path = request.getPath() == null ? "" : request.getPath();
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        Store.Media media = store.media(path);
        if (media == null && "GET".equals(request.getMethod())) {
            byte[] bytes = render(prefix, path.substring(prefix.length()));
            if (bytes != null) {
                store.putMedia(path, bytes, "image/jpeg");
                media = store.media(path);
            }
        }
        if (media == null) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", media.contentType())
                .setBody(new Buffer().write(media.bytes()));
    }

    /** "<pathId>/<size>.jpg" of a known photo or "<name>-<size>.jpg" of a background, or null. */
    private byte[] render(String prefix, String rest) {
        int sep = prefix.equals(USER_MEDIA) ? rest.indexOf('/') : rest.lastIndexOf('-');
        if (sep <= 0 || !rest.endsWith(".jpg")) {
            return null;
        }
        String id = rest.substring(0, sep);
        int size;
        try {
            size = Integer.parseInt(rest.substring(sep + 1, rest.length() - 4));
        } catch (NumberFormatException e) {
            return null;
        }
        byte[] original;
        boolean known;
        synchronized (store) {
            original = originals.get(id);
            known = original != null || (prefix.equals(USER_MEDIA) ? isMemberPath(id) : isDefaultBackground(id));
        }
        if (!known) {
            return null;
        }
        if (original != null) {
            BufferedImage img = read(original);
            return img == null ? original : jpeg(scale(img, size));
        }
        return jpeg(placeholder(id, size, prefix.equals(BACKGROUNDS) ? size * 9 / 16 : size));
    }

    private boolean isMemberPath(String pathId) {
        for (Member m : store.members()) {
            if (pathId.equals(m.pathId)) {
                return true;
            }
        }
        for (List<Photo> list : photos.values()) {
            if (find(list, pathId) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean isDefaultBackground(String name) {
        for (String n : DEFAULT_BACKGROUND_NAMES) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static Photo find(List<Photo> list, String pathId) {
        for (Photo p : list) {
            if (p.pathId.equals(pathId)) {
                return p;
            }
        }
        return null;
    }

    private static void renumber(List<Photo> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).position = i;
        }
    }

    // ---- images ----

    private static BufferedImage read(byte[] bytes) {
        try {
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static BufferedImage scale(BufferedImage img, int width) {
        int height = Math.max(1, (int) Math.round((double) img.getHeight() * width / img.getWidth()));
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, width, height, null);
        g.dispose();
        return out;
    }

    /** A drawn JPEG (a gradient in colours taken from the id), e.g. for catalogue pictures. */
    public static byte[] placeholderJpeg(String id, int width, int height) {
        return jpeg(placeholder(id, width, height));
    }

    /** A gradient in colours taken from the id, so each photo looks different. */
    private static BufferedImage placeholder(String id, int width, int height) {
        int h = id.hashCode();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(h & 0xffffff), width, height, new Color((h >>> 8) ^ 0x808080)));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return out;
    }

    private static byte[] jpeg(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
