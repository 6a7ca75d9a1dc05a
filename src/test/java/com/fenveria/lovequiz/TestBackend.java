package com.fenveria.lovequiz;

import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiConfig;
import com.fenveria.lovequiz.model.UserItem;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;
import host.AndroidKeyStoreStandIn;
import okhttp3.Dispatcher;

/**
 * The backend replacement, started once per test class loader, with the app pointed at it, and
 * the device parts the host lacks.
 */
public final class TestBackend {
    private static BackendServer server;
    private static int members;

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

    /** The app's API requests under way, for a test that lets them finish before it acts as a member would. */
    public static int requestsUnderWay() {
        Dispatcher calls = ReflectionHelpers.getField(ApiClient.getInstance(), "dispatcher");
        return calls.runningCallsCount() + calls.queuedCallsCount();
    }

    /** A username no other member of this sandbox's backend has: the name and a number counted across all tests. */
    public static synchronized String username(String name) {
        return name + (++members);
    }

    /**
     * Logs in as the app does after the login form; fails unless the member is logged in.
     */
    public static void login(String username, String password) throws Exception {
        Object user = loginResult(username, password);
        if (!(user instanceof UserItem)) {
            throw new AssertionError("login of " + username + ": " + user);
        }
    }

    /** Logs in as the app does after the login form: the member on success, else the error. */
    public static Object loginResult(String username, String password) throws Exception {
        get();
        CompletableFuture<Object> result = new CompletableFuture<>();
        AuthHelper.getInstance().loginWithCredentials(username, password, new AuthHelper.LoginCallback() {
            @Override
            public void onSuccess(UserItem user) {
                result.complete(user);
            }

            @Override
            public void onError(Exception e, UserItem user) {
                result.complete(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }
}
