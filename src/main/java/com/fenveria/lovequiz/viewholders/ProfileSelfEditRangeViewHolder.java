/*
 * Binds a slider row in the profile editor that picks a whole number between a minimum and a
 * maximum, shown with a unit. setRange must run before setValue, because the slider works in
 * offsets from min and the shown value is min plus progress. Every slider change, including one
 * caused by setValue, updates the label and reports the value to the registered
 * RangeChangeListener.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

import java.util.Locale;

public class ProfileSelfEditRangeViewHolder extends BaseViewHolder implements SeekBar.OnSeekBarChangeListener {

	/**
	 * Receives the absolute value, min plus progress, not the raw slider progress.
	 */
	public interface RangeChangeListener {
		void onValueChanged(int newValue);
	}

	private SeekBar slider;

	private TextView displayValueView;
	private TextView minValueView;
	private TextView maxValueView;

	private Button restoreDefaultButton;

	private int currentValue;
	private int min;
	private String unit;

	private RangeChangeListener changeListener;

	public ProfileSelfEditRangeViewHolder(View itemView) {
		super(itemView);

		this.slider = (SeekBar) itemView.findViewById(R.id.profile_self_edit_cell_range_slider);
		this.displayValueView = (TextView) itemView.findViewById(R.id.profile_self_edit_cell_range_display_value);
		this.minValueView = (TextView) itemView.findViewById(R.id.profile_self_edit_cell_range_min_value);
		this.maxValueView = (TextView) itemView.findViewById(R.id.profile_self_edit_cell_range_max_value);
		this.restoreDefaultButton = (Button) itemView.findViewById(R.id.profile_self_edit_cell_range_restore_default);

		this.slider.setOnSeekBarChangeListener(this);
	}

	/**
	 * Example: min 18 and max 99 give a slider max of 81; a null unit becomes an empty string so
	 * the labels never print null.
	 */
	public void setRange(int min, int max, String unit) {
		this.min = min;
		this.unit = unit != null ? unit : "";

		this.slider.setMax(max - this.min);

		this.minValueView.setText(String.format(Locale.getDefault(), "%d %s", min, this.unit));
		this.maxValueView.setText(String.format(Locale.getDefault(), "%d %s", max, this.unit));
	}

	/**
	 * Zero means no value: only the label changes to a not-specified text, and the slider keeps
	 * its old position and enabled state. With min 18, a value of 30 sets progress 12.
	 */
	public void setValue(int value) {

		if (value == 0) {
			this.displayValueView.setText("Keine Angabe");
		} else {
			this.displayValueView.setText(String.format(Locale.getDefault(), "%d %s", value, this.unit));
			this.slider.setProgress(value - this.min);
			this.slider.setEnabled(true);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
		// Progress 12 with min 18 displays and reports 30; the user-change flag is ignored, so
		// programmatic setProgress calls report as well.
		this.displayValueView.setText(String.format(Locale.getDefault(), "%d %s", this.min + progress, this.unit));
		this.currentValue = this.min + progress;

		if (this.changeListener != null) {
			this.changeListener.onValueChanged(this.currentValue);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	public void setRangeChangeListener(RangeChangeListener rangeChangeListener) {
		this.changeListener = rangeChangeListener;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.restoreDefaultButton.setOnClickListener(clickListener);
	}
}
