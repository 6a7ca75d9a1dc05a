package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.fenveria.lovequiz.ImageCropActivity;
import com.fenveria.lovequiz.model.CropRequest;

import java.io.File;

/**
 * Starts the image pickers for the activity it was made with. Results come back to that
 * activity's onActivityResult.
 */
public class Dispatcher2 {

    /**
     * Request code of pickImage. The result is RESULT_OK with the CropRequest under "data", its
     * uri pointing at the cropped file.
     */
    private static final int REQUEST_CROP_IMAGE = 1423;

    private Context context;
    private Activity activity;

    /**
     * The context must be an Activity, or the cast throws.
     */
    public Dispatcher2(Context context) {
        this.context = context;
        this.activity = (Activity) context;
    }

    /**
     * Opens the crop screen, which lets the user take or choose a picture and crops it as the
     * request's type demands.
     */
    public void pickImage(CropRequest request) {
        Intent intent = new Intent(context, ImageCropActivity.class);
        intent.putExtra("data", request);
        activity.startActivityForResult(intent, REQUEST_CROP_IMAGE);
    }

    /**
     * Lets the user choose a picture from the gallery or take one with the camera. A chosen
     * picture comes back as the result's data uri; a photo is written to
     * getExternalFilesDir(null)/image.jpg.
     */
    public void startImagePicker(int requestCode) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");

        File photoFile = new File(context.getExternalFilesDir(null), "image.jpg");
        // A photo from an earlier pick would otherwise be taken for this one's.
        photoFile.delete();
        Uri photoUri = FileProvider.getUriForFile(context, "com.fenveria.lovequiz.fileprovider", photoFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(pickIntent, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        activity.startActivityForResult(chooser, requestCode);
    }
}
