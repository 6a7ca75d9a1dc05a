package com.fenveria.lovequiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.OnboardingPagerController;

/**
 * Registration: profile photo, then the basic data (OnboardingPagerController). The "data" extra
 * holds the onboarding answers as ApiParams JSON.
 */
public class RegisterActivity extends BaseActivity {
    private OnboardingPagerController pagerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        pagerController = new OnboardingPagerController(this);
        pagerController.setupPager();
    }

    @Override
    public void onBackPressed() {
        if (pagerController.isFirstPage()) {
            finish();
        } else {
            pagerController.goBack();
        }
    }

    /**
     * The crop screen the photo step opens returns here; the step then shows the new picture.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            pagerController.refreshProfileStep();
        }
    }

    /**
     * The photo step asks for the camera and storage permissions (34534) through this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pagerController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
