package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.CustomViews.EnhancedViewPager;
import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.main.PhotoViewerController;

/**
 * Full-screen photo pager. Callers pass "images" (PhotoViewerImage list), "index" or "id" and
 * "ownProfile"; all paging and API work happens in PhotoViewerController. On the own profile the
 * menu offers deleting the photo and making it the profile photo. Returns RESULT_OK when anything
 * changed.
 */
public class PhotoViewer extends BaseActivity {
    private static final int MENU_MARK_AS_PROFILE_IMAGE = Menu.FIRST;
    private static final int MENU_DELETE = Menu.FIRST + 1;

    private PhotoViewerController viewerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        // A NullPointerException during toolbar setup is only logged, so the photos still show.
        try {
            Toolbar toolbar = findViewById(R.id.photo_viewer_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        TabLayout tabLayout = findViewById(R.id.photo_viewer_tabs);
        EnhancedViewPager viewPager = findViewById(R.id.photo_viewer_pager);

        this.viewerController = new PhotoViewerController(this, tabLayout, viewPager, getIntent());
        this.viewerController.showImages();
    }

    @Override
    public void onBackPressed() {
        if (this.viewerController.hasChanges()) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the own photos can be changed; the current profile photo cannot be made it again.
        if (this.viewerController.isOwnProfile()) {
            if (!this.viewerController.isCurrentProfileImage()) {
                menu.add(Menu.NONE, MENU_MARK_AS_PROFILE_IMAGE, 0, "Als Profilbild festlegen")
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
            menu.add(Menu.NONE, MENU_DELETE, 1, "Bild löschen")
                    .setIcon(android.R.drawable.ic_menu_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == MENU_MARK_AS_PROFILE_IMAGE) {
            this.viewerController.markAsProfileImage();
            return true;
        }

        if (id == MENU_DELETE) {
            this.viewerController.showDeleteDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
