/*
 * Drives the main screen's matches tab under Robolectric as a freshly created quiz member and
 * checks three things: the order of the best-matches teaser, the screens its cards and link
 * buttons start, and the top-match strip on the quiz screen. Each test gets its own members from
 * Matches.quizMatches and logs in as own[0]. It then builds the activity and polls with await
 * until the asynchronously loaded views are filled. Only after that does it click, and it reads
 * the intent each click started through nextStarted.
 */
package com.fenveria.lovequiz.matches;

import static com.fenveria.lovequiz.matches.Matches.await;
import static com.fenveria.lovequiz.matches.Matches.login;
import static com.fenveria.lovequiz.matches.Matches.nextStarted;
import static com.fenveria.lovequiz.matches.Matches.store;
import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.FavoritesActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.QAGameActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SearchListActivity;
import com.fenveria.lovequiz.SmileysActivity;
import com.fenveria.lovequiz.VisitorsActivity;
import com.fenveria.lovequiz.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.MatchModule;
import backend.Member;

/** The matches tab: its best matches, their cards, its links, and the quiz screen's top matches. */
@RunWith(RobolectricTestRunner.class)
public class TopMatchesTest {

    @After
    public void closeChat() {
        Matches.closeChat();
    }

    /** The cards a list shows of the given members (other tests' members left out): username view → the card's root. */
    private static List<View> cards(RecyclerView list, int usernameId, List<String> own) {
        // Only the children RecyclerView currently has attached are inspected, not every adapter
        // item, so the result keeps their on-screen order.
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(usernameId);
            // Rows without a username view, or with a name outside own, are skipped; this filters
            // out members that other tests added to the shared backend.
            if (name != null && own.contains(name.getText().toString())) {
                out.add(list.getChildAt(i));
            }
        }
        return out;
    }

    private static String name(View card, int usernameId) {
        // Callers pass only views that cards() returned, so the username view is known to exist
        // and the cast and read cannot hit null.
        return ((TextView) card.findViewById(usernameId)).getText().toString();
    }

    @Test
    public void theBestMatchesComeFirstAndCardsAndLinksOpenTheirScreens() throws Exception {
        // own[0] is the member who logs in; own[1] to own[3] are the candidates the test expects
        // to see in the teaser, best first.
        Member[] own = Matches.quizMatches(4);
        login(own[0]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView teaser = main.findViewById(R.id.teaser_match_list);
        List<String> names = List.of(own[1].username, own[2].username, own[3].username);
        // The teaser fills asynchronously, so the test waits until all three of its own cards are
        // attached before reading their order.
        await("the teaser", () -> cards(teaser, R.id.teaser_view_username, names).size() == 3);

        // her best 100 %, middle 67 %, low 33 %
        List<View> cards = cards(teaser, R.id.teaser_view_username, names);
        // The attached order is compared with the expected ranking, so a sort by anything other
        // than match quality fails here.
        assertEquals(own[1].username, name(cards.get(0), R.id.teaser_view_username));
        assertEquals(own[2].username, name(cards.get(1), R.id.teaser_view_username));
        assertEquals(own[3].username, name(cards.get(2), R.id.teaser_view_username));

        // Tapping the first card's photo must start the profile screen for own[1], passed as a
        // parcelable User under "user_item".
        cards.get(0).findViewById(R.id.teaser_view_others_profile_image).performClick();
        Intent profile = nextStarted(main);
        assertEquals(ProfileOthersActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(own[1].userId, ((User) profile.getParcelableExtra("user_item")).getId());

        // links[i] pairs with screens[i]; adding a button means adding its screen at the same
        // index.
        int[] links = {R.id.button_match_view_all_matches, R.id.match_view_row_button_top_matches,
                R.id.match_view_row_button_likes, R.id.fotoflirt_button, R.id.match_view_row_button_favorites,
                R.id.match_view_row_button_visitors};
        Class<?>[] screens = {SearchListActivity.class, MatchListActivity.class, SmileysActivity.class,
                PhotoMatchActivity.class, FavoritesActivity.class, VisitorsActivity.class};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            // Each click's intent is read at once, so every assertion checks the screen started by
            // that button and not by an earlier one.
            assertEquals(screens[i].getName(), nextStarted(main).getComponent().getClassName());
        }

        // The question teaser is usable only once its button is shown and its ViewPager has an
        // adapter; clicking earlier would test an empty teaser.
        await("a question in the teaser", () -> main.findViewById(R.id.match_view_question_teaser_button).isShown()
                && ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.match_view_question_teaser)).getAdapter() != null);
        main.findViewById(R.id.match_view_question_teaser_button).performClick();
        assertEquals(QAGameActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void theQuizScreenShowsTheTopMatchesInTheSavedOrderAndOpensTheirProfiles() throws Exception {
        // Thirteen members are created here; the expectations below concern only own[1] and
        // own[2].
        Member[] own = Matches.quizMatches(13);
        synchronized (store()) {
            // The logged-in member's saved match filter is set to sort by match, the order the
            // quiz strip is expected to keep; the store's monitor is held while it changes.
            MatchModule.of(store()).matchFilter(own[0]).sort = MatchModule.SORT_MATCH;
        }
        login(own[0]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("a question in the teaser", () -> main.findViewById(R.id.match_view_question_teaser_button).isShown()
                && ((androidx.viewpager.widget.ViewPager) main.findViewById(R.id.match_view_question_teaser)).getAdapter() != null);
        main.findViewById(R.id.match_view_question_teaser_button).performClick();
        // Robolectric does not launch a started activity by itself, so the quiz screen is built
        // from the intent the teaser click produced.
        Activity quiz = Robolectric.buildActivity(QAGameActivity.class, nextStarted(main)).setup().get();

        // The one-element array lets the lambda store the found view, since a local variable
        // captured by a lambda must be effectively final.
        RecyclerView[] strip = new RecyclerView[1];
        await("the top matches", () -> (strip[0] = quiz.findViewById(R.id.qagame_row_top_matches_recycler)) != null
                && strip[0].getChildCount() == 3 && strip[0].getChildAt(0).hasOnClickListeners());
        // only her matches of 50 % and more (no other test's member answered her questions), best
        // first: best 100 %, middle 67 % (low, 33 %, is none), then "more"
        int[] opens = {own[1].userId, own[2].userId};
        // Positions 0 and 1 must open own[1] and own[2] in that order.
        for (int i = 0; i < opens.length; i++) {
            strip[0].getChildAt(i).performClick();
            Intent profile = nextStarted(quiz);
            assertEquals(ProfileOthersActivity.class.getName(), profile.getComponent().getClassName());
            assertEquals(opens[i], ((User) profile.getParcelableExtra("user_item")).getId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the cards' transition guard
        }
        // The third child is the "more" entry, which must open the full match list.
        strip[0].getChildAt(2).performClick();
        assertEquals(MatchListActivity.class.getName(), nextStarted(quiz).getComponent().getClassName());
    }
}
