package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.MatchListController;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * Top matches: the grid of MatchListController with its filter sheet, opened from the filter item
 * in the toolbar.
 */
public class MatchListActivity extends BaseActivity {
    private static final int MENU_FILTER = 1;

    private MatchListController listController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged-out users go to the splash screen before any view or controller is created.
        if (ScreenRouter.isLoggedOut()) {
            ScreenRouter.restartToSplash(this);
            return;
        }

        setContentView(R.layout.activity_match_list);

        Toolbar toolbar = findViewById(R.id.match_list_toolbar);
        toolbar.setTitle("Top-Matches");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listController = new MatchListController(this);
        listController.loadFirstPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, "Filter")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == MENU_FILTER) {
            listController.showFilter(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (listController != null && listController.isFilterShowing()) {
            listController.showFilter(false);
            return;
        }

        // When this screen is the task's root (opened from a link), back leads to the main
        // screen rather than out of the app.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToMain(this);
        } else {
            super.onBackPressed();
        }
    }
}
