/*
 * Edits the match search filter: distance radius, age range and sort order. After the activity is
 * created the current filter is fetched from the API, and applySettingsToUi pushes it into the
 * sliders and radio group on the UI thread and sets settingsApplied. Slider and radio listeners
 * keep the sortOrder, distance, ageFrom and ageTo fields in step with the controls. onStop sends
 * those fields back fire-and-forget, but only once the loaded filter has been applied, so fields
 * still at their zero start values are never saved.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenveria.lovequiz.CustomViews.EnhancedRadioGroup;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.model.SearchFilter;

import io.apptik.widget.MultiSlider;

import java.util.Locale;

public class MatchFilterFragment extends Fragment
implements EnhancedRadioGroup.SelectionListener
{
	private Activity activity;
	private TextView ageLabel;
	private TextView distanceLabel;
	private MultiSlider distanceSlider;
	private MultiSlider ageSlider;
	private EnhancedRadioGroup sortingGroup;
	private ApiClient api = ApiClient.getInstance();
	private SearchFilter filterSettings;
	private int sortOrder;
	/**
	 * 0 means no distance limit; the slider shows that case with its thumb at the maximum.
	 */
	private int distance;
	private int ageFrom;
	private int ageTo;
	/**
	 * Set only after a successful load; gates saving in onStop.
	 */
	private boolean settingsApplied;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadFilterSettings();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.activity = (Activity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_settings_detail_match_settings, container, false);

		this.sortingGroup = view.findViewById(R.id.match_list_filter_sorting);
		this.sortingGroup.setTransitionListener(Transitions.newColorListener());
		this.sortingGroup.addSelectionListener(this);

		this.distanceSlider  = view.findViewById(R.id.match_list_filter_distance);
		this.distanceLabel   = view.findViewById(R.id.match_list_filter_distance_label);

		this.distanceSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
			@Override
			public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
				// The thumb at the slider maximum means any distance and stores 0; for example
				// with a maximum of 200, value 200 gives distance 0. A value of 0 also stores 0
				// but leaves the label unchanged.
				if (value == multiSlider.getMax()) {
					distanceLabel.setText("Umkreis: Egal");
					distance = 0;
				} else {
					distance = value;
					if (distance > 0) {
						distanceLabel.setText(String.format(Locale.getDefault(), "Umkreis: %d km", value));
					}
				}
			}
		});

		this.ageSlider  = view.findViewById(R.id.match_list_filter_age);
		this.ageLabel   = view.findViewById(R.id.match_list_filter_age_label);

		this.ageSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
			@Override
			public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {

				// Thumb 0 is the lower bound and thumb 1 the upper; the label always shows both
				// current fields, for example 25 and 40.
				if (thumbIndex == 0) {
					ageFrom = value;
				}

				if (thumbIndex == 1) {
					ageTo = value;
				}

				ageLabel.setText(String.format(Locale.getDefault(), "Alter: %d - %d Jahre", ageFrom, ageTo));
			}
		});

		return view;
	}

	private void loadFilterSettings() {

		final ApiParams params = new ApiParams();

		api.sendAsync(ApiEndpoint.SETTINGS_GET_FILTER_SETTINGS, params, new ApiClient.ApiCallback() {

			@Override
			public void onSuccess(final ApiResponse response) {

				// The parsed filter is kept in a field because applySettingsToUi reads it later on
				// the UI thread.
				filterSettings = new SearchFilter(response.getBody());
				applySettingsToUi();
			}

			@Override
			public void onTimeout(Exception e) {
				// On failure settingsApplied stays false, so leaving the screen saves nothing.
				showLoadError();
			}

			@Override
			public void onError(Exception e) {
				showLoadError();
			}
		});
	}

	private void showLoadError() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, "Filter konnten nicht geladen werden.", Toast.LENGTH_LONG).show();
			}
		});
	}

	public static MatchFilterFragment newInstance() {
		return new MatchFilterFragment();
	}

	private void applySettingsToUi() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// A positive distance goes to the thumb directly, 0 moves the thumb to the maximum
				// for any distance, and a negative value leaves the slider and field untouched.
				if (filterSettings.getDistance() > 0) {
					// setValue may fire the thumb listener, which also sets distance; the
					// assignment below sets the field either way.
					distanceSlider.getThumb(0).setValue(filterSettings.getDistance());
					distance = filterSettings.getDistance();
				} else if (filterSettings.getDistance() == 0) {
					distanceSlider.getThumb(0).setValue(distanceSlider.getMax());
					distance = filterSettings.getDistance();
				}

				ageSlider.getThumb(0).setValue(filterSettings.getAgeFrom());
				ageFrom = filterSettings.getAgeFrom();

				ageSlider.getThumb(1).setValue(filterSettings.getAgeTo());
				ageTo = filterSettings.getAgeTo();

				// Checking a radio button fires onChecked, which recomputes sortOrder from the
				// group; the assignment after it stores the server value, so a value other than 0
				// or 1 checks nothing but is still kept.
				setSortOrder(filterSettings.getSort());
				sortOrder = filterSettings.getSort();
				// Set last, after every field holds the loaded values, so a save in onStop never
				// sends partly applied data.
				settingsApplied = true;
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onStop() {
		super.onStop();
		// The filter is saved every time the screen stops once it has been loaded, with no separate save action.
		if (settingsApplied) {
			// Always saves the edited values; the reset branch is never chosen here.
			saveFilterSettings(false);
		}
	}

	/**
	 * resetToDefault true sends null for all four keys; false sends the current field values.
	 */
	private void saveFilterSettings(boolean resetToDefault) {
		final ApiParams params = new ApiParams();

		if (!resetToDefault) {

			// A negative sort order is left out of the request.
			if (sortOrder > -1) {
				params.addParam("filter_matches_sort", sortOrder);
			}

			params.addParam("filter_matches_distance", distance);
			params.addParam("filter_matches_age_from", ageFrom);
			params.addParam("filter_matches_age_to", ageTo);

		} else {

			// reset filter to default

			params.putNull("filter_matches_sort");
			params.putNull("filter_matches_distance");
			params.putNull("filter_matches_age_from");
			params.putNull("filter_matches_age_to");
		}

		// No callback is given, so the outcome of the save is not observed.
		api.sendFireAndForget(ApiEndpoint.SETTINGS_SAVE_FILTER_SETTINGS, params);
	}

	/**
	 * Maps the checked radio button to 0 for date or 1 for percentage; no selection or any other
	 * id also gives 0.
	 */
	private int getSortOrder() {
		switch (sortingGroup.getCheckedRadioButtonId()) {
			case R.id.match_list_filter_sort_by_date:
				return 0;
			case R.id.match_list_filter_sort_by_percentage:
				return 1;
		}
		return 0;
	}

	/**
	 * Values other than 0 and 1 leave the group's current selection unchanged.
	 */
	private void setSortOrder(int selectedOrder) {
		switch (selectedOrder) {
			case 0:
				sortingGroup.check(R.id.match_list_filter_sort_by_date);
				break;
			case 1:
				sortingGroup.check(R.id.match_list_filter_sort_by_percentage);
				break;
		}
	}

	@Override
	public void onChecked(RadioGroup radioGroup, View radio, int id) {
		// The callback arguments are ignored; the sort order is reread from the group's checked
		// id.
		sortOrder = getSortOrder();
	}
}
