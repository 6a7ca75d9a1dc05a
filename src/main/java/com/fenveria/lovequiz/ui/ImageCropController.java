package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.CropRequest;
import com.fenveria.lovequiz.util.CustomToast;
import com.fenveria.lovequiz.util.DelayedProgress;
import com.isseiaoki.simplecropview.CropImageView;

import java.io.File;

/**
 * Runs the image crop screen. It reads the CropRequest from the launching intent and sends the
 * user to the camera or the gallery under request code 839. It loads the result into the crop view
 * and, on apply, writes the crop to the per-type file before returning the request.
 * onActivityResult must keep the same code 839, or pick results are ignored. This object is passed
 * as the callback to the crop view's load and save calls, and those reach the onSuccess and onError
 * methods below.
 */
public class ImageCropController implements DialogInterface.OnClickListener, View.OnClickListener,
        com.isseiaoki.simplecropview.callback.LoadCallback, com.isseiaoki.simplecropview.callback.SaveCallback {

    /**
     * Same object as context. The constructor's cast throws ClassCastException when the context is
     * not an Activity.
     */
    private Activity activity;

    private Context context;

    /**
     * Stays null when the launching intent has no "data" extra. prepare() then returns without
     * opening a picker. Otherwise its source is set by the dialog and its uri by the save
     * callback, and it goes back to the caller under "data".
     */
    private CropRequest imageRequest;

    /**
     * Shown when loading starts and again before saving. Each of the three a callbacks hides it.
     */
    private DelayedProgress loader;

    /**
     * All views are looked up in the constructor and must exist in the activity's layout.
     * Listeners are set directly on the apply, dismiss and rotate buttons, so a missing id throws
     * a NullPointerException there.
     */
    private CropImageView cropView;

    private Button applyButton;

    private Button dismissButton;

    /**
     * Only toggled in prepare(). It is visible for PROFILE_PICTURE and PICTURE and gone for
     * PROFILE_BACKGROUND.
     */
    private TextView hintView;

    private ImageButton rotateButton;

    /**
     * True from startCropping or a started save until one of the a callbacks resets it. While
     * true, onClick ignores every button, rotate and dismiss included. This keeps a second save
     * from starting and keeps the activity from finishing mid-operation.
     */
    private boolean cropping = false;

    /**
     * Public constructor
     *
     * @param context
     */
    public ImageCropController(Context context) {

        // Set the context
        this.context = context;

        // Cast the context to an activity
        this.activity = (Activity)context;

        // Get the data intent if available
        Intent dataIntent = activity.getIntent();

        // Check if there is any
        if (dataIntent != null) {

            // Check if there is data
            if (dataIntent.hasExtra("data")) {
                // Read and returned under the same key "data". The caller gets the request back
                // with its uri set to the cropped file.
                this.imageRequest = dataIntent.getParcelableExtra("data");
            }
        }

        // Get the loader
        this.loader = new DelayedProgress(
            context, (ProgressBar) activity.findViewById(R.id.image_crop_loader)
        );

        // Get the crop view
        this.cropView = (CropImageView) activity.findViewById(R.id.crop_view);

        // Let's get the apply button
        this.applyButton = (Button) activity.findViewById(R.id.image_crop_apply_crop);

        // Set the click listener
        this.applyButton.setOnClickListener(this);

        // Let's get the dismiss button
        this.dismissButton = (Button) activity.findViewById(R.id.image_crop_dismiss_crop);

        // Set the click listener
        this.dismissButton.setOnClickListener(this);

        // Let's get the hint view
        this.hintView = activity.findViewById(R.id.image_crop_profile_image_hint);

        // Let's get the rotate button
        this.rotateButton = activity.findViewById(R.id.image_crop_rotate_image);

        // Set the click listener
        this.rotateButton.setOnClickListener(this);

    }

    /**
     * Launch the image picker
     */
    private void launchImagePicker() {

        // Get the file of the image
        File imageFile = getImageFile(this.imageRequest);

        // Is there no image file
        if (imageFile == null) {
            // Null only when the request type matches none of the switch cases. No picker is
            // opened and the screen stays without an image. PROFILE_PICTURE and PICTURE share
            // "profileImage.jpg", so either one overwrites the other's file.
            return;
        }

        // Switch based on the source
        switch (this.imageRequest.getSource()) {

            // Camera
            case CAMERA:

                // Get the intent
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Check if there is an activity
                if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {

                    // Put the output uri as extra
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            context,
                            "com.fenveria.lovequiz.fileprovider",
                            imageFile)
                    );

                    // Start the activity
                    activity.startActivityForResult(takePictureIntent, 839);

                    // No need to continue
                    break;
                }

                // Show the toast
                Toast.makeText(
                    context,
                    context.getResources().getString(R.string.common_error_no_camera_detected),
                    Toast.LENGTH_LONG
                ).show();

                // Exit the switch
                break;

            // Gallery
            case GALLERY:

                // Get the intent
                Intent pickIntent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                );

                // Set the data
                pickIntent.setType("image/*");

                // Check if there is an activity
                if (pickIntent.resolveActivity(context.getPackageManager()) != null) {

                    // Start the activity
                    activity.startActivityForResult(pickIntent, 839);

                    // No need to continue
                    break;
                }

                // Show the toast
                Toast.makeText(
                    context,
                    context.getResources().getString(R.string.common_error_no_gallery_detected),
                    Toast.LENGTH_LONG
                ).show();

                // Exit the switch
                break;

        }
    }

    /**
     * Handles the choice of the image source in the dialog
     * @param dialog
     * @param which
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Camera
        if (which == CropRequest.CropSource.CAMERA.getValue()) {

            // Set the camera source
            this.imageRequest.setSource(CropRequest.CropSource.CAMERA);

            // Remove the dialog from memory
            dialog.dismiss();

            // Launch the capture
            launchImagePicker();
        }

        // Gallery
        if (which == CropRequest.CropSource.GALLERY.getValue()) {

            // Set the gallery source
            this.imageRequest.setSource(CropRequest.CropSource.GALLERY);

            // Remove the dialog from memory
            dialog.dismiss();

            // Launch the picker
            launchImagePicker();
        }

    }

    /**
     * The activity result handler
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Camera or gallery
        if (requestCode == 839) {

            // Check if there is no error
            if (resultCode == Activity.RESULT_OK) {

                // Start the crop action
                startCropping(data);

                // No need to go further
                return;
            }

            // Simply close the activity
            activity.finish();
        }
    }

    /**
     * Delete a the temporary image
     */
    public void deleteTempImage() {

        // Try to delete the images
        try {

            // Initialize the files
            File imageFile = null;

            // Get the image file based on the type
            switch (this.imageRequest.getType()) {

                // Profile picture
                case PROFILE_PICTURE:

                    // Set the file
                    imageFile = new File(context.getExternalFilesDir(null), "profileImage.jpg");

                    // Exit the switch
                    break;

                // Picture
                case PICTURE:

                    // Set the file
                    imageFile = new File(context.getExternalFilesDir(null), "profileImage.jpg");

                    // Exit the switch
                    break;

                // Profile background
                case PROFILE_BACKGROUND:

                    // Set the file
                    imageFile = new File(context.getExternalFilesDir(null), "profileBackground.jpg");

                    // Exit the switch
                    break;
            }

            // Check if the file exists
            if (imageFile.exists()) {

                // Delete the file
                imageFile.delete();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Prepare the crop view
     */
    public void prepare() {

        // Check if the image request was not set
        if (this.imageRequest == null) {
            // Without a request the hint keeps its layout visibility and no picker is launched.
            return;
        }

        // Switch based on the source type
        switch (this.imageRequest.getType()) {

            // Public image
            case PROFILE_PICTURE:

                // Show the hint
                hintView.setVisibility(View.VISIBLE);

                // Exit the switch
                break;

            // Profile background
            case PROFILE_BACKGROUND:

                // Set the visibility
                hintView.setVisibility(View.GONE);

                // Exit the switch
                break;

            // Private picture
            case PICTURE:

                // Show the hint
                hintView.setVisibility(View.VISIBLE);

                // Exit the switch
                break;
        }

        // Let the user choose camera or gallery; onClick sets the source and launches the picker
        new AlertDialog.Builder(context)
            .setItems(new CharSequence[]{"Kamera", "Galerie"}, this)
            .setOnCancelListener(dialog -> activity.finish())
            .show();
    }

    /**
     * Get the file for an image request
     *
     * @param imageRequest
     * @return
     */
    private File getImageFile(CropRequest imageRequest) {

        // Init the return value
        File returnValue = null;

        // Switch based on the type
        switch (imageRequest.getType()) {

            // Profile picture
            case PROFILE_PICTURE:

                // Set the file
                returnValue = new File(context.getExternalFilesDir(null), "profileImage.jpg");

                // Exit the switch
                break;

            // Picture
            case PICTURE:

                // Set the file
                returnValue = new File(context.getExternalFilesDir(null), "profileImage.jpg");

                // Exit the switch
                break;

            // Profile background
            case PROFILE_BACKGROUND:

                // Set the result
                returnValue = new File(context.getExternalFilesDir(null), "profileBackground.jpg");

                // Exit the switch
                break;

        }

        // Return the value
        return returnValue;
    }

    /**
     * Let's start the cropping
     *
     * @param dataIntent
     */
    private void startCropping(Intent dataIntent) {

        // Show the loader
        loader.show();

        // Lock initiate
        cropping = true;

        // Init the uri
        Uri imageUri;

        // Check the data intent
        if ((dataIntent != null) && (dataIntent.getData() != null)) {

            // Get the uri from the result
            imageUri = dataIntent.getData();
        } else {

            // Get the uri for the local file
            imageUri = getImageUri(this.imageRequest);
        }

        // Check if there is an uri
        if (imageUri != null) {

            // Set the image
            cropView.startLoad(imageUri, this);

            // Set the min height
            cropView.setMinFrameSizeInPx(400);

            // Set the scale
            cropView.setInitialFrameScale(0.7f);

            // Set the handle size
            cropView.setHandleSizeInDp(8);

            // Set the resolution
            cropView.setOutputMaxSize(2000, 2000);

            // Set the options based on the type
            switch (this.imageRequest.getType()) {

                // Public image
                case PROFILE_PICTURE:

                    // Set the circular square mode
                    this.cropView.setCropMode(CropImageView.CropMode.CIRCLE_SQUARE);

                    // Exit the switch
                    break;

                // Profile background
                case PROFILE_BACKGROUND:

                    // Set the 16:9 ratio mode
                    this.cropView.setCropMode(CropImageView.CropMode.RATIO_16_9);

                    // Exit the switch
                    break;

                // Private picture
                case PICTURE:

                    // Set the circular square mode
                    this.cropView.setCropMode(CropImageView.CropMode.CIRCLE_SQUARE);

                    // Exit the switch
                    break;
            }
        }
    }

    /**
     * Get the uri for an image request
     *
     * @param imageRequest
     * @return
     */
    private Uri getImageUri(CropRequest imageRequest) {

        // Initialize the files
        File imageFile = null;

        // Get the image file based on the type
        switch (imageRequest.getType()) {

            // Profile picture
            case PROFILE_PICTURE:

                // Set the file
                imageFile = new File(context.getExternalFilesDir(null), "profileImage.jpg");

                // Exit the switch
                break;

            // Picture
            case PICTURE:

                // Set the file
                imageFile = new File(context.getExternalFilesDir(null), "profileImage.jpg");

                // Exit the switch
                break;

            // Profile background
            case PROFILE_BACKGROUND:

                // Set the file
                imageFile = new File(context.getExternalFilesDir(null), "profileBackground.jpg");

                // Exit the switch
                break;
        }

        // Return the uri
        return Uri.fromFile(imageFile);
    }

    /**
     * Apply rejects crops of 250 px or less on either side. It then saves the cropped bitmap to
     * the same per-type file the camera writes to, so a captured original is overwritten by its
     * crop. A gallery pick is loaded from its content uri, while the camera result is loaded from
     * that file, because the capture intent gets the output uri up front and its result carries no
     * data uri. Rotate turns the image by 90 degrees per tap. Dismiss deletes the per-type file
     * and returns RESULT_CANCELED.
     */
    @Override
    public void onClick(View view) {

        // Get the button id
        int buttonId = view.getId();

        // Block calls if there is currently cropping in progress
        if (cropping) {
            // Blocking rotate as well keeps the image from changing while a load or save is still
            // running.
            return;
        }

        // Dismiss the crop request
        if (buttonId == R.id.image_crop_dismiss_crop) {

            // Delete the temporary image
            deleteTempImage();

            // Set the result
            activity.setResult(Activity.RESULT_CANCELED);

            // Finish the activity
            activity.finish();
        }

        // Apply the crop request
        if (buttonId == R.id.image_crop_apply_crop) {

            // Get the cropped bitmap
            Bitmap croppedBitmap = cropView.getCroppedBitmap();

            // Check if the cropped bitmap is large enough
            if (!this.isLargeEnough(croppedBitmap)) {

                // Create a new custom toast builder
                CustomToast.Builder customToast = new CustomToast.Builder(context);

                // Set the style
                customToast.setStyle(3);

                // Set the duration
                customToast.setDuration(1);

                // Set the message
                customToast.setMessage(
                    "Der gewählte Bildausschnitt ist zu klein. Bitte wähle einen " +
                    "größeren Bereich aus."
                );

                // Show the toast
                customToast.build().show();

                // No need to continue
                return;
            }

            // Lock cropping
            cropping = true;

            // Show the loader
            loader.show();

            // Apply the cropping
            this.cropView.saveAsync(getImageUri(this.imageRequest), croppedBitmap, this);
        }

        // Rotate the image
        if (buttonId == R.id.image_crop_rotate_image) {

            // Rotate the image by 90 degrees
            cropView.rotateImage(CropImageView.RotateDegrees.ROTATE_90D);
        }
    }

    /**
     * Run when loading the image was successful
     */
    @Override
    public void onSuccess() {

        // Hide the loader
        loader.hide();

        // Reset the cropping
        cropping = false;
    }

    /**
     * Run the code when the cropping was failed
     *
     * @param e
     */
    @Override
    public void onError(Throwable e) {

        // Hide the loader
        loader.hide();

        // Reset the cropping
        cropping = false;

        // Create a new custom toast builder
        CustomToast.Builder customToast = new CustomToast.Builder(context);

        // Set the style
        customToast.setStyle(3);

        // Set the duration
        customToast.setDuration(1);

        // Set the message
        customToast.setMessage(
            "Das Bild konnte nicht verarbeitet werden. Bitte versuche es erneut."
        );

        // Show the toast
        customToast.build().show();
    }

    /**
     * Run the following code whenever the cropping was successful
     *
     * @param uri
     */
    @Override
    public void onSuccess(Uri uri) {

        // Hide the loader
        loader.hide();

        // Reset the cropping
        cropping = false;

        // Set the resulting image
        this.imageRequest.setUri(getImageUri(this.imageRequest));

        // Initialize the intent
        Intent resultIntent = new Intent();

        // Set the image request
        resultIntent.putExtra("data", this.imageRequest);

        // Set the result
        activity.setResult(Activity.RESULT_OK, resultIntent);

        // Finish the activity
        activity.finish();
    }

    /**
     * Check if the bitmap is large enough
     *
     * @param croppedBitmap
     */
    private boolean isLargeEnough(Bitmap croppedBitmap) {

        // Check if the width and height is bigger than 250
        return (
            (croppedBitmap != null) &&
            (croppedBitmap.getWidth() > 250) &&
            (croppedBitmap.getHeight() > 250)
        );
    }
}
