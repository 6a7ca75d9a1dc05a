/*
 * Builds once the connection specs that ApiClient's three OkHttp clients use: a TLS 1.2-only spec
 * with five cipher suites, plus cleartext for an http backend. The list is cached in a static
 * field after the first call.
 */
package com.fenveria.lovequiz.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.TlsVersion;

public class TlsSpecs {
    /**
     * Handshake for all API HTTP calls.
     */
    public static List<ConnectionSpec> getConnectionSpecs() {
        if (specs == null) {
            // MODERN_TLS is the base, but the versions and suites set below replace its defaults.
            ConnectionSpec tls = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2)
                    .cipherSuites(
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256,
                            CipherSuite.TLS_DHE_DSS_WITH_AES_128_CBC_SHA256
                    )
                    .build();
            // A backend set to plain http (ApiConfig) is spoken to without TLS.
            specs = ApiConfig.getBackend().startsWith("http:") ? Arrays.asList(tls, ConnectionSpec.CLEARTEXT) : Collections.singletonList(tls);
        }

        return specs;
    }

    private static List<ConnectionSpec> specs;
}
