/*
 * Robolectric tests that open another member's profile screen against the in-process test backend
 * and check what it loads, records and starts. Each test makes fresh members with Social.member,
 * logs one in, and builds ProfileOthersActivity from a card intent or from the intent that a
 * favorites card click starts. It then polls with Social.await, which idles the main looper until
 * network results reach the views. Assertions read views, the next intent the activity started, or
 * backend state read through Social.locked under the store lock. Setup that writes to the shared
 * store holds the same lock, and a test that swaps a backend handler puts the real ones back in a
 * finally block.
 */
package com.fenveria.lovequiz.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.FavoritesActivity;
import com.fenveria.lovequiz.PhotoViewer;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.model.MessageItem;
import com.fenveria.lovequiz.model.PhotoViewerImage;
import com.fenveria.lovequiz.model.QuizState;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import backend.Api;
import backend.ApiError;
import backend.Json;
import backend.MediaModule;
import backend.MessageHandlers;
import backend.Member;
import backend.ProfileModule;
import backend.QuizModule;

/** Another member's profile: rows, Q&A tab, the visit it records, the photo viewer, the error when it's gone. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class ProfileOthersTest {

    /** A member with two photos, a job and two answered questions of category 1. */
    private static Member her() throws Exception {
        Member her = Social.member("Ziel", 2, false);
        // Store writes take the store's monitor, the same lock the backend handlers such as
        // auth.login hold, so backend requests that lock the store see these writes whole.
        synchronized (Social.store()) {
            MediaModule media = MediaModule.of(Social.store());
            // Two photos (400×400 and 400×300); later checks rely on this count: two rows in the
            // photo strip and two images handed to the viewer.
            media.addPhoto(her, MediaModule.placeholderJpeg("a", 400, 400), true);
            media.addPhoto(her, MediaModule.placeholderJpeg("b", 400, 300), false);
            // Profile rows are saved as a JSON array of key/value pairs; the JOB value is the text
            // the first test waits for to know the rows arrived.
            ProfileModule.of(Social.store()).save(her, Json.MAPPER.readTree("[{\"key\":\"JOB\",\"value\":\"Gärtnerin\"}]"));
        }
        QuizModule quiz = QuizModule.of(Social.store());
        // Answers category-1 questions with their first possibility until two are answered. The
        // count is re-read on each pass, so with four category-1 questions the first two are
        // answered (counts 0 and 1 pass the check) and the rest are skipped at count 2. Questions
        // of other categories are never answered.
        for (QuizModule.Question q : quiz.questions()) {
            if (q.categoryId() == 1 && quiz.answeredCount(her.userId, 1) < 2) {
                quiz.answer(her.userId, q.id(), q.possibilities().get(0).value(), 0, 2);
            }
        }
        return her;
    }

    /** Taps the message button until the chat opens (the post permission loads meanwhile); the member it writes to. */
    private static int chatPartner(ProfileOthersActivity profile) throws Exception {
        // One-slot array so the lambda can hand the started intent back out.
        Intent[] chat = new Intent[1];
        Social.await("the chat from the profile", () -> {
            // Each poll taps the button; while the post permission is still loading, a tap starts
            // nothing, getNextStartedActivity yields null and the loop tries again.
            profile.findViewById(R.id.fab_profile_others).performClick();
            return (chat[0] = shadowOf(profile).getNextStartedActivity()) != null;
        });
        // The chat intent carries a MessageItem under "data"; its user's id is the member the chat
        // writes to.
        return ((MessageItem) chat[0].getParcelableExtra("data")).getUser().getUserId();
    }

    @Test
    public void aCardOpensTheirProfileWithTheirAnswersAndRecordsTheVisit() throws Exception {
        Member me = Social.member("Gast", 1, false);
        Member her = her();
        // The bookmark puts her card in my favorites grid, where she is my only entry, so the
        // first child clicked below is hers.
        synchronized (Social.store()) {
            Social.module().addBookmark(me, her);
        }
        QuizModule quiz = QuizModule.of(Social.store());
        for (QuizModule.Answer theirs : quiz.answersOf(her.userId).values()) {
            quiz.answer(me.userId, theirs.questionId(), theirs.value(), 0, 2);
        }
        Social.login(me);

        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.grid_all_favorites);
        Social.await("her card", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        // Replays the intent the card click started, so the profile gets exactly what the list
        // passed.
        ProfileOthersActivity profile = Robolectric.buildActivity(ProfileOthersActivity.class, open).setup().get();
        // The job text only appears once her profile rows have loaded; the username is checked
        // after that.
        Social.await("her rows", () -> Screens.texts(profile).contains("Gärtnerin"));
        assertTrue(Screens.texts(profile).contains(her.username));
        RecyclerView photos = profile.findViewById(R.id.image_container_recycler);
        Social.await("her photos", () -> photos.getChildCount() == 2);
        // Loading her profile must have recorded my visit in the store, read under the store lock.
        assertTrue(Social.locked(s -> s.visitorsOf(her, Social.store()).stream().anyMatch(v -> v.visitorId == me.userId)));

        TabLayout tabs = profile.findViewById(R.id.profile_others_tabs);
        tabs.getTabAt(1).select();
        // The expected label is the category name plus her answered count in parentheses; her()
        // answered two, hence "(2)".
        String category = quiz.categories().get(0).name() + " (2)";
        Social.await("her answers by category", () -> Screens.texts(profile).contains(category));
        Screens.save(profile, "profile-others-qa");

        // The category opens the side-by-side answers with the match the profile loaded.
        RecyclerView qa = profile.findViewById(R.id.profile_other_qa_overview_recycler);
        qa.getChildAt(1).performClick();
        QuizState state = shadowOf(profile).getNextStartedActivity().getParcelableExtra("data");
        // The started QuizState holds her user id in its current index; with both members' answers
        // identical, the match the profile loaded is 100, compared within 0.01.
        assertEquals(her.userId, state.getCurrentIndex());
        assertEquals(100.0, state.getScore(), 0.01);
    }

    @Test
    public void anEarlierProfileStillWritesToItsOwnMember() throws Exception {
        // Both profiles are opened and fully loaded in order; the first activity must keep its own
        // member even though the second profile loaded later.
        Member me = Social.member("Zweimal", 1, false);
        Member first = Social.member("Erste", 2, false);
        Member second = Social.member("Zweite", 2, false);
        Social.login(me);
        ProfileOthersActivity hers = Social.profile(first);
        Social.profile(second);

        assertEquals(first.userId, chatPartner(hers));
    }

    @Test
    public void whenThePostPermissionFailedTheNextTapAsksAgainAndThenWrites() throws Exception {
        Member me = Social.member("Nochmal", 1, false);
        Member her = Social.member("Sie", 2, false);
        Social.login(me);
        Api api = TestBackend.get().api();
        // register replaces the message.canPost handler; the thrown ApiError goes back to the app
        // as an error reply of type INTERNAL_ERROR through Api.handle.
        api.register("message.canPost", true, call -> {
            throw new ApiError("INTERNAL_ERROR");
        });
        ProfileOthersActivity profile;
        try {
            profile = Social.profile(her);
            // Waiting until no request is under way makes sure the throwing handler answered the
            // call before the real one is restored.
            Social.await("the failed permission", () -> TestBackend.requestsUnderWay() == 0);
        } finally {
            // Restores the real message handlers even when opening the profile fails, since the
            // api is shared with later tests.
            MessageHandlers.register(api);
        }

        // The first tap after the failure asks for the permission again instead of opening the
        // chat; once that reply is in, the second tap starts the chat for her.
        profile.findViewById(R.id.fab_profile_others).performClick();
        Social.await("the permission", () -> TestBackend.requestsUnderWay() == 0);
        profile.findViewById(R.id.fab_profile_others).performClick();
        MessageItem message = shadowOf(profile).getNextStartedActivity().getParcelableExtra("data");
        assertEquals(her.userId, message.getUser().getUserId());
    }

    @Test
    public void aProfileLoadedAfterTheSessionRenewedCanStillBeWrittenTo() throws Exception {
        Member me = Social.member("Spaeter", 1, false);
        Member her = Social.member("Ihr", 2, false);
        Social.login(me);
        synchronized (Social.store()) {
            // The profile is opened only after the tokens are gone, so its loads and the message
            // button run on the revoked login; the chat must still address her.
            Social.store().revokeAllTokens(me); // the session ran out on the server
        }
        ProfileOthersActivity profile = Social.profile(her);

        assertEquals(her.userId, chatPartner(profile));
    }

    @Test
    public void tappingTheirPictureOpensTheirPhotosZoomable() throws Exception {
        Member me = Social.member("Schauer", 1, false);
        Member her = her();
        Social.login(me);
        ProfileOthersActivity profile = Social.profile(her);

        // Tapping her main picture starts the photo viewer with her photos under "images", two
        // from her().
        profile.findViewById(R.id.profile_view_others_profile_image).performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        ArrayList<PhotoViewerImage> images = open.getParcelableArrayListExtra("images");
        assertEquals(2, images.size());
        PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, open).setup().get();
        // The view is looked up on each poll because the image arrives asynchronously; the wait
        // ends once the view has a drawable.
        Social.await("her photo", () -> viewer.findViewById(R.id.photo_viewer_image) != null
                && ((PhotoView) viewer.findViewById(R.id.photo_viewer_image)).getDrawable() != null);
        PhotoView photo = viewer.findViewById(R.id.photo_viewer_image);

        // Copied because the view keeps changing its own image matrix; the copy is the fitted
        // baseline.
        Matrix fitted = new Matrix(photo.getImageMatrix());
        long t = SystemClock.uptimeMillis();
        float x = photo.getWidth() / 2f;
        float y = photo.getHeight() / 2f;
        // Down, up, down, up at the centre with event times t, t+60, t+120 and t+180 ms form a
        // double tap, which PhotoView answers by zooming, so the image matrix must differ from the
        // fitted one.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 60L * i, actions[i], x, y, 0));
        }
        assertNotEquals(fitted, photo.getImageMatrix());
    }

    @Test
    public void aCancelledMembersProfileShowsWhyInsteadOfRows() throws Exception {
        Member me = Social.member("Spaet", 1, false);
        Member her = Social.member("Weg", 2, false);
        synchronized (Social.store()) {
            // Set under the store lock like other store writes; with it, the profile load is
            // expected to end in the unknown-user error.
            her.cancelled = true;
        }
        Social.login(me);
        // Built directly rather than through Social.profile, which waits for profile rows and an
        // enabled favorite button; the error case is not expected to show either, so that wait
        // would time out.
        ProfileOthersActivity profile = Robolectric.buildActivity(ProfileOthersActivity.class, Social.card(her)).setup().get();

        String gone = profile.getString(R.string.profile_others_error_user_unknown);
        Social.await("the error", () -> profile.findViewById(R.id.profile_others_view_error_container).isShown());
        assertTrue(Screens.texts(profile).contains(gone));
        // The message button is hidden along with the rows.
        assertFalse(profile.findViewById(R.id.fab_profile_others).isShown());
    }
}
