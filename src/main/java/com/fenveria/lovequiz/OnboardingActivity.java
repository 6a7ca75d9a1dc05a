package com.fenveria.lovequiz;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.OnboardingController;

/**
 * The onboarding steps before registration (quiz, gender, location, loader, matches), paged by
 * OnboardingController.
 */
public class OnboardingActivity extends BaseActivity {
    private OnboardingController onboardingController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        onboardingController = new OnboardingController(this);
        onboardingController.initPages();
    }

    @Override
    public void onBackPressed() {
        // On the first step back asks whether to leave; later steps go one step back.
        if (onboardingController.isFirstPage()) {
            onboardingController.showExitDialog();
        } else {
            onboardingController.goBack();
        }
    }

    /**
     * The steps start screens (location settings 121, place picker 122) through this activity, so
     * the results go to the current step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment page = onboardingController.getCurrentPage();
        if (page != null) {
            page.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The location step asks for its permissions (120) through this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Fragment page = onboardingController.getCurrentPage();
        if (page != null) {
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
