/*
 * Lists terms, privacy and licenses entries plus a version label, with this activity as the click
 * listener for all four views. onClick compares the view id with each entry. Terms and privacy
 * open SimpleViewer with a title and an int file extra. Licenses opens LicenseActivity. The
 * version label counts taps in versionClicks.
 */
package com.fenveria.lovequiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;

public class InformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Taps on the version label since the last toast, kept between 0 and 9.
     */
    private int versionClicks =  0;

    private TextView termsView;
    private TextView privacyView;
    private TextView licensesView;
    private TextView versionView;

    @Override
    public String getScreenName() {
        return "Imprint";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.information_activity_item_privacy) {
            Intent intent = new Intent(this, SimpleViewer.class);
            intent.putExtra("title", "Datenschutz");
            intent.putExtra("file", 2306);
            startActivity(intent);
        }

        if (id == R.id.information_activity_item_terms) {
            Intent intent = new Intent(this, SimpleViewer.class);
            intent.putExtra("title", "AGB");
            intent.putExtra("file", 2305);
            startActivity(intent);
        }

        if (id == R.id.information_activity_item_licenses) {
            Intent intent = new Intent(this, LicenseActivity.class);
            startActivity(intent);
        }

        // Every tenth tap on the version label shows the credits toast
        if (id == R.id.information_version) {
            // Trace: taps one to nine raise the counter from 0 to 9; the tenth tap finds 9, resets
            // it to 0 and shows the toast, and the cycle starts again.
            if (this.versionClicks < 9) {
                this.versionClicks++;
            } else {
                this.versionClicks = 0;
                Toast.makeText(this, "Created by Robin :D", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        // All four views are bound and given listeners before the toolbar try block, so a toolbar
        // failure does not leave them unwired.
        this.termsView = findViewById(R.id.information_activity_item_terms);
        this.privacyView = findViewById(R.id.information_activity_item_privacy);
        this.licensesView = findViewById(R.id.information_activity_item_licenses);
        this.versionView = findViewById(R.id.information_version);

        this.termsView.setOnClickListener(this);
        this.privacyView.setOnClickListener(this);
        this.licensesView.setOnClickListener(this);

        try {
            Toolbar toolbar = findViewById(R.id.information_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        // The version text is a fixed string in this code, not read from the package info, so it
        // has to be edited here when the version changes.
        this.versionView.setText(String.format("Version %s", "1.7.2"));
        this.versionView.setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow finishes directly instead of going through onBackPressed.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
