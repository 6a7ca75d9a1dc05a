/*
 * Exercises the photo quiz reached from the main screen's button, against the test backend's
 * store, on a 360 by 800 dp screen. Members, photos, paid flags and votes are set up directly in
 * the store inside synchronized blocks, because MockWebServer answers the app on its own threads.
 * A test then logs in, opens PhotoMatchActivity on a tab, and polls the card stack, the likes or
 * matches grid, or a profile screen; vote state is checked back through FotoflirtModule. One test
 * swaps the server's dispatcher to garble a single reply, then restores the backend's routing.
 */
package com.fenveria.lovequiz.matches;

import static com.fenveria.lovequiz.matches.Matches.await;
import static com.fenveria.lovequiz.matches.Matches.login;
import static com.fenveria.lovequiz.matches.Matches.nextStarted;
import static com.fenveria.lovequiz.matches.Matches.shownTexts;
import static com.fenveria.lovequiz.matches.Matches.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.PhotoMatchActivity;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.model.User;
import com.google.android.material.tabs.TabLayout;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;
import backend.FotoflirtModule;
import backend.MediaModule;
import backend.Member;
import backend.SocialModule;

/** The photo quiz from the main screen: voting on cards, the likes, the mutual matches, taking a vote back. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PhotoMatchTest {

    /** A member of this test's own (women seeking women), with a photo or without. */
    private static Member member(String name, boolean photo, boolean paid) throws Exception {
        // Every member here is a woman seeking women, born 1992 in Berlin, so they are all
        // candidates for one another at the same age.
        Member m = Matches.member(name, 2, 2, "Berlin", 1992);
        // The paid flag and the photo are written under the store's lock, because the server
        // threads may touch the store at the same time.
        synchronized (store()) {
            m.hasPaid = paid;
            if (photo) {
                // A 400 by 400 placeholder JPEG generated from the name becomes her photo.
                MediaModule.of(store()).addPhoto(m, MediaModule.placeholderJpeg(name, 400, 400), true);
            }
        }
        return m;
    }

    /**
     * Records a vote straight in the store, as if it had been cast earlier elsewhere, under the
     * store's lock.
     */
    private static void vote(Member voter, Member voted, int vote) throws Exception {
        synchronized (store()) {
            FotoflirtModule.of(store()).vote(voter, voted, vote);
        }
    }

    /** Logs in and opens the photo quiz as the main screen's button does, on the given tab. */
    private static PhotoMatchActivity photoQuiz(Member me, int tab) throws Exception {
        // Follows the real path: the main screen's photo quiz button starts PhotoMatchActivity,
        // and the captured intent builds it, so any extras the button adds are kept. Tab 0 holds
        // the cards, tab 1 the mutual matches and tab 2 the likes, as these tests use them.
        login(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.fotoflirt_button).performClick();
        PhotoMatchActivity screen = Robolectric.buildActivity(PhotoMatchActivity.class, nextStarted(main)).setup().get();
        ((TabLayout) screen.findViewById(R.id.photo_match_tabs)).getTabAt(tab).select();
        return screen;
    }

    /** The names on the cards, the top card first. */
    private static List<String> cards(PhotoMatchActivity screen) {
        ViewGroup stack = screen.findViewById(R.id.card_stack);
        List<String> names = new ArrayList<>();
        // The last child is drawn on top, so the loop runs backwards and the top card comes first.
        for (int i = stack.getChildCount() - 1; i >= 0; i--) {
            names.add(((TextView) stack.getChildAt(i).findViewById(R.id.card_item_username)).getText().toString());
        }
        return names;
    }

    /** The usernames a grid shows. */
    private static List<String> grid(PhotoMatchActivity screen, int gridId) {
        RecyclerView list = screen.findViewById(gridId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.list_item_matches_user_name);
            // Children without the name view are skipped.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** Drags the top card 220 px to the left and lets go slowly (no fling). */
    private static void dragLeft(View stack) {
        long t = SystemClock.uptimeMillis();
        // The touch starts at the stack's horizontal centre, a third of the way down.
        float x = stack.getWidth() / 2f;
        float y = stack.getHeight() / 3f;
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // All events share downTime t. Eleven moves of 20 px, 16 ms apart, carry the card 220 px
        // left by 176 ms.
        for (int i = 1; i <= 11; i++) {
            stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 16L * i, MotionEvent.ACTION_MOVE, x - 20 * i, y, 0));
        }
        // The last move stays at -220 px but arrives at 600 ms, so the speed at release is about
        // zero and the gesture ends as a slow drag rather than a fling.
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, x - 220, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x - 220, y, 0));
    }

    /** Her profile, opened as a card opens it, once loaded. */
    private static ProfileOthersActivity profile(Member her) throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileOthersActivity.class);
        // The User is built from the member's public JSON, using the backend's URL and the store's
        // date, and placed in the user_item extra.
        open.putExtra("user_item", new User(her.publicJson(TestBackend.get().url(), store().today())));
        return loaded(Robolectric.buildActivity(ProfileOthersActivity.class, open).setup().get());
    }

    private static ProfileOthersActivity loaded(ProfileOthersActivity profile) throws Exception {
        // An enabled like button is the sign of a loaded profile; before that it may be absent or
        // disabled.
        await("the profile", () -> profile.findViewById(R.id.profile_view_row_button_like) != null
                && profile.findViewById(R.id.profile_view_row_button_like).isEnabled());
        return profile;
    }

    private static String dialogMessage() {
        // Returns null when no dialog has been shown or the latest one is closed, so await keeps
        // polling until a matching message appears.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_common_overlay_message)).getText().toString();
    }

    @Test
    public void theButtonOrASwipeVotesAndTheNextCardComes() throws Exception {
        // The member without a photo must never appear as a card.
        Member me = member("Waehlerin", true, false);
        Member first = member("Erste", true, false);
        Member second = member("Zweite", true, false);
        member("Ohnebild", false, false);
        PhotoMatchActivity screen = photoQuiz(me, 0);
        // the newest first; a member without a photo gets no card
        await("the cards", () -> cards(screen).size() >= 2 && screen.findViewById(R.id.button_photo_match_accept).getAlpha() == 1f);
        // Of the two photo members, second was created later and sits on top.
        assertEquals(List.of(second.username, first.username), cards(screen).subList(0, 2));

        // Accept likes the top card, and first must rise to the top.
        screen.findViewById(R.id.button_photo_match_accept).performClick();
        await("the next card", () -> cards(screen).get(0).equals(first.username));
        // A slow drag to the left votes against the new top card.
        dragLeft(screen.findViewById(R.id.card_stack));
        await("the card swiped away", () -> !cards(screen).contains(first.username));
        // Checked in the store: a like for second, and a vote for first that is not a like.
        await("a like and a nope", () -> {
            synchronized (store()) {
                FotoflirtModule votes = FotoflirtModule.of(store());
                return votes.likes(me, second) && votes.hasVoted(me, first) && !votes.likes(me, first);
            }
        });

        // the next time, voted members come no more
        PhotoMatchActivity again = Robolectric.buildActivity(PhotoMatchActivity.class).setup().get();
        // The search for the empty title starts at the stack's parent, so it covers both the cards
        // and the empty page.
        View page = (View) again.findViewById(R.id.card_stack).getParent();
        String none = again.getString(R.string.photo_match_screen_no_users_title);
        // Either outcome is accepted; the assertion after this only needs the two voted members to
        // be absent.
        await("the cards", () -> !cards(again).isEmpty() || !shownTexts(page, none).isEmpty());
        assertFalse(cards(again).contains(first.username) || cards(again).contains(second.username));
    }

    @Test
    public void anEmptyNextPageLeavesTheCardsStillOnTheStack() throws Exception {
        Member me = member("Bleibende", true, false);
        member("Karte", true, false);
        member("Karte", true, false);
        PhotoMatchActivity screen = photoQuiz(me, 0);
        View accept = screen.findViewById(R.id.button_photo_match_accept);
        await("the cards", () -> cards(screen).size() >= 2 && accept.getAlpha() == 1f);
        // she voted on all of them elsewhere meanwhile, so the page loaded near the end is empty
        synchronized (store()) {
            // The candidates are read and voted on inside one lock, so no request sees a
            // half-voted set.
            for (Member card : FotoflirtModule.of(store()).cards(me)) {
                FotoflirtModule.of(store()).vote(me, card, 0);
            }
        }
        // The top card is remembered before the click, to tell when the stack has moved on.
        String top = cards(screen).get(0);

        accept.performClick();
        // Waits until the top card is gone and no request is under way, so the empty next page has
        // been answered.
        await("the next card and the page", () -> !cards(screen).contains(top) && TestBackend.requestsUnderWay() == 0);
        // One more second of looper time lets any delayed reaction to that empty page run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View page = (View) screen.findViewById(R.id.card_stack).getParent();
        // While cards are still stacked, the empty page must not bring up the no-users title, and
        // the vote buttons stay fully opaque.
        assertTrue(shownTexts(page, screen.getString(R.string.photo_match_screen_no_users_title)).isEmpty());
        assertEquals(1f, screen.findViewById(R.id.profile_view_row_button_container).getAlpha(), 0f);
    }

    @Test
    public void cardsThatComeOnARetryHideTheEmptyPage() throws Exception {
        Member me = member("Geduldige", true, false);
        member("Karte", true, false);
        // The first answer for cards is garbled; ApiClient reports it as a timeout and retries.
        BackendServer backend = TestBackend.get();
        // The backend's private MockWebServer and its route method are reached by reflection;
        // routed passes each request on just as the backend would.
        MockWebServer server = ReflectionHelpers.getField(backend, "server");
        Dispatcher routed = new Dispatcher() { // the backend's own routing, as it dispatches
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return ReflectionHelpers.callInstanceMethod(backend, "route", ReflectionHelpers.ClassParameter.from(RecordedRequest.class, request));
            }
        };
        AtomicBoolean garbled = new AtomicBoolean();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Only the first request whose body names fotoflirt.getUsers is garbled:
                // compareAndSet flips the flag once, so the retry and every later request are
                // routed normally. The body is cloned so that reading it leaves the recorded
                // request intact.
                if (request.getBody().clone().readUtf8().contains("fotoflirt.getUsers") && garbled.compareAndSet(false, true)) {
                    return new MockResponse().setStatus("HTTP/1.1 ???");
                }
                return routed.dispatch(request);
            }
        });
        PhotoMatchActivity screen;
        try {
            screen = photoQuiz(me, 0);
            // Cards shown after the garbled reply can only have come from the retry.
            await("the cards", () -> garbled.get() && !cards(screen).isEmpty());
        } finally {
            // The backend's routing is put back even if the wait fails, so later tests get normal
            // answers.
            server.setDispatcher(routed);
        }
        View page = (View) screen.findViewById(R.id.card_stack).getParent();
        // The empty page shown after the failed first reply must go away once the retried cards
        // arrive.
        await("the empty page gone", () -> shownTexts(page, screen.getString(R.string.photo_match_screen_no_users_title)).isEmpty());
    }

    @Test
    public void aMemberWithoutAPhotoGetsNoCardsAndLikingWithoutPhotosExplainsWhy() throws Exception {
        Member her = member("Bildlose", false, false);
        // A member with a photo is a candidate, yet one without a photo still gets the empty page.
        member("Sichtbare", true, false);
        PhotoMatchActivity screen = photoQuiz(her, 0);
        View page = (View) screen.findViewById(R.id.card_stack).getParent();
        String none = screen.getString(R.string.photo_match_screen_no_users_title);
        await("the empty page", () -> !shownTexts(page, none).isEmpty());
        assertTrue(cards(screen).isEmpty());

        // her like on a profile: she needs a photo first; the toggle goes back
        Member withPhoto = member("Mitbild", true, false);
        ProfileOthersActivity profile = profile(withPhoto);
        CompoundButton like = profile.findViewById(R.id.profile_view_row_button_like);
        like.performClick();
        await("the dialog", () -> profile.getString(R.string.photo_quiz_image_myself_no_image).equals(dialogMessage()));
        assertTrue(like.isChecked());
        // Dismissed so that the next dialogMessage poll cannot match this dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // a like for a member without a photo names her
        login(withPhoto);
        ProfileOthersActivity hers = profile(her);
        hers.findViewById(R.id.profile_view_row_button_like).performClick();
        // The message is German text built from her username.
        await("the dialog", () -> (her.username + " hat noch kein Profilbild.").equals(dialogMessage()));
        synchronized (store()) {
            // The refused like must leave no vote stored in either direction.
            assertFalse(FotoflirtModule.of(store()).hasVoted(her, withPhoto) || FotoflirtModule.of(store()).hasVoted(withPhoto, her));
        }
    }

    @Test
    public void aPaidMemberSeesEveryoneWhoLikedHerPhoto() throws Exception {
        Member me = member("Beliebte", true, true);
        Member fan1 = member("Fan", true, false);
        Member fan2 = member("Fan", true, false);
        Member nope = member("Nein", true, false);
        Member ignored = member("Ignoriert", true, false);
        // Two likes count; the nope and the like from a member she ignores must not.
        vote(fan1, me, FotoflirtModule.LIKE);
        vote(fan2, me, FotoflirtModule.LIKE);
        vote(nope, me, FotoflirtModule.NOPE);
        vote(ignored, me, FotoflirtModule.LIKE);
        synchronized (store()) {
            SocialModule.of(store()).ignore(me, ignored);
        }
        PhotoMatchActivity screen = photoQuiz(me, 2);
        await("the likes", () -> grid(screen, R.id.grid_all_photo_match_likes).size() == 2);
        // fan2 was created and voted after fan1, and is listed first.
        assertEquals(List.of(fan2.username, fan1.username), grid(screen, R.id.grid_all_photo_match_likes));
        // A paid member gets the full grid and no teaser banner.
        assertFalse(screen.findViewById(R.id.info_banner_container).isShown());
    }

    @Test
    public void anUnpaidMemberGetsOnlyATeaserOfHerLikes() throws Exception {
        Member me = member("Sparsame", true, false);
        // Seven unpaid members each like her photo.
        for (int i = 0; i < 7; i++) {
            vote(member("Verehrerin", true, false), me, FotoflirtModule.LIKE);
        }
        PhotoMatchActivity screen = photoQuiz(me, 2);
        // Of seven likes, the teaser shows five avatars and "+2" for the rest, while the grid
        // stays empty.
        await("the teaser", () -> screen.findViewById(R.id.info_banner_container).isShown()
                && !shownTexts(screen.findViewById(R.id.info_banner_container), "+2").isEmpty());
        ViewGroup avatars = screen.findViewById(R.id.info_banner_preview);
        assertEquals(5, avatars.getChildCount());
        assertTrue(grid(screen, R.id.grid_all_photo_match_likes).isEmpty());

        // Tapping the teaser must lead to the premium offer.
        screen.findViewById(R.id.info_banner_container).performClick();
        assertEquals(PremiumTeaserActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void aMutualLikeIsAMatchUntilTheLikeIsTakenBack() throws Exception {
        Member me = member("Verliebte", true, false);
        Member match = member("Gegenseitig", true, false);
        Member oneSided = member("Einseitig", true, false);
        // Only match returns her like; oneSided answered with a nope, so there is exactly one
        // mutual match.
        vote(me, match, FotoflirtModule.LIKE);
        vote(match, me, FotoflirtModule.LIKE);
        vote(me, oneSided, FotoflirtModule.LIKE);
        vote(oneSided, me, FotoflirtModule.NOPE);
        PhotoMatchActivity screen = photoQuiz(me, 1);
        await("the match", () -> !grid(screen, R.id.grid_all_photo_match_matches).isEmpty());
        assertEquals(List.of(match.username), grid(screen, R.id.grid_all_photo_match_matches));

        // her card opens her profile, which shows the like; taking it back ends the match
        ((RecyclerView) screen.findViewById(R.id.grid_all_photo_match_matches)).getChildAt(0).performClick();
        // Clicking the match card starts the profile, and the captured intent is used to build it.
        ProfileOthersActivity profile = loaded(Robolectric.buildActivity(ProfileOthersActivity.class, nextStarted(screen)).setup().get());
        CompoundButton like = profile.findViewById(R.id.profile_view_row_button_like);
        assertFalse(like.isChecked());
        // The click must remove her vote on match, which is polled in the store.
        like.performClick();
        await("the vote taken back", () -> {
            synchronized (store()) {
                return !FotoflirtModule.of(store()).hasVoted(me, match);
            }
        });
        // Extra page 1 opens the new screen on the matches tab, which must now show its no-matches
        // title.
        PhotoMatchActivity again = Robolectric.buildActivity(PhotoMatchActivity.class, new Intent().putExtra("page", 1)).setup().get();
        String none = again.getString(R.string.photo_match_likes_no_matches_title);
        View page = (View) again.findViewById(R.id.refresh_layout_all_photo_match_matches).getParent();
        await("no match", () -> !shownTexts(page, none).isEmpty());
        assertTrue(grid(again, R.id.grid_all_photo_match_matches).isEmpty());
    }
}
