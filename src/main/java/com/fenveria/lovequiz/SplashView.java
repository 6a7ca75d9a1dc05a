/*
 * Splash screen that hands its lifecycle to SplashViewController: views are set up and Play
 * Services checked on create, checked again on resume and after a result with request code 10, and
 * the slideshow runs only between resume and pause, stop or destroy.
 */
package com.fenveria.lovequiz;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.fenveria.lovequiz.main.SplashViewController;

public class SplashView extends AppCompatActivity {
	private SplashViewController controller;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code are ignored.
		if (requestCode == 10) {
			controller.checkPlayServices();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Also closes the activities below in the task, so back leaves the app rather than
		// returning to an earlier screen.
		finishAffinity();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_view);
		controller = new SplashViewController(SplashView.this);
		controller.setupViews();
		controller.checkPlayServices();
	}

	@Override
	protected void onDestroy() {
		controller.stopSlideshow();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		controller.stopSlideshow();
	}

	@Override
	protected void onResume() {
		super.onResume();
		controller.checkPlayServices();
		controller.startSlideshow();
	}

	@Override
	protected void onStop() {
		super.onStop();
		controller.stopSlideshow();
	}

}
