// Part of the backend replacement (stubs/) for local runs and tests: help.helpArticle and help.helpCategorie over the texts in articles.json (terms 2305, privacy 2306, help articles of category 7).
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * help.helpArticle {article_id} → {article: {id, headline, content}}; help.helpCategorie {cat_id}
 * → {articles: [...]}, the articles of that category in file order.
 */
public final class HelpArticleHandlers {
    public static final String ARTICLES_RESOURCE = "/backend/articles.json";

    private HelpArticleHandlers() {
    }

    public static void register(Api api) {
        JsonNode articles = load();
        api.register("help.helpArticle", false, call -> article(call, articles));
        api.register("help.helpCategorie", true, call -> category(call, articles));
    }

    static ObjectNode category(Call call, JsonNode articles) {
        int catId = call.integer("cat_id", -1);
        ObjectNode out = call.reply();
        ArrayNode list = out.putArray("articles");
        for (JsonNode a : articles) {
            if (a.path("cat_id").asInt(-1) == catId) {
                list.add(a.deepCopy());
            }
        }
        return out;
    }

    static ObjectNode article(Call call, JsonNode articles) throws ApiError {
        int id = call.integer("article_id", -1);
        for (JsonNode a : articles) {
            if (a.path("id").asInt() == id) {
                ObjectNode out = call.reply();
                out.set("article", a.deepCopy());
                return out;
            }
        }
        throw new ApiError("ARTICLE_NOT_FOUND", "Dieser Text wurde nicht gefunden.");
    }

    private static JsonNode load() {
        try (InputStream in = HelpArticleHandlers.class.getResourceAsStream(ARTICLES_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(ARTICLES_RESOURCE + " not found on the class path");
            }
            return Json.MAPPER.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
