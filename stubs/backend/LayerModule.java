// Part of the backend replacement (stubs/) for local runs and tests: the server layers (overlays) and which member has seen which.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The layers of layers.json: each has an id, a type (OVERLAY or REQUEST_REVIEW), an audience
 * ("all", or "city:&lt;name&gt;" for the members of one city) and the texts under "layer". A member is offered the first
 * layer of his audience he has not been shown yet; each is shown once. Obtain with
 * {@link #of(Store)}; guard calls with the store's lock.
 */
public class LayerModule {
    public static final String RESOURCE = "/backend/layers.json";

    private final List<JsonNode> layers = new ArrayList<>();
    private final Map<Integer, Set<String>> shown = new HashMap<>();

    public static LayerModule of(Store store) {
        return store.module(LayerModule.class, LayerModule::load);
    }

    private static LayerModule load() {
        try (InputStream in = LayerModule.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(RESOURCE + " not found on the class path");
            }
            LayerModule module = new LayerModule();
            for (JsonNode layer : Json.MAPPER.readTree(in)) {
                module.layers.add(layer);
            }
            return module;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The next layer for m in the reply shape {type, layer_id, layer{...}}, or {type: NONE}. */
    public ObjectNode next(Member m) {
        Set<String> seen = shown.getOrDefault(m.userId, Set.of());
        for (JsonNode layer : layers) {
            if (!seen.contains(layer.get("layer_id").asText()) && reaches(layer.path("audience").asText("all"), m)) {
                ObjectNode out = Json.object();
                out.put("type", layer.get("type").asText());
                out.put("layer_id", layer.get("layer_id").asText());
                out.set("layer", layer.get("layer").deepCopy());
                return out;
            }
        }
        ObjectNode none = Json.object();
        none.put("type", "NONE");
        return none;
    }

    private static boolean reaches(String audience, Member m) {
        if (audience.startsWith("city:")) {
            return audience.substring("city:".length()).equalsIgnoreCase(m.city);
        }
        return true;
    }

    /** Records that m was shown the layer; false for an unknown id. */
    public boolean markShown(Member m, String layerId) {
        for (JsonNode layer : layers) {
            if (layer.get("layer_id").asText().equals(layerId)) {
                shown.computeIfAbsent(m.userId, k -> new HashSet<>()).add(layerId);
                return true;
            }
        }
        return false;
    }

    public boolean wasShown(Member m, String layerId) {
        return shown.getOrDefault(m.userId, Set.of()).contains(layerId);
    }
}
