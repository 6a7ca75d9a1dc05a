/*
 * Crop screen that forwards its work to an ImageCropController: prepare in onCreate, every
 * activity result, and a back press that first removes the temporary image.
 */
package com.fenveria.lovequiz;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenveria.lovequiz.ui.ImageCropController;

public class ImageCropActivity extends AppCompatActivity {
    private ImageCropController cropController;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go straight to the controller; super.onActivityResult is not called.
        this.cropController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The temporary image is deleted before finishing, and the default back handling is
        // skipped.
        this.cropController.deleteTempImage();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        this.cropController = new ImageCropController(this);
        this.cropController.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
