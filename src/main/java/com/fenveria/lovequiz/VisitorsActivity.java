/*
 * Shows the visitors list under a toolbar that has an up arrow, and has VisitorsListController
 * load the list as soon as the screen is created.
 */
package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.VisitorsListController;

public class VisitorsActivity extends BaseActivity {
    private VisitorsListController listController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitors);
        try {
            Toolbar toolbar = findViewById(R.id.visitor_list_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        listController = new VisitorsListController(this);
        listController.reload();
    }

    @Override
    public String getScreenTitle() {
        // Fixed English title that this screen supplies to BaseActivity through getScreenTitle.
        return "Visitors";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves the same as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
