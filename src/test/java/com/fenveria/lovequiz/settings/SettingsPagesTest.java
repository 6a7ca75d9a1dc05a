/*
 * Covers the notifications, messages, advanced and support settings pages and the contact form,
 * each test using a fresh logged-in member and reaching the page through Pages. Server-backed
 * values are checked in the backend's SettingsModule, read through the settings() helper. The
 * advanced page is checked against local Preferences instead, which it writes while the slider and
 * switch change, so those checks need no wait. Option screens return their choice through
 * Pages.returnResult, and conditions that depend on network answers go through Accounts.await.
 */
package com.fenveria.lovequiz.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Html;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ContactFormActivity;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.NotificationDetailChange;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.SimpleViewer;
import com.fenveria.lovequiz.TestBackend;
import com.fenveria.lovequiz.auth.Accounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Member;
import backend.SettingsModule;

/** The notifications, messages, advanced and support pages, and the contact form. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    /**
     * Looks up the settings module of the shared test store anew on each call.
     */
    private static SettingsModule settings() {
        return SettingsModule.of(Accounts.store());
    }

    @Test
    public void aNotificationOptionPickedIsSavedAndShown() throws Exception {
        Member me = Accounts.member("Hanna");
        Accounts.login(me);
        SettingDetailActivity page = Pages.open(Pages.NOTIFICATIONS);
        RecyclerView list = page.findViewById(R.id.settings_details_notifications_recycler);
        // The row positions used below need the full list of eight notification settings loaded.
        Accounts.await("the notification settings", () -> list.getAdapter().getItemCount() == 8);
        // Row 3 is the visitor notification, shown as off at the start.
        assertEquals(List.of("Neue Besucher", "Aus"), Pages.row(list, 3));

        // The click goes to the row's root view, found by id, not to the item view itself.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.settings_section_item_root).performClick();
        NotificationDetailChange options = Pages.started(page, NotificationDetailChange.class);
        ListView choices = options.findViewById(R.id.notification_detail_options);
        // Position 0 is the first option; the click needs no row view, so null is passed.
        choices.performItemClick(null, 0, choices.getItemIdAtPosition(0));
        Pages.returnResult(page, options);

        // Picking option 0 must store state 1 for push_visitor. The row must then read "An", and
        // Pages.row re-reads it on each poll because the holder is rebound.
        Accounts.await("the saved option", () -> settings().notificationState(me, "push_visitor") == 1);
        Accounts.await("the row to show it", () -> Pages.row(list, 3).equals(List.of("Neue Besucher", "An")));
    }

    @Test
    public void theImageBlurSwitchShowsAndSavesTheServersSetting() throws Exception {
        Member me = Accounts.member("Ines");
        Accounts.login(me);
        SettingDetailActivity page = Pages.open(Pages.MESSAGES);
        Switch blur = page.findViewById(R.id.settings_detail_messages_blur_images);
        // The loaded setting starts as on, so the switch must show checked once the page has it.
        Accounts.await("the loaded setting", blur::isChecked);
        // the switch's listener sends the loaded value back; the change must not overtake it
        Accounts.await("the loaded value sent back", () -> TestBackend.requestsUnderWay() == 0);

        // One click turns the switch off, and the server must then hold false.
        blur.performClick();
        Accounts.await("the saved setting", () -> !settings().blurImages(me));
    }

    @Test
    public void theAdvancedPageSetsTheImageCacheLimitAndTransitions() throws Exception {
        Member me = Accounts.member("Jule");
        Accounts.login(me);
        SettingDetailActivity page = Pages.open(Pages.ADVANCED);
        SeekBar limit = page.findViewById(R.id.settings_detail_advanced_cache_size_slider);
        TextView value = page.findViewById(R.id.settings_detail_advanced_cache_value);
        Preferences preferences = Preferences.getInstance();
        try {
            // Slider step 3 shows "30 MB" and stores 3 as cache_multiplier.
            limit.setProgress(3);
            assertEquals("30 MB", value.getText().toString());
            assertEquals(3, preferences.getInt("cache_multiplier"));
            // Step 0 means automatic: the label switches to the auto text and the key is removed
            // rather than stored as 0.
            limit.setProgress(0);
            assertEquals(page.getString(R.string.settings_screen_advanced_cache_mode_auto), value.getText().toString());
            assertFalse(preferences.contains("cache_multiplier"));

            Switch transitions = page.findViewById(R.id.settings_detail_animations_content_transitions);
            // Transitions are on by default. After the click getBoolean is read with a default of
            // true, so the check passes only if false was actually written.
            assertTrue(transitions.isChecked());
            transitions.performClick();
            assertFalse(preferences.getBoolean("use_transitions", true));
        } finally {
            // Only use_transitions is cleared here, because setting step 0 already removed the
            // cache key.
            preferences.remove("use_transitions");
        }
    }

    @Test
    public void theSupportPageListsTheHelpArticlesAndOpensOne() throws Exception {
        Member me = Accounts.member("Karla");
        Accounts.login(me);
        SettingDetailActivity page = Pages.open(Pages.SUPPORT);
        RecyclerView list = page.findViewById(R.id.settings_detail_article_recycler);
        // Four articles are listed, and row 1 shows only its title.
        Accounts.await("the articles", () -> list.getAdapter().getItemCount() == 4);
        assertEquals(List.of("Wie ändere ich meinen Wohnort?"), Pages.row(list, 1));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        SimpleViewer article = Pages.started(page, SimpleViewer.class);
        assertEquals("Wie ändere ich meinen Wohnort?", article.getSupportActionBar().getTitle().toString());
        // The content is rendered from HTML, so the expected start is built with Html.fromHtml
        // too, which drops the bold markup around Konto.
        assertTrue(((TextView) article.findViewById(R.id.simple_viewer_content)).getText().toString()
                .startsWith(Html.fromHtml("Öffne die Einstellungen, tippe auf <b>Konto</b>").toString()));
    }

    /** Nothing in the app opens the contact form (the support page's contact row writes an e-mail), so it is opened directly. */
    @Test
    public void theContactFormSendsTheMessageAndIgnoresAnEmptyOne() throws Exception {
        Member me = Accounts.member("Lotte");
        Accounts.login(me);
        ContactFormActivity form = Robolectric.buildActivity(ContactFormActivity.class).setup().get();
        EditText message = form.findViewById(R.id.contact_form_message);

        // A message of spaces only, which the form must treat as empty.
        message.setText("   ");
        form.findViewById(R.id.contact_form_send).performClick();
        // There is no condition to await when nothing should happen, so the test sleeps and drains
        // the main looper, then checks that the form stays open and no request was stored.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFinishing());
        assertTrue(settings().supportRequestsOf(me).isEmpty());

        message.setText("Wie kann ich mein Profilbild ändern?");
        form.findViewById(R.id.contact_form_send).performClick();
        Accounts.await("the form to close", form::isFinishing);
        List<SettingsModule.SupportRequest> sent = settings().supportRequestsOf(me);
        assertEquals(1, sent.size());
        // The subject is made from the sender's username, and the typed text goes into the comment
        // unchanged.
        assertEquals("Anfrage von " + me.username, sent.get(0).subject());
        assertEquals("Wie kann ich mein Profilbild ändern?", sent.get(0).comment());
    }
}
