/*
 * Shows settings entries in a ListView, each row holding a SettingsItem's title and description.
 * The constructor copies the given items into its own list, which getView and getItem read. The
 * row count comes from ArrayAdapter over the list passed to super.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.model.SettingsItem;

import java.util.ArrayList;

public class SettingsListAdapter extends ArrayAdapter<SettingsItem> {
	private ArrayList<SettingsItem> items = new ArrayList<>();
	private Context context;
	/**
	 * The only view type; getItemViewType returns it for every position.
	 */
	private static final int ITEM_TYPE_SETTING = 1;

	public SettingsListAdapter(Context context, ArrayList<SettingsItem> items) {
		// The -1 layout id is never inflated by ArrayAdapter, because getView is overridden.
		super(context, -1, items);
		this.context = context;
		Activity activity = (Activity) context;
		this.items.addAll(items);
	}

	@Override
	public int getItemViewType(int position) {
		SettingsItem item = items.get(position);

		return ITEM_TYPE_SETTING;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// When convertView is reused, this holder is replaced by the one stored in the view's tag.
		SettingsViewHolder holder = new SettingsViewHolder();
		final SettingsItem item = items.get(position);

		if (getItemViewType(position) == ITEM_TYPE_SETTING) {
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.settings_list_item, null);
				// Set up the ViewHolder.
				holder.titleView = (TextView) convertView.findViewById(R.id.settings_list_item_title);
				holder.subTitleView = (TextView) convertView.findViewById(R.id.settings_list_item_sub_title);

				// Store the holder with the view.
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (SettingsViewHolder) convertView.getTag();
			}

			holder.titleView.setText(item.getTitle());
			holder.subTitleView.setText(item.getDescription());
		}

		getItemViewType(position);

		return convertView;
	}

	@Override
	public SettingsItem getItem(int position) {
		// Reads the constructor's copy, not the list held by ArrayAdapter.
		return items.get(position);
	}

	private class SettingsViewHolder {
		private TextView titleView;
		private TextView subTitleView;
	}
}
