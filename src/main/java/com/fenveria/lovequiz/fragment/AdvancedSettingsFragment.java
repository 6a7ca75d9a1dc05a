/*
 * Shows how much storage the bitmap cache uses compared with free internal storage, lets the user
 * cap the cache size with a slider, and toggles the content-transitions and tracking preferences.
 * onCreate captures the cache size, onCreateView binds the views and registers this fragment as
 * the slider and switch listener, and onActivityCreated fills everything from the cache size, the
 * free space and the stored preferences. That order matters because getUsedStoragePercent needs
 * cacheSize from onCreate. Slider and switch changes are written to Preferences at once, and the
 * slider also passes its value to BitmapCache.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.fenveria.lovequiz.CustomViews.StorageBar;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.cache.BitmapCache.CacheSize;

import java.util.Locale;

public class AdvancedSettingsFragment extends Fragment
implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener
{

	private Context context;
	private TextView cacheStatusView;
	private TextView cacheValueView;
	private TextView freeStorageView;
	/**
	 * Snapshot taken in onCreate; it is not refreshed while the screen is shown.
	 */
	private CacheSize cacheSize;
	private SeekBar cacheSizeSlider;
	private Switch transitionsSwitch;
	private Preferences preferences = Preferences.getInstance();
	private StorageBar  storageBar;
	private Switch trackingSwitch;

	/**
	 * Cache bytes as a percentage of the bytes still available on the data partition, not of total
	 * capacity: 50 MB cached with 1000 MB free gives 5.0. Float division by zero free bytes yields
	 * Infinity rather than throwing.
	 */
	private float getUsedStoragePercent()
	{
		final float   freeBytes     = getFreeBytes();
		final float   usedBytes     = cacheSize.getBytes();
		return usedBytes / freeBytes * 100;
	}

	/**
	 * Available blocks times block size on the data partition, for example 250000 blocks of 4096
	 * bytes give 1,024,000,000 bytes; the long product avoids int overflow on large volumes.
	 */
	public static long getFreeBytes(){
		final StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		final long   sz   = stat.getBlockSizeLong();
		final long   free = stat.getAvailableBlocksLong();
		return free * sz;
	}

	public static AdvancedSettingsFragment newInstance() {
		return new AdvancedSettingsFragment();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Any exception is logged and the rest of the setup is skipped, leaving later views at
		// their layout defaults.
		try {
			double usedStorage = getUsedStoragePercent();
			storageBar.setPercentage(usedStorage);
			// Produces text like "<app name>: <cache size> (5.0%)"; %% prints a literal percent
			// sign.
			cacheStatusView.setText(
			String.format(Locale.getDefault(),
			              "%s: %s (%.1f%%)",
			              context.getResources().getString(R.string.app_name),
			              cacheSize.getFormattedSize(),
			              usedStorage));

			// si is true, so sizes use 1000-based units such as "1.0 GB".
			freeStorageView.setText(String.format("Interner Speicher: %s", formatBytes(getFreeBytes(), true) ));

			// The key exists only while the slider is above zero, because onProgressChanged
			// removes it at zero; the stored value is a multiplier of 10 MB, so 3 shows "30 MB".
			if (preferences.contains("cache_multiplier")) {
				cacheValueView.setText(String.format(Locale.getDefault(), "%d MB", (preferences.getInt("cache_multiplier") * 10)));
				// If this changes the progress, the SeekBar fires onProgressChanged, which writes
				// the same multiplier back and reapplies the cache limit.
				cacheSizeSlider.setProgress(preferences.getInt("cache_multiplier"));
			}
			else {
				cacheValueView.setText(context.getResources().getString(R.string.settings_screen_advanced_cache_mode_auto));
			}

			// Defaults to true because onCheckedChanged stores the key only when transitions are
			// turned off; setChecked may fire onCheckedChanged, which rewrites the same state.
			transitionsSwitch.setChecked(preferences.getBoolean("use_transitions", true));
			trackingSwitch.setChecked(preferences.getBoolean("disable_tracking", false));

		} catch ( Exception e ) {
			Log.e ("SettingsDetailAdvanced", e.getMessage(), e);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context  = context;
		final Activity activity = (Activity) context;
	}

	@Override
	public void	onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// content transitions

		if (buttonView.equals(transitionsSwitch)) {
			// On is kept as an absent key and off as an explicit false, so the reader's default of
			// true means on.
			if ( isChecked ) {
				preferences.remove("use_transitions");
			} else {
				preferences.putBoolean("use_transitions", false);
			}
		}

		// disable tracking

		if (buttonView.equals(trackingSwitch)) {
			// Tracking is the reverse: checked stores true, unchecked removes the key, read back
			// with a default of false.
			if ( isChecked ) {
				preferences.putBoolean("disable_tracking", true);
			} else {
				preferences.remove("disable_tracking");
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cacheSize = BitmapCache.getCacheSize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_settings_detail_advanced, container, false);
		this.cacheStatusView = view.findViewById(R.id.settings_detail_advanced_cache_status);
		this.cacheValueView  = view.findViewById(R.id.settings_detail_advanced_cache_value);
		this.cacheSizeSlider = view.findViewById(R.id.settings_detail_advanced_cache_size_slider);
		this.cacheSizeSlider.setOnSeekBarChangeListener(this);

		this.transitionsSwitch = view.findViewById(R.id.settings_detail_animations_content_transitions);
		this.transitionsSwitch.setOnCheckedChangeListener(this);

		this.trackingSwitch = view.findViewById(R.id.settings_detail_advanced_disable_tracking);
		this.trackingSwitch.setOnCheckedChangeListener(this);

		this.storageBar = view.findViewById(R.id.settings_detail_advanced_storage_bar);
		this.freeStorageView = view.findViewById(R.id.settings_detail_advanced_cache_status_free);

		return view;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 means automatic sizing and removes the stored value; any higher progress is
		// stored as the multiplier and shown times ten, so progress 5 shows "50 MB".
		if (progress > 0) {
			cacheValueView.setText(String.format(Locale.getDefault(), "%d MB", (progress * 10)));
			preferences.putInt("cache_multiplier", progress);
		} else {
			cacheValueView.setText(context.getResources().getString(R.string.settings_screen_advanced_cache_mode_auto));
			preferences.remove("cache_multiplier");
		}

		// The cache receives the raw progress value, 0 included, on every change, user or
		// programmatic.
		BitmapCache.setSizeLimitMb(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * exp is the floor of the logarithm of bytes in base unit and selects the prefix letter:
	 * 1,500,000 with si gives exp 2, so "M" and "1.5 MB"; without si the suffix is "i", as in
	 * "KiB". Values below one unit come back as plain bytes, and the number is formatted with the
	 * default locale.
	 */
	private static String formatBytes(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
	}
}
