package com.fenveria.lovequiz;

import com.fenveria.lovequiz.api.ApiConfig;

import backend.BackendServer;
import host.AndroidKeyStoreStandIn;

/**
 * The backend replacement, started once per test class loader, with the app pointed at it, and
 * the device parts the host lacks.
 */
public final class TestBackend {
    private static BackendServer server;

    private TestBackend() {
    }

    public static synchronized BackendServer get() {
        if (server == null) {
            AndroidKeyStoreStandIn.install();
            server = BackendServer.start(0);
        }
        // Each Robolectric sandbox has a server of its own: the setting follows the one in use.
        System.setProperty(ApiConfig.BACKEND_PROPERTY, server.url());
        return server;
    }
}
