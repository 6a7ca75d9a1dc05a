// Part of the backend replacement for local runs and tests.
package backend;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/** The HTTP front: POST /api, HEAD pings, extra routes (e.g. the chat socket) and GET media. */
public class BackendServer {
    /** Kept strongly so the quieter level set in main() sticks. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final Store store;
    private final Api api;
    private final Map<String, Function<RecordedRequest, MockResponse>> routes = new ConcurrentHashMap<>();

    private BackendServer(Store store) {
        this.store = store;
        this.api = new Api(store, this::url);
        AuthHandlers.register(api);
        UserHandlers.register(api);
        EmailVerificationHandlers.register(api);
        HelpArticleHandlers.register(api);
        RegistrationHandlers.register(api);
        GeoHandlers.register(api);
        OnboardingHandlers.register(api);
        SocialHandlers.register(api);
        QuizHandlers.register(api);
        MediaModule.register(this);
        ProfileModule.register(api);
        MessageHandlers.install(this);
        MainScreenHandlers.register(api);
        MatchHandlers.register(api);
        FotoflirtHandlers.register(api);
        SettingsHandlers.register(api);
        ProductHandlers.register(api);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return route(request);
            }
        });
    }

    /** Starts on 127.0.0.1 with the seeded store; port 0 picks a free port. */
    public static BackendServer start(int port) {
        return start(port, Store.seeded());
    }

    /** Starts on 127.0.0.1 with the given store. */
    public static BackendServer start(int port, Store store) {
        BackendServer b = new BackendServer(store);
        try {
            b.server.start(InetAddress.getByName("127.0.0.1"), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** The API base URL the app posts to: url() + "/api". */
    public String apiUrl() {
        return url() + "/api";
    }

    public int port() {
        return server.getPort();
    }

    public Store store() {
        return store;
    }

    /** The method registry, for registering more handlers. */
    public Api api() {
        return api;
    }

    /**
     * Adds a route for non-HEAD requests whose path starts with the prefix; checked before media.
     * E.g. route("/nachrichten/", r -> new MockResponse().withWebSocketUpgrade(listener)).
     */
    public void route(String pathPrefix, Function<RecordedRequest, MockResponse> handler) {
        routes.put(pathPrefix, handler);
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private MockResponse route(RecordedRequest request) {
        String method = request.getMethod() == null ? "" : request.getMethod();
        String path = request.getPath() == null ? "/" : request.getPath();
        int q = path.indexOf('?');
        if (q >= 0) {
            path = path.substring(0, q);
        }
        if (method.equals("HEAD")) {
            return new MockResponse().setResponseCode(200);
        }
        if (path.equals("/api") || path.equals("/api/")) {
            if (method.equals("POST")) {
                return api.handle(request);
            }
            return new MockResponse().setResponseCode(405).setHeader("Allow", "POST, HEAD");
        }
        for (Map.Entry<String, Function<RecordedRequest, MockResponse>> r : routes.entrySet()) {
            if (path.startsWith(r.getKey())) {
                return r.getValue().apply(request);
            }
        }
        if (method.equals("GET")) {
            Store.Media media = store.media(path);
            if (media != null) {
                return new MockResponse().setResponseCode(200)
                        .setHeader("Content-Type", media.contentType())
                        .setBody(new Buffer().write(media.bytes()));
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        MOCK_LOG.setLevel(Level.WARNING); // no per-request log lines on the console
        BackendServer b = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(b::shutdown));
        System.out.println("Backend replacement listening on " + b.url());
        Thread.currentThread().join();
    }
}
