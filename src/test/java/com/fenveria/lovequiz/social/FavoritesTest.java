/*
 * Checks bookmarking through the profile's favorite toggle, the favorites screen's paging and
 * empty view, and the free bookmark limit, against the SocialModule of the test store. Bookmarks
 * needed before login are added directly through Social.module() inside a lock on the store, and
 * the store is read through Social.locked. A tall screen qualifier lets lists lay out many rows,
 * and the paging test overrides it with a small one. Each favorites screen is built fresh after a
 * change, so it loads the list as it then stands.
 */
package com.fenveria.lovequiz.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.FavoritesActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Member;
import backend.SocialModule;

/** Favorites: bookmarking on a profile, the favorites list with its paging and empty view, the bookmark rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class FavoritesTest {

    @Test
    public void aBookmarkFromTheProfileIsListedAndRemovingItEmptiesTheList() throws Exception {
        Member me = Social.member("Merker", 1, false);
        Member her = Social.member("Favoritin", 2, false);
        Social.login(me);

        ProfileOthersActivity profile = Social.profile(her);
        ToggleButton favorite = profile.findViewById(R.id.profile_view_row_button_favorite);
        // Before the click the toggle offers to bookmark.
        assertEquals("Favorisieren", favorite.getText().toString());
        favorite.performClick();
        Social.await("the bookmark", () -> Social.locked(s -> s.isBookmarked(me, her)));

        // Built after the bookmark is stored, so its first load includes her.
        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        Social.await("her card", () -> Screens.texts(list).contains(her.username));

        // A second click on the same toggle removes the bookmark.
        favorite.performClick();
        Social.await("the removal", () -> !Social.locked(s -> s.isBookmarked(me, her)));
        FavoritesActivity empty = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        Social.await("the empty view", () -> empty.findViewById(R.id.empty_view_container).isShown());
        assertFalse(Screens.texts(empty).contains(her.username));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    public void theListLoadsTheNextPageOnScrolling() throws Exception {
        Member me = Social.member("Sammler", 1, true);
        // Twenty bookmarks, more than the first page holds.
        for (int i = 0; i < 20; i++) {
            Member f = Social.member("Fee", 2, false);
            synchronized (Social.store()) {
                Social.module().addBookmark(me, f);
            }
        }
        Social.login(me);

        FavoritesActivity list = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        RecyclerView grid = list.findViewById(R.id.grid_all_favorites);
        // The first load brings 16 of the 20 bookmarks. Scrolling to position 15, the last of
        // them, must load the remaining 4.
        Social.await("the first page", () -> grid.getAdapter().getItemCount() == 16);
        grid.scrollToPosition(15);
        Social.await("the second page", () -> grid.getAdapter().getItemCount() == 20);
    }

    @Test
    public void theFreeLimitOffersPremiumAndBookmarkingOneselfIsUndone() throws Exception {
        Member me = Social.member("Voll", 1, false);
        // Fills the list to exactly the free limit, so the next bookmark made through the profile
        // goes over it.
        for (int i = 0; i < SocialModule.FREE_BOOKMARK_LIMIT; i++) {
            Member f = Social.member("Merk", 2, false);
            synchronized (Social.store()) {
                Social.module().addBookmark(me, f);
            }
        }
        Member her = Social.member("Eine", 2, false);
        Social.login(me);

        ProfileOthersActivity profile = Social.profile(her);
        ToggleButton favorite = profile.findViewById(R.id.profile_view_row_button_favorite);
        favorite.performClick();
        // Going over the limit shows the premium dialog instead of saving the bookmark.
        Social.await("the premium dialog", () -> Social.dialogTexts().contains("Favoritenliste voll"));
        // The toggle still reads checked even though nothing was stored.
        assertTrue(favorite.isChecked());
        assertFalse(Social.locked(s -> s.isBookmarked(me, her)));
        ShadowDialog.getLatestDialog().dismiss();

        // The member's own profile, used to try bookmarking oneself.
        ProfileOthersActivity own = Social.profile(me);
        ToggleButton self = own.findViewById(R.id.profile_view_row_button_favorite);
        self.performClick();
        Social.await("the toggle undone", self::isChecked);
        // No self-bookmark is stored and no dialog is open.
        assertFalse(Social.locked(s -> s.isBookmarked(me, me)));
        assertTrue(Social.dialogTexts().isEmpty());
        // The bookmark count stays at the limit after both attempts.
        assertEquals(SocialModule.FREE_BOOKMARK_LIMIT, (int) Social.locked(s -> s.bookmarksOf(me, Social.store()).size()));
    }
}
