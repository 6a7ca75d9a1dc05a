/*
 * Follows links as the system would deliver them: Accounts.openLink resolves the VIEW intent to
 * SplashLoader and starts it, and Accounts.nextStarted waits for the screen SplashLoader starts
 * next. The checks then compare that intent's target class and extras. The link table needs stored
 * credentials, because SplashLoader logs in with them before routing. The confirmation test
 * follows the same mail link twice and expects the second use to fail.
 */
package com.fenveria.lovequiz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.fenveria.lovequiz.FavoritesActivity;
import com.fenveria.lovequiz.ForgotPasswordActivity;
import com.fenveria.lovequiz.InformationActivity;
import com.fenveria.lovequiz.LoginActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.MessageActivity;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SettingsActivity;
import com.fenveria.lovequiz.SimpleViewer;
import com.fenveria.lovequiz.SmileysActivity;
import com.fenveria.lovequiz.SplashLoader;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.api.ApiConfig;
import com.fenveria.lovequiz.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import backend.MailModule;
import backend.Member;

/**
 * Links as a member taps them (in a mail or the browser): the system opens SplashLoader with the
 * link, which logs in with the stored credentials and ScreenRouter opens the link's screen. The
 * links carry the host of the app's backend setting.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    /**
     * Each test starts with no session and no stored credentials. Those that need a login store
     * credentials themselves.
     */
    @Before
    public void setUp() {
        TestBackend.get();
        Accounts.forgetCredentials();
    }

    /**
     * The returned intent is the one SplashLoader starts, not an activity that has already been
     * built. It is waited for up to 10 s.
     */
    private static Intent follow(String link) throws Exception {
        Activity splash = Accounts.openLink(link);
        return Accounts.nextStarted(splash);
    }

    /**
     * Matching uses value.equals(), so the boxed type must agree: extra("page", 2) matches an
     * Integer 2 and not a Long 2.
     */
    private static Predicate<Intent> extra(String key, Object value) {
        return i -> value.equals(i.getExtras().get(key));
    }

    /**
     * The path is appended to the backend URL. The screen is the class the started intent must
     * target, and the check is a predicate on that intent.
     */
    private record Link(String path, Class<? extends Activity> screen, Predicate<Intent> check) {
    }

    @Test
    public void eachLinkOpensItsScreen() throws Exception {
        Member member = Accounts.member("Ella");
        // Storing the credentials lets SplashLoader log in before it routes the link. Without
        // them, links behind the login would not reach their screen.
        Accounts.storeCredentials(member.username, member.password);
        Predicate<Intent> any = i -> true;
        // The member's own vcard link opens MainActivity on page 2, as /vcard/ does, while another
        // member's vcard opens that member's profile.
        Link[] links = {
                new Link("/vcard/", MainActivity.class, extra("page", 2)),
                new Link("/vcard/MarieLE/", ProfileOthersActivity.class,
                        i -> "MarieLE".equals(((User) i.getParcelableExtra("user_item")).getUsername())),
                new Link("/vcard/" + member.username + "/", MainActivity.class, extra("page", 2)),
                new Link("/favoriten/", FavoritesActivity.class, any),
                new Link("/besucher/", MainActivity.class, extra("page", 2)),
                new Link("/smileys/", SmileysActivity.class, any),
                new Link("/nachrichten/", MainActivity.class, extra("page", 1)),
                new Link("/nachrichten/4711/", MessageActivity.class, i -> i.hasExtra("data")),
                new Link("/fragenflirt/topmatches.html", MatchListActivity.class, any),
                new Link("/fragenflirt/", QAGameActivity.class, i -> i.hasExtra("data")),
                new Link("/premium-werden/jetzt", PremiumTeaserActivity.class, i -> !i.hasExtra("features")),
                new Link("/premium-mitgliedschaft.html", PremiumTeaserActivity.class, extra("features", true)),
                new Link("/einstellungen/", SettingsActivity.class, any),
                new Link("/hilfe/", SettingDetailActivity.class, i -> i.hasExtra("data")),
                new Link("/agb.html", SimpleViewer.class, extra("file", 2305)),
                new Link("/datenschutz.html", SimpleViewer.class, extra("file", 2306)),
                new Link("/impressum.html", InformationActivity.class, any),
                new Link("/passwort-vergessen/", ForgotPasswordActivity.class, any),
                new Link("/fotoflirt", PhotoMatchActivity.class, i -> !i.hasExtra("page")),
                new Link("/fotoflirt/wunschflirts.html", PhotoMatchActivity.class, extra("page", 1)),
                new Link("/fotoflirt/wem-gefalle-ich.html", PhotoMatchActivity.class, extra("page", 2)),
                new Link("/login/", LoginActivity.class, any),
                // an unknown link starts the app over, without the link
                new Link("/gibt-es-nicht/", SplashLoader.class, i -> i.getData() == null),
        };
        // Each link starts from a fresh SplashLoader. The path in each assertion message names the
        // link that failed.
        for (Link link : links) {
            // The links carry the backend's host. openLink registers an intent filter for that
            // host the first time nothing resolves it.
            Intent next = follow(ApiConfig.getBackend() + link.path());
            assertEquals(link.path(), link.screen().getName(), next.getComponent().getClassName());
            assertTrue(link.path() + " " + next.getExtras(), link.check().test(next));
        }
        // the manifest's own host still reaches the app
        assertEquals(LoginActivity.class.getName(), follow("https://www.example-app.example/login/").getComponent().getClassName());
    }

    @Test
    public void theConfirmationLinkConfirmsTheAddressAndAWrongOneShowsItsError() throws Exception {
        Member member = Accounts.member("Wilma");
        MailModule.Mail mail;
        // The member and the mail module are changed under the store's monitor, the same lock the
        // later assertions take.
        synchronized (Accounts.store()) {
            // The member is marked unconfirmed before the mail is sent, so that following the link
            // has something to confirm.
            member.emailVerified = false;
            mail = MailModule.of(Accounts.store()).sendVerification(member, ApiConfig.getBackend());
        }
        // A valid confirmation link leads SplashLoader to start SplashLoader again, and the member
        // is confirmed by then.
        assertEquals(SplashLoader.class.getName(), follow(mail.link()).getComponent().getClassName());
        synchronized (Accounts.store()) {
            assertTrue(member.emailVerified);
        }

        // The second use of the same link expects SplashView followed by an error toast, not
        // another restart.
        Intent landing = follow(mail.link()); // used up now
        assertEquals(SplashView.class.getName(), landing.getComponent().getClassName());
        // The toast appears asynchronously, so the looper is idled until one exists.
        Accounts.await("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_verification_error_text),
                ShadowToast.getTextOfLatestToast());
    }
}
