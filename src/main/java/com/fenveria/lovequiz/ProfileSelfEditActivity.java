package com.fenveria.lovequiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.model.Question.ProfileItem;
import com.fenveria.lovequiz.ui.ProfileEditController;

import java.util.ArrayList;

/**
 * Edits one profile cell ("key", "title", "position" extras) or a whole section ("section"
 * extra) through ProfileEditController. The picker screens it opens report back here.
 */
public class ProfileSelfEditActivity extends BaseActivity {
    private ProfileEditController editController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_self_edit);

        Toolbar toolbar = findViewById(R.id.profile_self_edit_toolbar);
        if (getIntent().hasExtra("title")) {
            toolbar.setTitle(getIntent().getStringExtra("title"));
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        editController = new ProfileEditController(this, getIntent());
        editController.loadFromIntent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1937: the autocomplete picker returns the chosen items for one cell.
        if (requestCode == 1937 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<ProfileItem> items = data.getParcelableArrayListExtra("items");
            editController.saveCellEdits(items, data.getStringExtra("key"));
        }

        // 1889: the favourites screen saves by itself, so the cells are reloaded.
        if (requestCode == 1889) {
            editController.loadFromIntent();
        }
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
