/*
 * Onboarding step that collects a place id and a birthday. The place comes either from a manual
 * picker activity (request 122), which returns "display" and "value" extras, or from the device.
 * For the device path, permission checks lead to requestLocationUpdates, which asks for a single
 * fix from the network or GPS provider. The geocoded postal code is then sent to the
 * GEO_DATA_QUERY endpoint by lookupPlace, and the first suggestion is used. The birthday comes
 * from a date picker dialog, is capped 18 years in the past and is stored as yyyy-MM-dd. The
 * shared locationPending flag blocks the manual picker, skipping and completion while a device
 * lookup runs, and each exit path of that lookup resets the flag and restores the input, loader
 * and search button.
 */
package com.fenveria.lovequiz.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.LocationPicker;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class LocationSelectionFragment extends BaseFragment3 implements View.OnClickListener, View.OnKeyListener, DialogInterface.OnClickListener {
    private final String TAG = LocationSelectionFragment.class.getSimpleName();

    private EditText locationInput;
    private EditText birthdayInput;

    private DatePicker datePicker;
    private View birthdayDialogView;
    private AlertDialog birthdayDialog;

    private ImageView locationSearchButton;
    private ProgressBar locationLoader;

    private Context context;
    private Activity activity;

    private Calendar birthdate;
    private LocationManager locationManager;
    private DeviceLocationListener locationListener;

    private ApiClient apiClient = ApiClient.getInstance();
    private TextInputLayout locationError;
    private TextInputLayout birthdayError;

    private boolean locationPending = false;
    private boolean locationResolved;
    private String birthday;
    private int placeId;

    /**
     * Updates start only when both coarse and fine location are granted. Otherwise a request with
     * code 120 is made, preceded by an explanation dialog when the system says a rationale should
     * be shown. The outcome arrives in onRequestPermissionsResult.
     */
    private void checkLocationPermission() {
        if(ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.requestLocationUpdates();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(this.context)
                        .setTitle(this.context.getResources().getString(R.string.common_dialog_title_information))
                        .setMessage(this.context.getResources().getString(R.string.onboarding_location_missing_permission))
                        .setPositiveButton(this.context.getResources().getString(R.string.onboarding_location_permission_allow), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancelling the rationale dialog requests nothing, so the search
                                // button has to be tapped again.
                                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 120);
                            }
                        })
                        .setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_cancel), null)
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 120);
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        // When both providers are off, the user is offered the location settings screen. A result
        // with code 121 that reaches onActivityResult retries this method.
        if(!this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog errorDialog = new AlertDialog.Builder(this.context)
                    .setTitle(this.context.getResources().getString(R.string.common_dialog_title_error))
                    .setMessage(this.context.getResources().getString(R.string.onboarding_location_service_off))
                    .setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 121);
                        }
                    })
                    .setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_cancel), null)
                    .create();

            // The dialog is shown only while the host activity is still alive.
            if(this.activity != null && !this.activity.isDestroyed() && !errorDialog.isShowing()) {
                errorDialog.show();
            }

            return;
        }

        // The guard sits after the provider check, so a second tap during a lookup does nothing
        // instead of registering a second listener.
        if(this.locationPending) {
            return;
        }

        // The location input is locked and the loader shown until lookupPlace, onProviderDisabled
        // or a geocoding failure restores them.
        this.locationInput.setEnabled(false);
        this.locationLoader.setVisibility(View.VISIBLE);
        this.locationSearchButton.setVisibility(View.GONE);

        // The network provider is preferred. GPS is used only when the network provider is off. A
        // null looper makes the callback run on the calling thread's looper.
        if(this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            this.locationListener = new DeviceLocationListener();
            this.locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this.locationListener, null);
            this.locationPending = true;
            return;
        }

        if(this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            this.locationListener = new DeviceLocationListener();
            this.locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this.locationListener, null);
            this.locationPending = true;
            return;
        }
    }

    public static LocationSelectionFragment newInstance() {
        return new LocationSelectionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach runs before onCreate in the fragment lifecycle, so activity is already set
        // here.
        locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // A pending single update is cancelled so the listener cannot fire into a destroyed
        // fragment.
        if(this.locationListener != null) {
            this.locationManager.removeUpdates(this.locationListener);
        }

        super.onDestroy();
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        this.context = c;
        this.activity = (Activity) c;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Both attach overloads set activity and context, so either entry point leaves the two
        // fields filled.
        this.activity = a;
        this.context = this.activity;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutContent = inflater.inflate(R.layout.fragment_onboarding_location, container, false);

        // The birthday dialog is built once per created view. This fragment is its button
        // listener, handled in onClick(DialogInterface, int).
        this.birthdayDialogView = inflater.inflate(R.layout.datepicker_dialog, null, false);
        this.birthdayDialog = new AlertDialog.Builder(this.context)
                .setView(this.birthdayDialogView)
                .setTitle(this.context.getResources().getString(R.string.onboarding_location_datepicker_title))
                .setPositiveButton(this.context.getResources().getString(R.string.common_dialog_button_okay), this)
                .setNegativeButton(this.context.getResources().getString(R.string.common_dialog_button_cancel), this)
                .create();

        this.datePicker = this.birthdayDialogView.findViewById(R.id.datepicker_dialog_datepicker);

        Calendar timeNow = new GregorianCalendar();
        Calendar timePreselect = new GregorianCalendar();

        // With current year Y, the latest selectable date is today's month and day in year Y-18.
        // The picker opens on the same day in year Y-35.
        timeNow.set(timeNow.get(Calendar.YEAR) - 18, timeNow.get(Calendar.MONTH), timeNow.get(Calendar.DATE));

        this.datePicker.setMaxDate(timeNow.getTimeInMillis());
        this.datePicker.updateDate(timePreselect.get(Calendar.YEAR) - 35, timePreselect.get(Calendar.MONTH), timePreselect.get(Calendar.DATE));

        this.birthdayInput = layoutContent.findViewById(R.id.register_input_birthday);
        this.birthdayInput.setOnClickListener(this);

        this.locationInput = layoutContent.findViewById(R.id.register_input_location);
        this.locationInput.setOnClickListener(this);

        this.locationSearchButton = layoutContent.findViewById(R.id.register_input_location_search);
        this.locationSearchButton.setOnClickListener(this);

        this.locationLoader = layoutContent.findViewById(R.id.register_input_location_loader);

        this.locationError = layoutContent.findViewById(R.id.register_input_location_error);
        this.birthdayError = layoutContent.findViewById(R.id.register_input_birthday_error);

        return layoutContent;
    }

    // 121: returned from location settings, 122: returned from the manual place picker
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the settings screen retries only if no lookup is already running.
        // requestLocationUpdates shows the settings dialog again if the providers are still off.
        if(requestCode == 121) {
            if(!this.locationPending) {
                this.requestLocationUpdates();
            }
        }

        if(requestCode == 122) {
            if(resultCode == Activity.RESULT_OK) {
                // Both extras must be present. A missing "value" int falls back to 0, which
                // isComplete and showErrors treat as no place chosen.
                if(data != null && data.hasExtra("display") && data.hasExtra("value")) {
                    this.locationInput.setText(data.getStringExtra("display"));
                    this.placeId = data.getIntExtra("value", 0);
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantResults, int[] grantStates) {
        if(requestCode == 120) {
            // The array is empty when the permission request was interrupted. Only the first
            // entry, coarse location, is checked before starting updates.
            if(grantStates.length > 0) {
                if(grantStates[0] == PackageManager.PERMISSION_GRANTED) {
                    this.requestLocationUpdates();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.register_input_birthday) {
            this.birthdayDialog.show();
        }

        if(id == R.id.register_input_location_search) {
            this.checkLocationPermission();
        }

        // The manual picker is not opened while a device lookup is pending, so its result cannot
        // race with lookupPlace writing placeId.
        if(id == R.id.register_input_location) {
            if(!this.locationPending) {
                Intent manualLocationIntent = new Intent(this.activity, LocationPicker.class);
                manualLocationIntent.putExtra("fullscreen", true);

                this.activity.startActivityForResult(manualLocationIntent, 122);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the view's default handling.
        return false;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel leaves any earlier birthday in place. DatePicker months and GregorianCalendar
        // months are both zero-based, so they pass through unchanged.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            this.birthdate = new GregorianCalendar(this.datePicker.getYear(), this.datePicker.getMonth(), this.datePicker.getDayOfMonth());
            // The visible text follows the device locale, for example "03.03.Y". The stored value
            // uses Locale.US, for example "Y-03-03", so the digits and layout sent to the API do
            // not depend on device settings.
            SimpleDateFormat birthdayFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            SimpleDateFormat birthdayDbFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

            this.birthdayInput.setText(birthdayFormat.format(this.birthdate.getTime()));
            this.birthday = birthdayDbFormat.format(this.birthdate.getTime());
        }
    }

    @Override
    public boolean isSkippable() {
        // Skipping is allowed whenever no device lookup is in flight, even if nothing was entered.
        return !this.locationPending;
    }

    @Override
    public boolean isComplete() {
        // A place resolved by either path and a confirmed birthday are both required, and no
        // lookup may still be running.
        return !this.locationPending && this.placeId > 0 && this.birthday != null;
    }

    @Override
    public ApiParams getAnswers() {
        ApiParams answer = new ApiParams();
        // Unset values go out as PLACE_ID 0 and a null BIRTHDAY.
        answer.addParam("PLACE_ID", this.placeId);
        answer.addParam("BIRTHDAY", this.birthday);

        return answer;
    }

    @Override
    public void showErrors() {
        // An error is shown for each missing value and cleared for each present one, matching the
        // conditions in isComplete.
        if(this.placeId == 0) {
            this.locationError.setError(this.context.getResources().getString(R.string.onboarding_location_error));
        } else {
            this.locationError.setError(null);
        }

        if(this.birthday == null) {
            this.birthdayError.setError(this.context.getResources().getString(R.string.onboarding_location_birthday_error));
        } else {
            this.birthdayError.setError(null);
        }
    }

    @Override
    public void applyAnswers(ArrayList<ApiParams> list) {

    }

    @Override
    public String getScreenName() {
        return "OnboardingLocation";
    }

    @Override
    public void onFinished() {

    }

    private void lookupPlace(String placeName) {
        ApiParams apiParamsLocationId = new ApiParams();
        // The postal code from the geocoder is sent as the free-text "query".
        apiParamsLocationId.addParam("query", placeName);

        this.apiClient.sendAsync(ApiEndpoint.GEO_DATA_QUERY, apiParamsLocationId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The place id and flags are written on the callback's thread. Only the view
                // changes are posted to the UI thread.
                JsonNode suggestions = response.getBody().get("suggestions");

                String displayName = suggestions.get(0).get("name").asText();

                // The first suggestion supplies both the text shown and the id sent in getAnswers.
                placeId = suggestions.get(0).get("place_id").asInt();
                locationPending = false;
                locationResolved = true;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationInput.setText(displayName);
                        locationInput.setEnabled(true);
                        locationLoader.setVisibility(View.GONE);
                        locationSearchButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onTimeout(Exception ex) {
                // On timeout or error, placeId keeps its earlier value. Only the pending state and
                // the controls are reset.
                locationPending = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationInput.setEnabled(true);
                        locationLoader.setVisibility(View.GONE);
                        locationSearchButton.setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                locationPending = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationInput.setEnabled(true);
                        locationLoader.setVisibility(View.GONE);
                        locationSearchButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Receives the single update requested in requestLocationUpdates. It also handles the provider
     * being switched off mid-request, and it turns a fix into a place lookup.
     */
    private class DeviceLocationListener implements LocationListener {

        @Override
        public void onProviderDisabled(String provider) {
            AlertDialog errorDialog = new AlertDialog.Builder(context)
                    .setTitle(context.getResources().getString(R.string.common_dialog_title_error))
                    .setMessage(context.getResources().getString(R.string.onboarding_location_service_off))
                    .setPositiveButton(context.getResources().getString(R.string.common_dialog_button_settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 121);
                        }
                    })
                    .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), null)
                    .create();

            // Updates are removed and pending is cleared before the dialog is posted, so a retry
            // from the settings screen can start a new request.
            locationManager.removeUpdates(this);
            locationPending = false;

            if(activity != null && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!errorDialog.isShowing()) {
                            errorDialog.show();
                        }

                        locationInput.setEnabled(true);
                        locationLoader.setVisibility(View.GONE);
                        locationSearchButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled");
            // Marks a lookup as pending again; nothing here restarts a request.
            locationPending = true;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged");
        }

        @Override
        public void onLocationChanged(Location location) {
            // Once a fix arrives, no further updates are wanted.
            locationManager.removeUpdates(locationListener);

            try {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                // At most one address is requested. Any exception, including from an empty result
                // list, lands in the catch block.
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                Address address = addresses.get(0);

                // locationPending stays true here until one of lookupPlace's callbacks clears it.
                lookupPlace(address.getPostalCode());
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);

                // Geocoding failed: leave the pending state so the screen stays usable
                locationPending = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        locationInput.setEnabled(true);
                        locationLoader.setVisibility(View.GONE);
                        locationSearchButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
}
