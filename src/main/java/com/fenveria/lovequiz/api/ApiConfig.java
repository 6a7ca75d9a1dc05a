package com.fenveria.lovequiz.api;

/**
 * Where the API lives and the key requests are signed with. The system property
 * "lovequiz.backend" (e.g. http://127.0.0.1:8080) points the app at another server, such as the
 * backend replacement in stubs/; without it the app's own host is used.
 */
public class ApiConfig {
    public static final String BACKEND_PROPERTY = "lovequiz.backend";
    private static final String DEFAULT_BACKEND = "https://www.example-app.example";

    private final String baseUrl;

    private ApiConfig(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static ApiConfig create() {
        return new ApiConfig(getBackend() + "/api");
    }

    /**
     * The server's root URL, without a trailing slash.
     */
    public static String getBackend() {
        return System.getProperty(BACKEND_PROPERTY, DEFAULT_BACKEND);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    String getSigningKey() {
        return "lovequiz-1.7.2-signing-key";
    }
}
