/*
 * Drives the own profile's photo flow end to end. The first test picks a gallery image, crops it,
 * hands the crop result back to the main screen and waits for the upload. It then checks the
 * resized copy in the store and the bitmap cache entries. In the photo viewer it makes the new
 * photo the profile photo and deletes the first one. The second test checks that a crop from a 300
 * x 300 image is refused with a toast and that nothing is stored.
 */
package com.fenveria.lovequiz.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ImageCropActivity;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.PhotoViewer;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Screens;
import com.fenveria.lovequiz.cache.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.imageio.ImageIO;

import backend.MediaModule;
import backend.Member;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

    @Test
    public void aPhotoIsPickedCroppedUploadedShownAndManagedInTheViewer() throws Exception {
        Member me = Me.member("Lina", false);
        MediaModule media = MediaModule.of(Me.store());
        // The path id of this first photo is kept so the last assertion can show it stopped being
        // the profile photo.
        String firstPath = media.addPhoto(me, MediaModule.placeholderJpeg("erstes", 600, 600), true).pathId;
        Me.login(me);
        MainActivity main = Me.profileTab();
        RecyclerView rows = main.findViewById(R.id.profile_view_self_rows);
        Me.await("the own profile", () -> rows.getAdapter().getItemCount() > 1);

        // pick, crop (a square from the 1000 x 800 picture) and upload
        Intent[] request = new Intent[1];
        Me.row(rows, "Fotos").findViewById(R.id.profile_view_row_profile_image_add).performClick();
        ImageCropActivity crop = Me.cropFromGallery(main, Me.galleryImage(1000, 800), request);
        Screens.save(crop, "profile-photo-crop");
        crop.findViewById(R.id.image_crop_apply_crop).performClick();
        Me.await("the crop", crop::isFinishing);
        // The crop's result code and data are handed to main under the original request intent;
        // the upload starts only once main has received them.
        shadowOf(main).receiveResult(request[0], shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        View progress = main.findViewById(R.id.main_view_upload_progress);
        // The progress view is checked at once, before any waiting, because it is expected to show
        // while the upload is still running.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // The upload is done only when the store holds two photos and the progress view has gone
        // again; checking just one of these could pass too early.
        Me.await("the upload", () -> media.photos(me).size() == 2 && progress.getVisibility() == View.GONE);
        // Index 1 is the uploaded photo, since the placeholder added first sits at index 0.
        MediaModule.Photo uploaded = media.photos(me).get(1);

        // the profile shows it, loaded through the bitmap cache
        Me.await("the new photo on the profile", () -> ((RecyclerView) Me.row(rows, "Fotos")
                .findViewById(R.id.image_container_recycler)).getAdapter().getItemCount() == 3);
        Me.await("the cached photo", () -> BitmapCache.getInstance().containsFile("avatar-preview@" + uploaded.pathId));
        // The 205-pixel variant is read straight from the store, the same bytes the app fetched
        // for the preview.
        java.awt.image.BufferedImage served = ImageIO.read(new ByteArrayInputStream(
                Me.store().media(MediaModule.sizedPath(uploaded.pathId, 205)).bytes())); // as the app fetched it
        assertEquals(205, served.getWidth());
        assertEquals(205, served.getHeight()); // the square cut out of the 1000 x 800 picture
        RecyclerView photos = Me.row(rows, "Fotos").findViewById(R.id.image_container_recycler);
        // The child at index 2 is the last of the three items; its image view is clicked below to
        // open the viewer.
        ImageView shown = photos.getChildAt(2).findViewById(R.id.profile_view_row_profile_image);
        Me.await("the photo shown", () -> shown.getDrawable() != null);

        // the viewer: make it the profile photo, then delete the first one
        shown.performClick();
        // The viewer is not launched automatically, so its activity is built by hand from the
        // intent that the click started.
        Intent viewerIntent = shadowOf(main).getNextStartedActivity();
        PhotoViewer viewer = Robolectric.buildActivity(PhotoViewer.class, viewerIntent).setup().get();
        shadowOf(viewer).clickMenuItem(Menu.FIRST);
        // Menu.FIRST is the item that makes the shown photo the profile photo; completion is
        // observed through the member's pathId.
        Me.await("the new profile photo", () -> uploaded.pathId.equals(me.pathId));
        ((androidx.viewpager.widget.ViewPager) viewer.findViewById(R.id.photo_viewer_pager)).setCurrentItem(0);
        shadowOf(viewer).clickMenuItem(Menu.FIRST + 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Me.await("the deleted photo", () -> media.photos(me).size() == 1);
        assertEquals(uploaded.pathId, media.photos(me).get(0).pathId);
        viewer.onBackPressed();
        // The viewer's result is returned to main so the profile reloads its photos.
        Me.returnResult(main, viewerIntent, viewer);
        Me.await("the profile with one photo", () -> ((RecyclerView) Me.row(rows, "Fotos")
                .findViewById(R.id.image_container_recycler)).getAdapter().getItemCount() == 2);
        // The header avatar is cached under "avatar@" plus the path id, unlike the
        // "avatar-preview@" key used for the photos row.
        Me.await("the new avatar", () -> BitmapCache.getInstance().containsFile("avatar@" + uploaded.pathId));
        Screens.save(main, "profile-photo-after");
        assertFalse(firstPath.equals(me.pathId));
    }

    @Test
    public void aTooSmallCropIsRefusedWithItsMessage() throws Exception {
        Member me = Me.member("Mara", false);
        Me.login(me);
        MainActivity main = Me.profileTab();
        RecyclerView rows = main.findViewById(R.id.profile_view_self_rows);
        Me.await("the own profile", () -> rows.getAdapter().getItemCount() > 1);
        Me.row(rows, "Fotos").findViewById(R.id.profile_view_row_profile_image_add).performClick();
        // A 300 x 300 gallery image gives a crop below the size the crop screen accepts.
        ImageCropActivity crop = Me.cropFromGallery(main, Me.galleryImage(300, 300), new Intent[1]);
        crop.findViewById(R.id.image_crop_apply_crop).performClick();
        // The main looper is idled so the toast posted by the refused crop exists before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_message);
        assertEquals("Der gewählte Bildausschnitt ist zu klein. Bitte wähle einen größeren Bereich aus.", message.getText().toString());
        // The crop screen stays open after the refusal, and the store still holds no photos for
        // this member.
        assertFalse(crop.isFinishing());
        List<MediaModule.Photo> photos = MediaModule.of(Me.store()).photos(me);
        assertEquals(0, photos.size());
    }
}
