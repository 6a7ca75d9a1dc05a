package com.fenveria.lovequiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.FavoritesSearchController;

import java.util.ArrayList;

/**
 * Favourite media of one profile cell ("type", "title" and optional "position" extras): the saved
 * items, which can be selected and deleted, and a search that adds new ones. Both save at once
 * (FavoritesSearchController); on leaving, a changed cell is reported as {cells, position}.
 */
public class ProfileSelfEditInterestsActivity extends BaseActivity {
    private static final int MENU_DELETE = 1;

    private FavoritesSearchController searchController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_interests);

        Toolbar toolbar = findViewById(R.id.profile_edit_interests_toolbar);
        if (getIntent().hasExtra("title")) {
            toolbar.setTitle(getIntent().getStringExtra("title"));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchController = new FavoritesSearchController(this, getSupportActionBar());
        searchController.showSearchHint();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item is there while saved items are selected and the search is closed.
        if (searchController.hasSelection() && !searchController.isSearchVisible()) {
            menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "Löschen")
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == MENU_DELETE) {
            searchController.saveChanges();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the search, then clears a selection, and only then leaves.
        if (searchController.hasSearchFocus() || searchController.isSearchVisible()) {
            searchController.resetSearch();
            return;
        }

        if (searchController.hasSelection()) {
            searchController.clearSearchText();
            return;
        }

        finish();
    }

    @Override
    public void finish() {
        if (searchController != null && searchController.hasUnsavedChanges()) {
            ArrayList<String> cells = new ArrayList<>();
            cells.add(searchController.getType());

            Intent result = new Intent();
            result.putStringArrayListExtra("cells", cells);
            result.putExtra("position", getIntent().getIntExtra("position", -1));
            setResult(Activity.RESULT_OK, result);
        }
        super.finish();
    }
}
