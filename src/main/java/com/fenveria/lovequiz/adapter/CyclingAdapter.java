/*
 * Holds its own copy of a list of integers and, once start() is called, moves an index around it
 * on a background Timer, reporting the current and following index to a listener on the activity's
 * UI thread. The first step comes 2.5 s after start() and then every 5 s. stop() cancels and drops
 * the timer so a later start() builds a new one. The context passed in must be an Activity, since
 * it is cast in the constructor.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CyclingAdapter extends ArrayAdapter {
	private ArrayList<Integer> items;
	private int currentIndex;
	private int nextIndex;
	private Context context;
	private Activity activity;
	private Timer timer;

	private OnCycleListener listener;

	public CyclingAdapter(final Context context, final ArrayList<Integer> toScroll) {
		// The resource id is never used for inflation here; getCount reports the size of the
		// private list instead of the superclass storage.
		super(context, -1);

		items = new ArrayList<>();
		new SparseArray<>();

		this.context = context;
		activity = (Activity)this.context;

		items.addAll(toScroll);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Wraps to 0 after the last item, so three items give 0, 1, 2, 0. With an empty list both
	 * indices stay 0 and the listener still receives (0, 0).
	 */
	private void advance() {
		if (currentIndex < items.size() - 1) {
			currentIndex++;
		} else {
			currentIndex = 0;
		}

		// nextIndex follows the current index. With three items, successive calls report (1, 2),
		// (2, 0), (0, 1).
		if (currentIndex < items.size() - 1) {
			nextIndex = currentIndex + 1;
		} else {
			nextIndex = 0;
		}

		if (listener != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onCycle(currentIndex, nextIndex);
				}
			});
		}
	}

	public void setOnCycleListener(final OnCycleListener listener) {
		this.listener = listener;
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	public int getValueAt(final int index) {
		return items.get(index);
	}

	/**
	 * Synchronized together with stop() so two concurrent calls cannot both see a null timer and
	 * schedule two tasks.
	 */
	public synchronized void start() {
		if (timer == null) {
			timer = new Timer();
			timer.scheduleAtFixedRate(new CycleTask(), 2500, 5000);
		}
	}

	private class CycleTask extends TimerTask {
		@Override
		public void run() {
			advance();
		}
	}

	public interface OnCycleListener {
		void onCycle(final int currentIndex, final int nextIndex);
	}
}
