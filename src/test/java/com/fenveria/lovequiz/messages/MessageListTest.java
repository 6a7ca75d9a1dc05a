/*
 * Robolectric tests of the messages tab's thread list against the test backend. Threads are seeded
 * through Chat, openList opens MainActivity on page 1 as the logged-in member, and row finds a
 * list row by its sender's name (LiveChatTest uses row too). One test drives the edit toolbar (a
 * long click, then mark read, mark unread, and delete with confirmation) and checks both the
 * server's thread state and the row. The other checks that scrolling to the end loads the second
 * page.
 */
package com.fenveria.lovequiz.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Member;
import backend.MessageModule;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageListTest {

    /** The messages tab of the main screen, logged in as me. */
    private static RecyclerView openList(Member me) throws Exception {
        // Login and service come before the activity is built, so the screen starts logged in.
        Chat.login(me);
        Chat.service();
        // Page 1 is the messages tab, where the recycler below lives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return main.findViewById(R.id.message_view_recycler);
    }

    /** The list row showing the member's name, or null. */
    static View row(RecyclerView list, Member m) {
        // Scans only the recycler's attached children, so a row scrolled off screen is not found.
        // The first row whose sender matches wins, so two members with the same name can't be told
        // apart.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView sender = list.getChildAt(i).findViewById(R.id.message_row_sender);
            // contentEquals compares against the CharSequence the TextView holds, whether or not
            // it is a plain String.
            if (sender != null && m.username.contentEquals(sender.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void threadsAreListedAndTheEditBarMarksAndDeletesThem() throws Exception {
        Member me = Chat.member("Mia", 2, false);
        Member ben = Chat.member("Ben", 1, false);
        Member tom = Chat.member("Tom", 1, true);
        // Ben's two messages are unread for me; the thread with Tom holds only my own message, so
        // it starts read.
        MessageModule.Thread withBen = Chat.post(ben, me, "Hallo Mia!", "Wie geht's?");
        MessageModule.Thread withTom = Chat.post(me, tom, "Hi Tom");
        RecyclerView list = openList(me);
        Chat.await("threads", () -> row(list, ben) != null && row(list, tom) != null);
        // the screen loads the list more than once as it opens; a reload still under way would show
        // the threads as they were before the marks below
        Chat.await("the list loaded", () -> TestBackend.requestsUnderWay() == 0);
        MainActivity main = (MainActivity) list.getContext();
        Screens.save(main, "messages-list");
        // Checked only after the reloads have finished (see above), so these reflect the server
        // state before any mark.
        assertTrue(row(list, ben).findViewById(R.id.message_row_unread).isShown());
        assertFalse(row(list, tom).findViewById(R.id.message_row_unread).isShown());
        assertTrue(Screens.texts(main).contains("Wie geht's?"));

        Toolbar edit = main.findViewById(R.id.main_view_edit_toolbar);
        // The long click selects the row and brings up the edit toolbar.
        row(list, ben).performLongClick();
        assertTrue(edit.isShown());
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(edit.getMenu().performIdentifierAction(R.id.edit_chats_mark_read, 0));
        Chat.await("read on the server", () -> withBen.unreadFor(me.userId) == 0);
        Chat.await("the row read", () -> !row(list, ben).findViewById(R.id.message_row_unread).isShown());

        row(list, tom).performLongClick();
        assertTrue(edit.getMenu().performIdentifierAction(R.id.edit_chats_mark_unread, 0));
        // Marking unread gives a count of 1, even though the thread's only message is my own.
        Chat.await("unread on the server", () -> withTom.unreadFor(me.userId) == 1);
        Chat.await("the row unread", () -> row(list, tom).findViewById(R.id.message_row_unread).isShown());

        row(list, ben).performLongClick();
        assertTrue(edit.getMenu().performIdentifierAction(R.id.edit_chats_delete, 0));
        // The delete action asks first; the latest dialog is that confirmation.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Chat.await("deleted on the server", () -> !withBen.listedFor(me.userId));
        Chat.await("the row gone", () -> row(list, ben) == null);
        // Only the selected thread is delisted; the one with Tom stays.
        assertTrue(withTom.listedFor(me.userId));
    }

    @Test
    public void scrollingDownLoadsTheNextPage() throws Exception {
        Member me = Chat.member("Ida", 2, false);
        // Sixteen new members, all named Leo, each start their own thread, giving 16 rows in all.
        for (int i = 0; i < 16; i++) {
            Chat.post(Chat.member("Leo", 1, false), me, "Nachricht " + i);
        }
        RecyclerView list = openList(me);
        // At least 14 rather than an exact count: the first page is not yet all 16 threads.
        Chat.await("first page", () -> list.getAdapter().getItemCount() >= 14);
        // Waiting until no request is under way means the scroll below triggers the next page
        // instead of racing a first-page reload.
        Chat.await("the list loaded", () -> TestBackend.requestsUnderWay() == 0);
        // Scrolling to the last loaded item is what asks for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        // Exactly 16 proves the second page appended the rest with no duplicates.
        Chat.await("second page", () -> list.getAdapter().getItemCount() == 16);
    }
}
