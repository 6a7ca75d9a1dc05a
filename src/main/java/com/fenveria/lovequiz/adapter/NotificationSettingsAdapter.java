/*
 * Backs a RecyclerView that mixes three row kinds in one flat list: questionnaire section headers,
 * their questions, and clickable SettingItem rows, with the view type chosen by the class of each
 * entry. setItems and setItemsAndScroll flatten questionnaires into header-then-questions order
 * and refresh on the UI thread. Tapping a question opens NotificationDetailChange for a result
 * (request code 2453), passing the question and its current position. Tapping a SettingItem with
 * id 100, 101 or 102 opens the ringtone picker (request code 999) or one of two prebuilt list
 * dialogs whose choice is shown in that row and stored as an index in Preferences.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.NotificationDetailChange;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.model.Questionnaire;
import com.fenveria.lovequiz.viewholders.SettingsClickableViewHolder;
import com.fenveria.lovequiz.viewholders.SettingsItemViewHolder;
import com.fenveria.lovequiz.viewholders.SettingsSectionHeaderViewHolder;

import java.util.ArrayList;

public class NotificationSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	private ArrayList<Object> items;
	private LayoutInflater inflater;
	private Context context;
	private Activity activity;

	private Preferences preferences;

	private String[] vibrationPatterns;
	private String[] lightColors;

	private AlertDialog vibrationDialog;
	private AlertDialog lightDialog;

	private RecyclerView recyclerView;

	public NotificationSettingsAdapter(final Context context) {
		super();

		ApiClient.getInstance();
		preferences = Preferences.getInstance();

		items = new ArrayList<>();

		this.context = context;
		activity = (Activity)context;

		inflater = LayoutInflater.from(context);

		// The dialogs list these arrays in order, and the chosen position is what gets saved under
		// "notification_pattern" and "notification_light". Reordering an array therefore changes
		// what stored values mean.
		vibrationPatterns = context.getResources().getStringArray(R.array.settings_detail_notification_vibration_pattern);
		lightColors = context.getResources().getStringArray(R.array.settings_detail_notification_light_color);

		vibrationDialog = new AlertDialog.Builder(context).setTitle("Vibration").setItems(vibrationPatterns, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// If no row with id 101 exists, the choice is neither shown nor saved.
				SettingItem item = findItem(101);

				if (item != null) {
					item.setValue(vibrationPatterns[which]);

					notifyItemChanged(indexOfItem(101));

					preferences.putInt("notification_pattern", which);
				}
			}
		}).create();

		lightDialog = new AlertDialog.Builder(context).setTitle("Licht").setItems(lightColors, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				SettingItem item = findItem(102);

				if (item != null) {
					item.setValue(lightColors[which]);

					notifyItemChanged(indexOfItem(102));

					preferences.putInt("notification_light", which);
				}
			}
		}).create();
	}

	/**
	 * Linear scan that skips headers and questions and returns the first SettingItem with the id,
	 * or null.
	 */
	private SettingItem findItem(final int id) {
		for (int i = 0; i < items.size(); i++) {
			Object object = items.get(i);

			if (object instanceof SettingItem) {
				SettingItem item = (SettingItem) object;

				if (item.getId() == id) {
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as findItem, but returns the list position, or -1 when no SettingItem has the id.
	 */
	private int indexOfItem(final int id) {
		for (int i = 0; i < items.size(); i++) {
			Object object = items.get(i);

			if (object instanceof SettingItem) {
				if (((SettingItem) object).getId() == id) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * The tag is set in bindClickableItem, so only clickable rows reach the switch. Ids other than
	 * 100–102 are ignored.
	 */
	@Override
	public void onClick(final View view) {
		Object object = view.getTag();

		if (object instanceof SettingItem) {
			SettingItem item = (SettingItem) object;

			switch (item.getId()) {
				case 100:
					showRingtonePicker();
					break;
				case 101:
					vibrationDialog.show();
					break;
				case 102:
					lightDialog.show();
					break;
			}
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Two questionnaires A (questions a1, a2) and B (question b1) become [A, a1, a2, B, b1]. The
	 * header always comes right before its questions, and positions count across all sections.
	 */
	public void setItems(final ArrayList<Questionnaire> questionnaires) {
		items.clear();

		for (int i = 0; i < questionnaires.size(); i++) {
			Questionnaire questionnaire = questionnaires.get(i);
			items.add(questionnaire);
			items.addAll(questionnaire.getQuestions());
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * The codes 1–3 must match the cases in onCreateViewHolder and onBindViewHolder. Any other
	 * object yields -1, which makes onCreateViewHolder throw.
	 */
	@Override
	public int getItemViewType(final int position) {
		Object object = items.get(position);

		if (object instanceof Questionnaire.Question) {
			return 2;
		} else if (object instanceof Questionnaire) {
			return 1;
		} else if (object instanceof SettingItem) {
			return 3;
		}

		return -1;
	}

	/**
	 * Preselects the current default notification tone, hides the silent entry and shows the
	 * default entry. The chosen tone comes back to the activity's onActivityResult under code 999,
	 * not to this adapter.
	 */
	private void showRingtonePicker() {
		Uri currentTone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);

		activity.startActivityForResult(intent, 999);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		RecyclerView.ViewHolder holder;

		switch (viewType) {
			case 1:
				holder = new SettingsSectionHeaderViewHolder(inflater.inflate(R.layout.settings_section_header, parent, false));
				break;
			case 2:
				holder = new SettingsItemViewHolder(inflater.inflate(R.layout.settings_section_item, parent, false), context);
				break;
			case 3:
				holder = new SettingsClickableViewHolder(inflater.inflate(R.layout.settings_section_item_clickable, parent, false));
				break;
			default:
				throw new IllegalStateException();
		}

		return holder;
	}

	/**
	 * Rebuilds the list the same way as setItems. Afterwards the list is refreshed and scrolled to
	 * scrollPosition, on the UI thread.
	 */
	public void setItemsAndScroll(final ArrayList<Questionnaire> questionnaires, final int scrollPosition) {
		items.clear();

		for (int i = 0; i < questionnaires.size(); i++) {
			Questionnaire questionnaire = questionnaires.get(i);
			items.add(questionnaire);
			items.addAll(questionnaire.getQuestions());
		}

		// Scrolling runs after notifyDataSetChanged in the same runnable, so scrollPosition refers
		// to the rebuilt list. Scrolling is skipped until the adapter has been attached.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationSettingsAdapter.this.notifyDataSetChanged();

				if (recyclerView != null) {
					recyclerView.scrollToPosition(scrollPosition);
				}
			}
		});
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
		int type = getItemViewType(position);

		switch (type) {
			case 1:
				bindSectionHeader((SettingsSectionHeaderViewHolder)holder, position);
				break;
			case 2:
				bindSettingItem((SettingsItemViewHolder) holder, position);
				break;
			case 3:
				bindClickableItem((SettingsClickableViewHolder)holder, position);
				break;
		}
	}

	/**
	 * Keeps the RecyclerView for setItemsAndScroll. With a LinearLayoutManager, children are also
	 * recycled when the view is detached from its window.
	 */
	@Override
	public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

		if (layoutManager instanceof LinearLayoutManager) {
			((LinearLayoutManager) recyclerView.getLayoutManager()).setRecycleChildrenOnDetach(true);
		}
	}

	private void bindSectionHeader(final SettingsSectionHeaderViewHolder holder, final int position) {
		// Reads the entry at the holder's adapter position rather than the position argument.
		Questionnaire questionnaire = (Questionnaire) items.get(holder.getAdapterPosition()
);

		holder.setTitle(questionnaire.getTitle());
	}

	private void bindSettingItem(final SettingsItemViewHolder holder, final int position) {
		final Questionnaire.Question question = (Questionnaire.Question) items.get(holder.getAdapterPosition()
);

		holder.setTitle(question.getName());
		// Shows the name of the option whose value equals the question's state. If no option
		// matches, the value is null.
		holder.setValue(getOptionLabel(question.getState(), question));

		holder.setRootClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Intent intent = new Intent(activity, NotificationDetailChange.class);
				intent.putExtra("data", question);
				// The position is read at click time, so it reflects moves since binding. It can
				// be RecyclerView.NO_POSITION (-1) if the row is no longer in the adapter.
				intent.putExtra("index", holder.getAdapterPosition()
);

				activity.startActivityForResult(intent, 2453);
			}
		});
	}

	private void bindClickableItem(final SettingsClickableViewHolder holder, final int position) {
		SettingItem item = (SettingItem) items.get(holder.getAdapterPosition()
);

		holder.setTitle(item.getTitle());
		holder.setValue(item.getValue());
		holder.setTag(item);
		// All clickable rows share this adapter as listener; onClick tells them apart through the
		// tag set just above.
		holder.setRootClickListener(NotificationSettingsAdapter.this);
	}

	/**
	 * A state of 1 with options valued 0 and 1 returns the second option's name. The first match
	 * wins, and null comes back when none matches.
	 */
	private String getOptionLabel(final int value, final Questionnaire.Question question) {
		ArrayList<Questionnaire.Question.Option> options = question.getStates();

		for (int j = 0; j < options.size(); j++) {
			Questionnaire.Question.Option option = options.get(j);

			if (option.getValue() == value) {
				return option.getName();
			}
		}

		return null;
	}

	@Override
	public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
	}

	/**
	 * Row model for clickable settings. onClick maps id 100 to the ringtone picker, 101 to
	 * vibration and 102 to light.
	 */
	private class SettingItem {
		private int id;
		private String title;
		private String value;

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getValue() {
			return value;
		}

		public void setValue(final String value) {
			this.value = value;
		}
	}
}
