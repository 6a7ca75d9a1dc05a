/*
 * Robolectric tests for greetings and profile visits as each side sees them. Members are created
 * fresh, visits are recorded straight into the store under its lock, and the member under test
 * logs in before an activity is built, so its requests go out with that session. Each test waits
 * on the main looper for the list to fill and checks the views. It then reads the store's
 * new-smiley or new-visitor counters through Social.locked, which show whether viewing the list
 * marked entries as seen.
 */
package com.fenveria.lovequiz.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.Service.MessageService;
import com.fenveria.lovequiz.SmileysActivity;
import com.fenveria.lovequiz.VisitorsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import backend.Member;

/** Smileys sent from a profile and listed for the receiver; the visitors list, full when paid, a preview when not. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class SmileysVisitorsTest {

    @Test
    public void aSmileyFromTheProfileIsListedForHerAndCannotBeSentTwice() throws Exception {
        Member me = Social.member("Laechler", 1, false);
        Member her = Social.member("Empfaengerin", 2, false);
        Social.login(me);
        ProfileOthersActivity profile = Social.profile(her);
        // The button is checked before and right after performClick, without idling the looper in
        // between, so it is disabled by the tap itself; the wait then confirms the greeting
        // reached the store.
        Button smiley = profile.findViewById(R.id.profile_view_row_button_smiley);
        assertTrue(smiley.isEnabled());
        smiley.performClick();
        assertFalse(smiley.isEnabled());
        Social.await("the smiley", () -> Social.locked(s -> s.greetingSent(me, her)));

        // The login switches to her: her smiley list shows my card and leaves her new-smiley count
        // at 0, so opening the list marks the smileys seen.
        Social.login(her);
        SmileysActivity list = Robolectric.buildActivity(SmileysActivity.class).setup().get();
        Social.await("my card", () -> Screens.texts(list).contains(me.username));
        assertEquals(0, (int) Social.locked(s -> s.newSmileys(her, Social.store())));

        Social.login(me);
        // A fresh profile activity learns from the server that the smiley was sent and shows the
        // button disabled.
        ProfileOthersActivity again = Social.profile(her);
        assertFalse(again.findViewById(R.id.profile_view_row_button_smiley).isEnabled());
    }

    @Test
    public void aPaidMemberSeesAllVisitors() throws Exception {
        Member me = Social.member("Premium", 1, true);
        // Three members share the name "Besuch"; Social.member appends the user id, so their
        // usernames still differ and each can be found in the list.
        Member[] visitors = {Social.member("Besuch", 2, false), Social.member("Besuch", 2, false), Social.member("Besuch", 2, false)};
        synchronized (Social.store()) {
            for (Member v : visitors) {
                // Each visit is recorded directly with the store's clock, visitor first and me as
                // the visited member.
                Social.module().recordVisit(v, me, Social.store().now());
            }
        }
        Social.login(me);

        VisitorsActivity activity = Robolectric.buildActivity(VisitorsActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.grid_all_visitors);
        Social.await("the visitors", () -> grid.getChildCount() == 3);
        List<String> texts = Screens.texts(activity);
        for (Member v : visitors) {
            assertTrue(texts.contains(v.username));
        }
        // A paid member sees no preview banner, and viewing the list resets the new-visitor count
        // to 0.
        assertFalse(activity.findViewById(R.id.info_banner_container).isShown());
        assertEquals(0, (int) Social.locked(s -> s.newVisitors(me, Social.store())));
    }

    @Test
    public void anUnpaidMemberGetsThePreviewBannerWithTheTotal() throws Exception {
        Member me = Social.member("Sparer", 1, false);
        synchronized (Social.store()) {
            // Seven visits, each from a fresh member.
            for (int i = 0; i < 7; i++) {
                Social.module().recordVisit(Social.member("Gucker", 2, false), me, Social.store().now());
            }
        }
        Social.login(me);

        VisitorsActivity activity = Robolectric.buildActivity(VisitorsActivity.class).setup().get();
        View banner = activity.findViewById(R.id.info_banner_container);
        Social.await("the banner", banner::isShown);
        // With seven visitors the banner shows five previews and the rest as a total: 7 - 5 = 2,
        // hence "+2". The grid stays empty and the new-visitor count stays at 7, so the preview
        // does not mark visits as seen.
        assertEquals(5, ((LinearLayout) activity.findViewById(R.id.info_banner_preview)).getChildCount());
        assertEquals("+2", ((TextView) activity.findViewById(R.id.info_banner_total)).getText().toString());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.grid_all_visitors)).getAdapter().getItemCount());
        assertEquals(7, (int) Social.locked(s -> s.newVisitors(me, Social.store())));
    }

    @Test
    public void theProfileTabListsAPaidMembersVisitors() throws Exception {
        Member me = Social.member("Treu", 1, true);
        Member visitor = Social.member("Nachbarin", 2, false);
        synchronized (Social.store()) {
            Social.module().recordVisit(visitor, me, Social.store().now());
        }
        Social.login(me);

        Application app = RuntimeEnvironment.getApplication();
        // MainActivity binds MessageService; Robolectric does not start real services on bind, so
        // the shadow application is told to hand back the binder of a service built here.
        MessageService chat = Robolectric.buildService(MessageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageService.class), chat.onBind(null));
        // The "page" extra of 2 opens the page that holds my own visitors list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("page", 2))
                .setup().get();
        RecyclerView grid = main.findViewById(R.id.profile_self_visitors_list);
        Social.await("her card", () -> grid.getChildCount() == 1);
        assertTrue(Screens.texts(main).contains(visitor.username));
        // Climbs from the grid to its tab so the banner checked is the one in this tab, not the
        // first match anywhere in the activity.
        View tab = (View) grid.getParent().getParent().getParent();
        assertFalse(tab.findViewById(R.id.info_banner_container).isShown());
    }
}
