/*
 * Checks the imprint reached from the landing page and the three texts it opens. The helper open
 * clicks a view, takes the intent that click started from the current activity's shadow, asserts
 * its target class and builds that activity from the same intent. Each returned screen becomes the
 * starting point of the next open. The terms and privacy texts are compared with the help-article
 * JSON resource, and the licence list with the entry count of the licenses.json asset.
 */
package com.fenveria.lovequiz.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenveria.lovequiz.InformationActivity;
import com.fenveria.lovequiz.LicenseActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.SimpleViewer;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.HelpArticleHandlers;

/** The imprint from the landing page, and the terms, privacy and licence texts it opens. */
@RunWith(RobolectricTestRunner.class)
public class ImprintTest {

    /**
     * The new screen is built from the intent the click produced, so it gets that intent's extras.
     * If the click started nothing, getNextStartedActivity gives null and the test fails on
     * getComponent before the class check.
     */
    private static Activity open(Activity from, int itemId, Class<? extends Activity> expected) {
        from.findViewById(itemId).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    @Test
    public void theImprintShowsTermsPrivacyAndLicences() throws Exception {
        TestBackend.get();
        Activity landing = Robolectric.buildActivity(SplashView.class).setup().get();
        Activity imprint = open(landing, R.id.splash_screen_button_imprint, InformationActivity.class);
        assertTrue(Screens.texts(imprint).contains("Version 1.7.2"));

        JsonNode articles = new ObjectMapper().readTree(HelpArticleHandlers.class.getResourceAsStream(HelpArticleHandlers.ARTICLES_RESOURCE));
        // Each pair holds a view id on the imprint and the id of the article its viewer must show.
        // The article id is matched against the id field of the JSON array.
        int[][] items = {{R.id.information_activity_item_terms, 2305}, {R.id.information_activity_item_privacy, 2306}};
        for (int[] item : items) {
            Activity viewer = open(imprint, item[0], SimpleViewer.class);
            // If no article has the id, expected stays empty while the wait below needs non-empty
            // text, so the test fails. With duplicate ids the last match wins, since the loop
            // never stops early.
            String expected = "";
            for (JsonNode a : articles) {
                if (a.get("id").asInt() == item[1]) {
                    // The comparison uses the rendered plain text that Html.fromHtml produces, not
                    // the raw HTML.
                    expected = Html.fromHtml(a.get("content").asText()).toString();
                }
            }
            TextView content = viewer.findViewById(R.id.simple_viewer_content);
            Accounts.await("text " + item[1], () -> content.getText().length() > 0);
            assertEquals(expected, content.getText().toString());
        }

        Activity licences = open(imprint, R.id.information_activity_item_licenses, LicenseActivity.class);
        int listed = new ObjectMapper().readTree(licences.getAssets().open("licenses.json")).get("licenses").size();
        RecyclerView list = licences.findViewById(R.id.license_view_recycler);
        // Requiring laid-out children as well as the full adapter count lets the text search below
        // find the visible rows.
        Accounts.await("the licences", () -> list.getAdapter().getItemCount() == listed && list.getChildCount() > 0);
        assertTrue(Screens.texts(licences).contains("AndroidX AppCompat"));
    }
}
