// Part of the backend replacement (stubs/) for local runs and tests: the premium products (android.getProducts) and the confirmation of store purchases (android.purchase).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The products are read once from {@code /backend/products.json} (the app's PurchaseProduct shape:
 * product_id, play_product_id, productname, subscription, ttl, ttl_type; with the store price in
 * price_micros / currency, as set up in the store). android.purchase {product_id (the store's id),
 * token} confirms a purchase: the member becomes paid. This replacement cannot ask the store about
 * the token, so it accepts any token not confirmed before for a known product (PURCHASE_FAILED
 * otherwise).
 */
public final class ProductHandlers {
    public static final String PRODUCTS_RESOURCE = "/backend/products.json";

    private static List<JsonNode> products;

    private ProductHandlers() {
    }

    public static void register(Api api) {
        api.register("android.getProducts", true, ProductHandlers::getProducts);
        api.register("android.purchase", true, ProductHandlers::purchase);
    }

    /** The products on offer, in file order. */
    public static synchronized List<JsonNode> products() {
        if (products == null) {
            try (InputStream in = ProductHandlers.class.getResourceAsStream(PRODUCTS_RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException(PRODUCTS_RESOURCE + " not found on the class path");
                }
                List<JsonNode> list = new ArrayList<>();
                Json.MAPPER.readTree(in).forEach(list::add);
                products = list;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return products;
    }

    static ObjectNode getProducts(Call call) {
        ObjectNode out = call.reply();
        ArrayNode list = out.putArray("products");
        for (JsonNode p : products()) {
            list.add(p.deepCopy());
        }
        return out;
    }

    static ObjectNode purchase(Call call) throws ApiError {
        String playId = call.string("product_id");
        String token = call.string("token");
        JsonNode product = null;
        for (JsonNode p : products()) {
            if (p.path("play_product_id").asText().equals(playId)) {
                product = p;
            }
        }
        if (product == null || token == null || token.trim().isEmpty()) {
            throw new ApiError("PURCHASE_FAILED", "Der Kauf konnte nicht bestätigt werden.");
        }
        Store store = call.store();
        synchronized (store) {
            Member m = call.member();
            if (!SettingsModule.of(store).addPurchase(m, playId, token.trim(), store.now())) {
                throw new ApiError("PURCHASE_FAILED", "Dieser Kauf wurde schon bestätigt.");
            }
            m.hasPaid = true;
            ObjectNode out = call.reply();
            out.put("success", true);
            return out;
        }
    }
}
