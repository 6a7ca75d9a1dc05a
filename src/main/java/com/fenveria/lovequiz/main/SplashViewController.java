/*
 * Drives the landing screen shown before sign-in: it binds the buttons and the two stacked image
 * containers of the hosting activity, and cross-fades them as a CyclingAdapter reports new
 * positions. The constructor only looks up views and reads an optional integer "exception" extra
 * from the launching intent. setupViews must then run once, because it creates the no-connection
 * dialog, the captions and the adapter that startSlideshow and stopSlideshow use. It also shows
 * any pending sign-in error and the tablet notice. checkPlayServices runs on its own and reuses
 * one Play services dialog across calls.
 */
package com.fenveria.lovequiz.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.NetworkMonitor;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.InformationActivity;
import com.fenveria.lovequiz.LoginActivity;
import com.fenveria.lovequiz.OnboardingActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.adapter.CyclingAdapter;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.util.CustomToast;
import com.fenveria.lovequiz.util.DeviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SplashViewController implements View.OnClickListener, CyclingAdapter.OnCycleListener {

	private Activity activity;
	/**
	 * Same object as activity, held as a Context for resource lookups, dialogs and startActivity
	 * calls.
	 */
	private Context context;

	private Button registerButton;
	private TextView loginButtonView;
	private TextView imprintButton;

	/**
	 * Each image sits in its own fade container, and onCycle alternates which container is opaque.
	 */
	private ImageView imageOne;
	private ImageView imageTwo;

	/**
	 * Built in setupViews; onClick shows it when register or login is tapped without a connection.
	 */
	private AlertDialog noConnectionDialog;
	/**
	 * Created on the first failing checkPlayServices call and reused afterwards, so repeated
	 * checks never stack dialogs.
	 */
	private Dialog playServicesDialog;

	private View fadeContainerOne;
	private View fadeContainerTwo;

	private TextView fadeTextOne;
	private TextView fadeTextTwo;

	/**
	 * Adapter to cycle through splash images
	 */
	private CyclingAdapter pagerAdapter;

	/**
	 * Filled in setupViews and indexed by the cycle position in onCycle, so it needs an entry for
	 * every position the adapter reports; an index out of range is not caught there.
	 */
	private List<String> sentences;

	private AuthHelper sessionHelper = AuthHelper.getInstance();
	private DeviceHelper deviceHelper = DeviceHelper.getInstance();
	private Preferences preferences = Preferences.getInstance();

	/**
	 * -1 means no error was passed in; any value from 0 upward counts as an error for
	 * hasException.
	 */
	private int exceptionCode = -1;

	public SplashViewController(Activity activity) {
		this.activity = activity;
		context = this.activity;

		loginButtonView = (TextView) this.activity.findViewById(R.id.splash_view_login_button);
		registerButton = (Button) this.activity.findViewById(R.id.splash_screen_button_register);
		imprintButton = (TextView) this.activity.findViewById(R.id.splash_screen_button_imprint);

		imageOne = (ImageView) this.activity.findViewById(R.id.splash_screen_image_one);
		imageTwo = (ImageView) this.activity.findViewById(R.id.splash_screen_image_two);

		fadeContainerOne = this.activity.findViewById(R.id.splash_screen_fade_container_one);
		fadeContainerTwo = this.activity.findViewById(R.id.splash_screen_fade_container_two);

		fadeTextOne = (TextView) this.activity.findViewById(R.id.splash_screen_fade_container_one_text);
		fadeTextTwo = (TextView) this.activity.findViewById(R.id.splash_screen_fade_container_two_text);

		Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_LANDING_PAGE);

		Intent intent = activity.getIntent();
		// A launching intent without the extra leaves exceptionCode at -1, so no error message is
		// shown.
		if (null != intent && intent.hasExtra("exception")) {
			this.exceptionCode = intent.getIntExtra("exception", -1);
		}

	}

	private void showTabletWarning() {
		// The notice needs both a false read and no stored key; once the button stores true,
		// neither holds, so it appears until acknowledged once and then never again.
		if (deviceHelper.isTablet() && (!preferences.getBoolean("tablet_warning_read") && !preferences.hasKey("tablet_warning_read"))) {

			final AlertDialog dialog = new AlertDialog.Builder(context)
					.setCancelable(false)
					.setTitle("Warnung")
					.setMessage(String.format("%s bietet im moment keine offizielle Tablet-Unterstützung an. Es können unerwartete Fehler auftreten.", context.getResources().getString(R.string.app_name)))
					.setPositiveButton("Verstanden", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							preferences.putBoolean("tablet_warning_read", true);
						}
					}).create();

			if (dialog != null) {
				// Posted 300 ms later on a Handler of the current thread, and shown only if it is
				// not already visible.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!dialog.isShowing()) {
							dialog.show();
						}
					}
				}, 300);
			}
		}

		// Only logged; the landing flow carries on unchanged on rooted devices.
		if (deviceHelper.isRooted()) {
			Log.e("DeviceHelper", "Rooted device detected!");
		}

	}

	private boolean hasException() {
		return exceptionCode > -1;
	}

	/**
	 * Only reached when hasException is true; codes other than the two handled cases show nothing.
	 */
	private void showExceptionDialog() {

		switch (exceptionCode) {
			case 293187:
				CustomToast.Builder builder = new CustomToast.Builder(context);
				builder.setMessage("Wir konnten dich leider nicht anmelden...");
				builder.setDuration(3);
				builder.setStyle(1);
				CustomToast toast = builder.build();
				if (toast != null) toast.show();
				break;
			case 67636:
				AlertDialog dialog = new AlertDialog.Builder(context)
						.setTitle("Fehler beim Anmelden")
						.setMessage("Wir konnten dich leider nicht anmelden. Bitte versuche es zu einem späteren Zeitpunkt erneut.")
						.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

							}
						}).create();
				if (null != dialog && !dialog.isShowing()) {
					dialog.show();
				}
				break;
		}
		// Runs after either message or none, so the retry count is reset for every error code,
		// matched or not.
		sessionHelper.resetLoginRetryCount();
	}

	/**
	 * pagerAdapter is assigned only in setupViews, so both slideshow calls need setupViews to have
	 * run first.
	 */
	public void startSlideshow() {
		pagerAdapter.start();
	}

	public void stopSlideshow() {
		pagerAdapter.stop();
	}

	/**
	 * Register and login open their screens only when NetworkMonitor reports a connection,
	 * otherwise the no-connection dialog appears; the imprint screen opens regardless of
	 * connectivity.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.splash_screen_button_register) {
			if (NetworkMonitor.isConnected()) {
				Intent intent = new Intent(context, OnboardingActivity.class);
				context.startActivity(intent);
			} else {
				noConnectionDialog.show();
			}
		}

		if (view.getId() == R.id.splash_screen_button_imprint) {
			Intent intent = new Intent(context, InformationActivity.class);
			context.startActivity(intent);
		}

		if (view.getId() == R.id.splash_view_login_button) {
			if (NetworkMonitor.isConnected()) {
				Intent intent = new Intent(context, LoginActivity.class);
				context.startActivity(intent);
			} else {
				noConnectionDialog.show();
			}
		}

	}

	/**
	 * Fades between the two image containers depending on the given positions.
	 *
	 * @param positionOne position of first image
	 * @param positionTwo position of second image
	 */
	@Override
	public void onCycle(int positionOne, int positionTwo) {
		// An OutOfMemoryError while loading a drawable is logged instead of crashing; anything
		// already set in that pass, such as the caption, stays.
		try {

			// Parity picks the container: an even positionOne such as 2 loads caption and image
			// into container one and fades it to full alpha over 2000 ms while container two fades
			// to zero; an odd one leaves this branch out.
			if ((positionOne % 2) == 0) {
				// fade in container 1
				fadeTextOne.setText(sentences.get(positionOne));
				imageOne.setImageDrawable(context.getResources().getDrawable(pagerAdapter.getValueAt(positionOne)));
				fadeContainerOne.animate().alpha(1.0f).setDuration(2000).start();
				fadeContainerTwo.animate().alpha(0.0f).setDuration(2000).start();
			}

			// Mirror of the branch above, fading container two in and container one out; when both
			// positions are even, both branches run in order.
			if ((positionTwo % 2) == 0) {
				// fade in container 2
				fadeTextTwo.setText(sentences.get(positionOne));
				imageTwo.setImageDrawable(context.getResources().getDrawable(pagerAdapter.getValueAt(positionOne)));
				fadeContainerOne.animate().alpha(0.0f).setDuration(2000).start();
				fadeContainerTwo.animate().alpha(1.0f).setDuration(2000).start();
			}

		} catch (OutOfMemoryError memoryError) {
			Log.e("SplashViewController", memoryError.getMessage(), memoryError);
		}
	}

	/**
	 * Click listeners are set here, not in the constructor, so no click can reach onClick before
	 * noConnectionDialog exists.
	 */
	public void setupViews() {
		registerButton.setOnClickListener(this);
		imprintButton.setOnClickListener(this);
		loginButtonView.setOnClickListener(this);

		// Not cancelable: the user leaves it only through the settings button, which opens the
		// system settings screen, or cancel, whose null listener just closes the dialog.
		noConnectionDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.title_no_connection))
				.setMessage(context.getResources().getString(R.string.common_app_no_connection))
				.setPositiveButton(context.getResources().getString(R.string.common_dialog_button_settings), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
					}
				})
				.setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), null)
				.setCancelable(false)
				.create();

		// configure image container
		ArrayList<Integer> imageDrawableIds = new ArrayList<>();
		// onCycle maps a position back to one of these resource ids through getValueAt.
		imageDrawableIds.add(R.mipmap.onboarding_1);
		imageDrawableIds.add(R.mipmap.onboarding_2);
		imageDrawableIds.add(R.mipmap.onboarding_3);
		imageDrawableIds.add(R.mipmap.onboarding_4);

		sentences = Arrays.asList(context.getResources().getStringArray(R.array.splash_view_sentences));
		// The first caption and image are set directly so the screen is filled before the
		// adapter's first cycle callback.
		fadeTextOne.setText(sentences.get(0));

		pagerAdapter = new CyclingAdapter(context, imageDrawableIds);
		pagerAdapter.setOnCycleListener(this);
		// Started here already, so startSlideshow is needed only to resume after stopSlideshow.
		pagerAdapter.start();

		// show the first image right away
		try {
			imageOne.setImageDrawable(context.getResources().getDrawable(R.mipmap.onboarding_1));
		} catch (OutOfMemoryError memoryError) {
			Log.e("SplashViewController", memoryError.getMessage(), memoryError);
		}

		// The error message comes first; the tablet notice follows, and its dialog only appears
		// 300 ms later.
		if (hasException()) {
			showExceptionDialog();
		}

		showTabletWarning();
	}

	public void checkPlayServices() {
		GoogleApiAvailability diag = GoogleApiAvailability.getInstance();
		int code = diag.isGooglePlayServicesAvailable(context);
		// service missing (1), update required (2), disabled (3) or invalid (9): show the resolution dialog
		if (code == 1 || code == 2 || code == 3 || code == 9) {

			// Cancelling re-runs this check, which shows the same dialog again while the status
			// still fails; 10 is the request code the activity receives back from the resolution.
			if (null == playServicesDialog) {
				playServicesDialog = diag.getErrorDialog(activity, code, 10, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						checkPlayServices();
					}
				});
				playServicesDialog.setCancelable(false);
			}

			// Keeps a repeated check from calling show on a dialog that is already visible.
			if (!playServicesDialog.isShowing())
				playServicesDialog.show();
		}
	}

}
