/*
 * Lets the user pick a profile photo during onboarding, or go on without one. The screen's state
 * is whether profileImage.jpg exists in the app-specific external files directory. When the
 * activity is created, that file is shown if it exists; otherwise a gender-based placeholder is
 * shown, using the registration data passed in through setAnswers. Tapping the image or its button
 * goes through checkPermissions before handing a PICTURE crop request to the image requester. The
 * next button advances the pager only when the file exists and otherwise opens the skip dialog;
 * the skip text and that dialog's negative button both delete any file and advance.
 */
package com.fenveria.lovequiz.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.Helper.Dispatcher2;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.model.CropRequest;
import com.fenveria.lovequiz.model.RegistrationData;
import com.fenveria.lovequiz.ui.OnboardingPagerController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class ProfilePhotoFragment extends BaseFragment3 implements
        View.OnClickListener,
        DialogInterface.OnClickListener {

    /**
     * Both attach overloads store the same host in activity and context, so later code may use
     * either; the Context overload casts, so the host must be an Activity.
     */
    private Activity activity;
    private Context context;
    /**
     * Taken in onCreate and possibly null; every click path that advances checks it first and does
     * nothing when it is null.
     */
    private OnboardingPagerController navigator;
    private FloatingActionButton chooseImageButton;
    private CircularImageView profileImageView;
    /**
     * Built in onActivityCreated, so the next button only works after that callback has run.
     */
    private AlertDialog skipDialog;
    private Dispatcher2 imageRequester;
    /**
     * Stays null until setAnswers runs; while it is null, showDefaultImage leaves the image view
     * untouched.
     */
    private RegistrationData profileInfo;

    public static ProfilePhotoFragment newInstance() { return new ProfilePhotoFragment(); }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        context = activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigator = getNavigator();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The requester and the dialog are created here rather than in onCreate, once the attached
        // context is known; the fragment itself handles both dialog buttons.
        imageRequester = new Dispatcher2(context);
        skipDialog = new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.onboarding_skip_image_dialog_title))
                .setMessage(context.getResources().getString(R.string.onboarding_skip_image_dialog_message))
                .setPositiveButton(context.getResources().getString(R.string.onboarding_skip_image_dialog_button_positive), this)
                .setNegativeButton(context.getResources().getString(R.string.onboarding_skip_image_dialog_button_negative), this)
                .create();
        // The view already exists at this point because onCreateView runs first, so the image view
        // can be filled right away.
        if( !hasProfileImage() ){
            showDefaultImage();
        }
        else{
            loadProfileImage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration_complete, container, false);
        chooseImageButton = (FloatingActionButton) v.findViewById(R.id.register_choose_image);
        profileImageView = (CircularImageView) v.findViewById(R.id.register_choose_image_image);
        Button nextButton = (Button) v.findViewById(R.id.register_photo_button_next);
        // All four views share onClick(View), which tells them apart by id.
        nextButton.setOnClickListener( this );
        TextView skipButton = (TextView) v.findViewById( R.id.register_photo_text_next );
        skipButton.setOnClickListener( this );
        profileImageView.setOnClickListener( this );
        chooseImageButton.setOnClickListener( this );
        return v;
    }

    @Override
    public ApiParams getAnswers() {
        // This step sends no answers of its own.
        return null;
    }

    @Override
    public String getScreenName() {
        return "RegistrationComplete";
    }

    @Override
    public boolean isComplete() {
        // The step always counts as complete and skippable, because having no photo is allowed.
        return true;
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // The floating button and the image itself both start the same permission check.
        if( view.getId() == R.id.register_choose_image ){
            checkPermissions();
        }
        if( view.getId() == R.id.register_choose_image_image ){
            checkPermissions();
        }
        if( view.getId() == R.id.register_photo_button_next && navigator != null ){
            // With no saved file, the user is asked whether to pick one; the pager advances only
            // once a file exists.
            if( !hasProfileImage() ){
                skipDialog.show();
            }
            else{
                navigator.goNext();
            }
        }
        if( view.getId() == R.id.register_photo_text_next && navigator != null ){
            // Skipping restores the placeholder and then deletes any saved file, so a later
            // hasProfileImage call returns false.
            showDefaultImage();
            if( hasProfileImage() )
            {
                deleteProfileImage();
            }
            navigator.goNext();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only the skip dialog is handled. Positive means pick a photo after all; negative does
        // the same as the skip text and also closes the dialog before advancing.
        if( dialogInterface.equals( skipDialog ) ){
            if( i == DialogInterface.BUTTON_POSITIVE ){
                checkPermissions();
                skipDialog.dismiss();
            }
            if( i == DialogInterface.BUTTON_NEGATIVE && navigator != null ){
                showDefaultImage();
                if( hasProfileImage() )
                {
                    deleteProfileImage();
                }
                skipDialog.dismiss();
                navigator.goNext();
            }
        }
    }

    @Override
    public void onHidden() {

    }

    @Override
    public void onShown() {

    }

    @Override
    public void setAnswers(ArrayList<ApiParams> params) {
        // Non-null entries are merged in list order and null ones are skipped, so an empty list
        // gives an empty ApiParams to fromBundle.
        ApiParams combined = new ApiParams();
        for (int i=0; i<params.size(); i++) {
            if (params.get(i) != null) {
                combined.putAll(params.get(i));
            }
        }
        profileInfo = RegistrationData.fromBundle(combined);
    }

    private void openImagePicker(){
        imageRequester.pickImage(new CropRequest( CropRequest.CropType.PICTURE ));
    }

    private void checkPermissions(){
        // The picker opens straight away only when all three permissions are already granted;
        // otherwise all three are requested, and the picker opens later from
        // onRequestPermissionsResult.
        if( ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
        {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{
                            Manifest.permission.CAMERA ,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    34534
            );
        }
        else{
            openImagePicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // The code must match the one passed in checkPermissions. Only the first result is read,
        // which is the camera permission, the first one requested.
        if( requestCode == 34534 ){
            if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ){
                openImagePicker();
            }
        }
    }

    private void showDefaultImage(){
        // The update is posted to the UI thread. A gender value other than 1 or 2 leaves the
        // current image in place.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            if( profileInfo == null ){ return; }
                // gender: 1 = male, 2 = female
                switch (profileInfo.getGender()) {
                    case 1:
                        profileImageView.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_no_image_male ) );
                        break;
                    case 2:
                        profileImageView.setImageDrawable( context.getResources().getDrawable( R.drawable.ic_no_image_female ) );
                        break;
                }
            }
        });
    }

    private boolean hasProfileImage(){
        // The same file name under getExternalFilesDir(null) is built again in the delete and load
        // methods, so all three act on one file.
        File f = new File(context.getExternalFilesDir( null ), "profileImage.jpg" );
        return f.exists();
    }

    private void deleteProfileImage(){
        try{
            // Any exception here is swallowed, so a failed delete leaves the file in place and
            // later checks still see it.
            File f = new File(context.getExternalFilesDir( null ), "profileImage.jpg" );
            if( f.exists() ){
                f.delete();
            }
        }catch( Exception e ){  }
    }

    /**
     * Public and callable directly; a missing file only logs an error, and other exceptions are
     * printed, so the view keeps whatever it showed before.
     */
    public void loadProfileImage() {
        try {
            File f = new File(context.getExternalFilesDir(null), "profileImage.jpg");

            if (f.exists()) {
                String filePath = f.getAbsolutePath();
                Bitmap bitmap = loadBitmap(filePath);

                profileImageView.setImageBitmap(bitmap);
            } else {
                Log.e("File", "Not exists!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        InputStream in = null;
        BufferedInputStream buf = null;
        try {
            URLConnection connection = new URL( "file://" + url ).openConnection();
            connection.connect();
            in = connection.getInputStream();
            buf = new BufferedInputStream(in);
            // decodeStream returns null for data it cannot decode, so the caller may receive null
            // without an exception.
            bitmap = BitmapFactory.decodeStream(buf);
            buf.close();
            in.close();
        } catch (IOException e) {

        }
        return bitmap;
    }
}
