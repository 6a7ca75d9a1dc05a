package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.adapter.PhotoPagerAdapter;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * Photo quiz with its three tabs (PhotoPagerAdapter): the card stack, the mutual matches and the
 * likes. The "page" extra picks the first tab shown (1 matches, 2 likes).
 */
public class PhotoMatchActivity extends BaseActivity {
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged-out users go to the splash screen before any view is created.
        if (ScreenRouter.isLoggedOut()) {
            ScreenRouter.restartToSplash(this);
            return;
        }

        setContentView(R.layout.activity_photo_match);

        Toolbar toolbar = findViewById(R.id.photo_match_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = findViewById(R.id.photo_match_pager);
        viewPager.setAdapter(new PhotoPagerAdapter(this, getFragmentManager()));

        TabLayout tabs = findViewById(R.id.photo_match_tabs);
        tabs.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(getIntent().getIntExtra("page", 0), false);
    }

    /**
     * Shows the photo quiz tab; the empty lists offer this as their way on.
     */
    public void resetToFirstPage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(0);
            }
        });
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
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
