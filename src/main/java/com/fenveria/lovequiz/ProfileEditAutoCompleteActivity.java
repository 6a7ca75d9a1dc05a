package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.model.Question;
import com.fenveria.lovequiz.ui.ProfileSearchController;

/**
 * Autocomplete picker for one profile cell (the Question in the "cell" extra). Save returns the
 * chosen items and the cell key, see ProfileSearchController.
 */
public class ProfileEditAutoCompleteActivity extends BaseActivity {
    private ProfileSearchController searchController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit_auto_complete);

        Toolbar toolbar = findViewById(R.id.profile_edit_auto_complete_toolbar);
        Question cell = getIntent().getParcelableExtra("cell");
        if (cell != null && cell.getName() != null) {
            toolbar.setTitle(cell.getName());
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchController = new ProfileSearchController(this);
        searchController.loadCellFromIntent();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
