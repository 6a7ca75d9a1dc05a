/*
 * Backs a swipeable photo viewer: the constructor reads the image list, start position and
 * profile-image id from the launch Intent and builds the adapter and a delete confirmation dialog,
 * and showImages then attaches the adapter and selects the start page. Page changes update
 * currentImage, which the delete and mark-as-profile actions act on. Both send fire-and-forget API
 * requests, update local state at once and set the changed flag reported by hasChanges. Tabs and
 * paging are enabled only while more than one image remains.
 */
package com.fenveria.lovequiz.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.CustomViews.EnhancedViewPager;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.adapter.PhotoViewerAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.model.PhotoViewerImage;
import com.fenveria.lovequiz.util.TabLayoutStyler;

import java.util.ArrayList;

public class PhotoViewerController implements ViewPager.OnPageChangeListener, DialogInterface.OnClickListener {

    private EnhancedViewPager viewPager;
    private TabLayout tabLayout;
    private PhotoViewerAdapter adapter;
    private Context context;
    private Activity activity;
    private ArrayList<PhotoViewerImage> images;
    private int initialIndex;
    private boolean ownProfile;
    private int profileImageId;
    /**
     * The image the actions apply to; set by showImages and afterwards by each page selection.
     */
    private PhotoViewerImage currentImage;
    /**
     * Set by any delete or profile-image change so the host can tell whether the caller's data is
     * stale.
     */
    private boolean changed;
    private AlertDialog deleteDialog;
    private ApiClient api = ApiClient.getInstance();

    public PhotoViewerController(Context context, TabLayout tabLayout, EnhancedViewPager viewPager,
                                 Intent intent) {

        this.context = context;

        activity = (Activity) context;

        this.viewPager = viewPager;

        this.tabLayout = tabLayout;

        // Puts 20 dp between pages, converted to pixels for the current density; at density 2.0
        // this is 40 px.
        this.viewPager.setPageMargin(
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics()));
        this.viewPager.addOnPageChangeListener(this);

        if (intent != null) {
            if (intent.hasExtra("images")) {
                images = intent.getParcelableArrayListExtra("images");

                adapter = new PhotoViewerAdapter(this.context, this.viewPager, images);
                // An explicit "index" extra wins; otherwise the position is looked up from the
                // "id" extra, falling back to 0.
                if (intent.hasExtra("index")) {
                    initialIndex = intent.getIntExtra("index", 0);
                } else {
                    initialIndex = findIndexById(intent.getIntExtra("id", 0));
                }

                // Without an "id" extra, profileImageId stays 0.
                if (intent.hasExtra("id")) {
                    profileImageId = intent.getIntExtra("id", 0);
                }

                ownProfile = intent.getBooleanExtra("ownProfile", false);
            }
        }

        // Not cancelable, so only the buttons close it; Cancel has no listener and just dismisses,
        // while Delete calls back into this controller's onClick.
        deleteDialog = new AlertDialog.Builder(this.context).setTitle(
                this.context.getResources().getString(R.string.photo_viewer_delete_image_dialog_title))
                                                            .setMessage(this.context.getResources()
                                                                                    .getString(
                                                                                            R.string.photo_viewer_delete_image_dialog_description))
                                                            .setPositiveButton(
                                                                    this.context.getResources()
                                                                                .getString(R.string.common_dialog_button_delete),
                                                                    this)
                                                            .setNegativeButton(
                                                                    this.context.getResources()
                                                                                .getString(R.string.common_dialog_button_cancel),
                                                                    null)
                                                            .setCancelable(false)
                                                            .create();

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {

    }

    @Override
    public void onPageSelected(int position) {
        // Tracks the selected image and rebuilds the options menu for it.
        currentImage = adapter.getItem(position);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Linear scan by media id; an id that is not in the list yields index 0. For ids [11, 22, 33]
     * and id 22 the result is 1.
     */
    private int findIndexById(int id) {

        for (int i = 0; i < images.size(); i++) {

            if (images.get(i).getMediaId() == id) {
                return i;
            }

        }

        return 0;
    }

    /**
     * The server request is not awaited: the image leaves the adapter immediately, whatever the
     * response.
     */
    private void deleteCurrentImage() {

        ApiParams params = new ApiParams();
        params.addParam("media_ids", new int[]{currentImage.getMediaId()});
        api.sendFireAndForget(ApiEndpoint.MEDIA_DELETE, params);

        changed = true;
        adapter.removeById(currentImage.getMediaId());

        updateTabVisibility();

        // Deleting the last image closes the viewer with RESULT_OK.
        if (adapter.getCount() == 0) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    private void updateTabVisibility() {
        // More than one image links the tabs to the pager and allows swiping; one or none hides
        // the tabs and locks paging.
        if (adapter.getCount() > 1) {
            tabLayout.setupWithViewPager(viewPager);
            TabLayoutStyler.applyStyle(tabLayout);
            viewPager.setPagingEnabled(true);
        } else {
            tabLayout.setVisibility(View.GONE);
            viewPager.setPagingEnabled(false);
        }
    }

    public boolean hasChanges() {
        return changed;
    }

    public void showImages() {
        viewPager.setAdapter(adapter);
        // With a single image the initial index is ignored and page 0 is used.
        if (images.size() > 1) {
            viewPager.setCurrentItem(initialIndex);
            currentImage = images.get(initialIndex);
        } else {
            viewPager.setCurrentItem(0);
            currentImage = images.get(0);
        }

        activity.invalidateOptionsMenu();

        updateTabVisibility();
    }

    public boolean isOwnProfile() {
        return ownProfile;
    }

    /**
     * Returns false until a page has been shown, since currentImage starts as null.
     */
    public boolean isCurrentProfileImage() {
        return currentImage != null && profileImageId == currentImage.getMediaId();
    }

    /**
     * profileImageId is updated locally before the request, so isCurrentProfileImage turns true at
     * once and the rebuilt menu reflects it.
     */
    public void markAsProfileImage() {
        changed = true;
        profileImageId = currentImage.getMediaId();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.invalidateOptionsMenu();
            }
        });

        ApiParams params = new ApiParams();
        params.addParam("media_id", currentImage.getMediaId());
        api.sendFireAndForget(ApiEndpoint.MEDIA_MARK_AS_PROFILE_IMAGE, params);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Compares against the stored dialog, and only its positive button triggers a deletion.
        if (dialog == deleteDialog) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                deleteCurrentImage();
            }
        }

    }

    public void showDeleteDialog() {
        deleteDialog.show();
    }
}
