package com.fenveria.lovequiz.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.SplashLoader;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.api.ApiConfig;
import com.fenveria.lovequiz.model.UserItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.Member;
import backend.Store;

/** The auth tests' own members (no other test's data changes), stored credentials, and waiting for the network. */
public final class Accounts {

    private Accounts() {
    }

    public static Store store() {
        return TestBackend.get().store();
    }

    /** A new member "Name<n>" with e-mail "name<n>@example.org" and password "pw-Name<n>". */
    public static Member member(String name) {
        Member m = new Member();
        m.username = TestBackend.username(name);
        m.email = m.username.toLowerCase() + "@example.org";
        m.password = "pw-" + m.username;
        m.gender = 2;
        m.searchGender = 1;
        m.city = "Potsdam";
        m.birthday = LocalDate.of(1991, 4, 2);
        m.emailVerified = true;
        return store().addMember(m);
    }

    /** What the app keeps after a login on an earlier run (username, encrypted password), with no session now. */
    public static void storeCredentials(String username, String password) {
        forgetCredentials();
        AuthHelper.getInstance().storePassword(password);
        Preferences.getInstance().putString("username", username);
    }

    /** Logs in as the app does after the login form (the session and the stored credentials). */
    public static void login(Member m) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        AuthHelper.getInstance().loginWithCredentials(m.username, m.password, new AuthHelper.LoginCallback() {
            @Override
            public void onSuccess(UserItem user) {
                result.complete(user);
            }

            @Override
            public void onError(Exception e, UserItem user) {
                result.complete(user != null ? user : e);
            }
        });
        Object user = result.get(10, TimeUnit.SECONDS);
        if (!(user instanceof UserItem)) {
            throw new AssertionError("login of " + m.username + ": " + user);
        }
    }

    /**
     * A first start: no session, no stored credentials, as the app's logout leaves it (an earlier
     * test, also one in the other sandbox, may have left a session or deleted the key pair).
     */
    public static void forgetCredentials() {
        AuthHelper.getInstance().clearCredentials();
        Preferences.getInstance().remove("username");
        Preferences.getInstance().remove("password");
    }

    /** Idles the main looper until the condition holds (up to 10 s). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 10, condition);
    }

    /** Idles the main looper (its clock going along) until the condition holds. */
    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The next Activity the given one starts, waiting up to 10 s. */
    public static Intent nextStarted(Activity from) throws InterruptedException {
        return nextStarted(from, 10);
    }

    public static Intent nextStarted(Activity from, int seconds) throws InterruptedException {
        Intent[] next = new Intent[1];
        await("a screen started by " + from.getClass().getSimpleName(), seconds,
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * A tap on a link: the system resolves the VIEW intent to the app's Activity and starts it. The
     * manifest's filter names the app's own host; for the host of the app's backend setting the
     * same filter is registered with the device here, as an install built for that host would have.
     */
    public static Activity openLink(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> targets = pm.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
        if (targets.isEmpty()) {
            Uri backend = Uri.parse(ApiConfig.getBackend());
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme(backend.getScheme());
            filter.addDataAuthority(backend.getHost(), backend.getPort() < 0 ? null : String.valueOf(backend.getPort()));
            shadowOf(pm).addIntentFilterForActivity(new ComponentName(RuntimeEnvironment.getApplication(), SplashLoader.class), filter);
            targets = pm.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
        }
        if (targets.size() != 1) {
            throw new AssertionError("the link " + url + " opens " + targets.size() + " screens");
        }
        view.setClassName(targets.get(0).activityInfo.packageName, targets.get(0).activityInfo.name);
        try {
            return Robolectric.buildActivity(Class.forName(targets.get(0).activityInfo.name).asSubclass(Activity.class), view)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
