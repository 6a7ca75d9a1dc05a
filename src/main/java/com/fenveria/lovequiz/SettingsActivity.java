/*
 * Builds the settings menu after a login check: seven fixed rows, each a SettingsItem with a
 * title, a description and a section, and a tap opens SettingDetailActivity with that row's item
 * in the "data" extra. The toolbar's up arrow and the back key share one path, so both lead to the
 * main screen when this activity is the root of its task.
 */
package com.fenveria.lovequiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.adapter.SettingsListAdapter;
import com.fenveria.lovequiz.model.SettingsItem;
import com.fenveria.lovequiz.model.SettingsItem.SettingsSection;
import com.fenveria.lovequiz.util.ScreenRouter;

import java.util.ArrayList;

/**
 * The settings list. Each row opens SettingDetailActivity with its SettingsItem, whose section
 * picks the settings page there.
 */
public class SettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private SettingsListAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged-out users go to the splash screen before any view is created.
        if (ScreenRouter.isLoggedOut()) {
            ScreenRouter.restartToSplash(this);
            return;
        }

        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar() returns the toolbar only because setSupportActionBar ran just
        // before; swapping the two lines would make these calls throw a NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // One row for each section SettingsController has a page for.
        ArrayList<SettingsItem> items = new ArrayList<>();
        items.add(new SettingsItem("Konto", "E-Mail-Adresse, Passwort, Wohnort und Konto löschen", SettingsSection.ACCOUNT));
        items.add(new SettingsItem("Benachrichtigungen", "Wann und wie wir dich benachrichtigen", SettingsSection.NOTIFICATIONS));
        items.add(new SettingsItem("Match-Filter", "Umkreis, Alter und Sortierung deiner Matches", SettingsSection.MATCH_SETTINGS));
        items.add(new SettingsItem("Nachrichten", "Bilder in Nachrichten", SettingsSection.MESSAGES));
        items.add(new SettingsItem("Ignorierte Mitglieder", "Mitglieder, die du ignorierst", SettingsSection.IGNORED_USERS));
        items.add(new SettingsItem("Erweitert", "Zwischenspeicher, Animationen und Tracking", SettingsSection.ADVANCED));
        items.add(new SettingsItem(getString(R.string.settings_screen_item_title_support),
                getString(R.string.settings_screen_item_description_support), SettingsSection.SUPPORT));

        // onItemClick reads rows back through this field by position, so the adapter must hold the
        // same list that is shown.
        listAdapter = new SettingsListAdapter(this, items);

        ListView listView = findViewById(R.id.settings_list);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, SettingDetailActivity.class);
        // The tapped row's item is passed whole; for example the third row (position 2) sends the
        // MATCH_SETTINGS item, and that section picks the page on the detail screen.
        intent.putExtra("data", listAdapter.getItem(position));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // When this screen is the task's root (opened from a link), back leads to the main
        // screen rather than out of the app.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToMain(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routing the up arrow through onBackPressed gives it the same root-task handling;
            // returning true marks the tap as handled.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
