/*
 * Exercises the bottom sheet opened from the own profile header: changing and deleting the profile
 * picture, choosing and deleting a default background, and uploading an own background. Each test
 * first calls openProfile to set the shared fields. After that, sheet opens the dialog and taps
 * one option, confirm presses the latest alert's positive button, and header reads the header
 * image. Results are checked against the media module's stored photos and background JSON, and
 * against the bitmap cache keys.
 */
package com.fenveria.lovequiz.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ImageCropActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.cache.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.MediaModule;
import backend.Member;

/** The main screen's sheet for the own profile's picture and background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileSheetTest {

    /**
     * Both fields are set by openProfile, and sheet and header read them, so every test must call
     * openProfile first.
     */
    private MainActivity main;
    private RecyclerView rows;

    private void openProfile(Member me) throws Exception {
        // Camera and storage permissions are granted ahead of time, so the app's permission checks
        // pass before the image picking flow starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Me.login(me);
        main = Me.profileTab();
        rows = main.findViewById(R.id.profile_view_self_rows);
        Me.await("the own profile", () -> rows.getAdapter().getItemCount() > 1);
    }

    /** Taps the header's choose-image button and then the sheet's option. */
    private void sheet(int option) {
        // The header is the first row; scrolling there and idling the looper ensures child 0 is
        // laid out and is the header before it is clicked.
        rows.scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rows.getChildAt(0).findViewById(R.id.profile_view_row_choose_image).performClick();
        // The sheet is taken as the most recently shown dialog, so no other dialog may open
        // between the click and this lookup.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(option).performClick();
    }

    /**
     * Presses the positive button of the most recent alert dialog; the delete options ask for this
     * confirmation.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private ImageView header() {
        rows.scrollToPosition(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return rows.getChildAt(0).findViewById(R.id.profile_view_others_header_image);
    }

    @Test
    public void theProfilePictureIsChangedAndDeletedFromTheSheet() throws Exception {
        Member me = Me.member("Rosa", false);
        MediaModule media = MediaModule.of(Me.store());
        // The existing picture's path id is kept to check that deleting the new picture makes the
        // old one the profile picture again.
        String oldPath = media.addPhoto(me, MediaModule.placeholderJpeg("alt", 500, 500), true).pathId;
        openProfile(me);

        sheet(R.id.main_view_bottom_sheet_edit_image);
        Intent[] request = new Intent[1];
        ImageCropActivity crop = Me.cropFromGallery(main, Me.galleryImage(900, 900), request);
        crop.findViewById(R.id.image_crop_apply_crop).performClick();
        Me.returnResult(main, request[0], crop);
        // Both conditions are needed: two stored photos and a changed pathId, which together show
        // that the upload finished and became the profile picture.
        Me.await("the new profile picture", () -> media.photos(me).size() == 2 && !oldPath.equals(me.pathId));
        // The new path is captured now, because deleting it later changes me.pathId.
        String newPath = me.pathId;
        Me.await("the new picture in the header", () -> BitmapCache.getInstance().containsFile("avatar@" + newPath));

        sheet(R.id.main_view_bottom_sheet_delete_image);
        confirm();
        Me.await("the deleted picture", () -> media.photos(me).size() == 1);
        // After the deletion the profile picture falls back to the one that remained.
        assertEquals(oldPath, me.pathId);
    }

    @Test
    public void defaultBackgroundsAreListedChosenAndDeletedAndAPaidMemberUploadsOwnOne() throws Exception {
        // The second argument is true here, for the paid member whom the test title names; the
        // unpaid test below passes false.
        Member me = Me.member("Hanna", true);
        MediaModule media = MediaModule.of(Me.store());
        openProfile(me);

        sheet(R.id.main_view_bottom_sheet_edit_header);
        RecyclerView backgrounds = main.findViewById(R.id.main_view_sheet_background_recycler);
        // Four defaults are expected, and more than one laid-out child is needed so child 1 can be
        // clicked.
        Me.await("the default backgrounds", () -> backgrounds.getAdapter().getItemCount() == 4 && backgrounds.getChildCount() > 1);
        Screens.save(main, "profile-backgrounds");
        // Clicking child 1, the second entry, is expected to store default_id 2.
        backgrounds.getChildAt(1).performClick();
        Me.await("the chosen background", () -> media.backgroundJson(me, "") != null
                && media.backgroundJson(me, "").get("default_id").asInt() == 2);
        Me.await("the background in the header", () -> header().getDrawable() != null
                && BitmapCache.getInstance().containsFile("meer-1200"));

        // Deleting the background removes the stored JSON entirely; the test waits for
        // backgroundJson to return null.
        sheet(R.id.main_view_bottom_sheet_delete_header);
        confirm();
        Me.await("no background", () -> media.backgroundJson(me, "") == null);

        sheet(R.id.main_view_bottom_sheet_edit_header_custom);
        Intent[] request = new Intent[1];
        ImageCropActivity crop = Me.cropFromGallery(main, Me.galleryImage(1600, 900), request);
        crop.findViewById(R.id.image_crop_apply_crop).performClick();
        Me.returnResult(main, request[0], crop);
        // An uploaded background is stored with "default" false, which tells it apart from the
        // chosen default above.
        Me.await("the own background", () -> media.backgroundJson(me, "") != null
                && !media.backgroundJson(me, "").get("default").asBoolean());
        // The regex removes everything up to the last slash and a trailing ".jpg", so a path like
        // "dir/name.jpg" becomes the cache key "name".
        String name = media.backgroundJson(me, "").get("path_1200").asText().replaceAll(".*/|\\.jpg$", "");
        Me.await("the own background in the header", () -> BitmapCache.getInstance().containsFile(name));
        Screens.save(main, "profile-own-background");
    }

    @Test
    public void anUnpaidMemberGetsThePremiumOfferInsteadOfAnOwnBackground() throws Exception {
        Member me = Me.member("Erna", false);
        openProfile(me);
        sheet(R.id.main_view_bottom_sheet_edit_header_custom);
        // The looper is idled so the dialog opened by the option is showing before it is fetched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        TextView title = offer.findViewById(R.id.dialog_common_overlay_title);
        assertEquals(main.getString(R.string.main_activity_upload_own_background_premium_title), title.getText().toString());
        // No picker activity is started and no background is stored, so the offer fully replaces
        // the upload.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(MediaModule.of(Me.store()).backgroundJson(me, ""));
    }
}
