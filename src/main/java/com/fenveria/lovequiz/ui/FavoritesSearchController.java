/*
 * Drives a screen for editing one profile list of favourites: a three-column grid shows the saved
 * entries loaded from the server, and a search field with a results list adds new ones. The intent
 * extra "type" names the profile cell and picks the media search type, and "title" fills the hint
 * and empty-state texts. Typing is debounced through a handler, so only the last query after a
 * pause reaches searchMedia, and late replies are dropped unless they still match pendingQuery.
 * Grid selection is copied into selectedItems, which saveChanges sends as deletions, and
 * savedCount, taken on the first load, lets hasUnsavedChanges compare against the current count.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Helper.EmptyView;
import com.fenveria.lovequiz.adapter.InterestAdapter;
import com.fenveria.lovequiz.adapter.MediaAdapter;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.InterestsItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesSearchController implements View.OnFocusChangeListener, TextWatcher, InterestAdapter.OnSelectionChangedListener
{
	/**
	 * Shown after a grid load that leaves no items, hidden after one that leaves some.
	 */
	private EmptyView emptyView;
	/**
	 * Copy of the grid adapter's latest selection, replaced wholesale on each selection change and
	 * read by saveChanges and hasSelection.
	 */
	private ArrayList<InterestsItem> selectedItems;
	private InterestAdapter interestsAdapter;
	private MediaAdapter mediaAdapter;
	private RecyclerView dataRecycler;
	private RecyclerView searchRecycler;
	private TextView searchField;
	private Context context;
	private Activity activity;
	private ActionBar actionBar;
	private Intent intent;
	private ApiClient api;
	private Handler handler;
	/**
	 * One instance is reused for every post, so removeCallbacks can cancel the earlier post.
	 */
	private Runnable searchRunnable;
	/**
	 * Latest search text. The runnable reads it when it runs, and search replies compare against
	 * it to detect newer typing.
	 */
	private String pendingQuery;
	/**
	 * Grid item count after the initial load. It stays 0 until the load started by showSearchHint
	 * succeeds.
	 */
	private int savedCount;

	/**
	 * The context must be an Activity whose layout holds the two recyclers and the search field,
	 * because the cast and the findViewById results are used without checks.
	 */
	public FavoritesSearchController(Context context, ActionBar actionBar)
	{
		api = ApiClient.getInstance();
		selectedItems = new ArrayList<>();
		handler = new Handler();
		this.context = context;
		activity = (Activity) this.context;
		intent = activity.getIntent();
		this.actionBar = actionBar;

		searchRecycler = (RecyclerView) activity.findViewById(R.id.profile_edit_interests_search_recycler);
		dataRecycler = (RecyclerView) activity.findViewById(R.id.profile_edit_interests_data_recycler);
		searchField = (TextView) activity.findViewById(R.id.profile_edit_interests_search_field);
		searchField.setOnFocusChangeListener(this);
		searchField.addTextChangedListener(this);

		interestsAdapter = new InterestAdapter(this.context);
		interestsAdapter.setListener(this);
		dataRecycler.setLayoutManager(new GridLayoutManager(this.context, 3));
		dataRecycler.setAdapter(interestsAdapter);

		searchRunnable = new SearchRunnable();
		mediaAdapter = new MediaAdapter(this.context);
		mediaAdapter.setCellKey(intent.getStringExtra("type"));
		LinearLayoutManager manager = new EnhancedLinearLayoutManager(this.context);
		manager.setOrientation(LinearLayoutManager.VERTICAL);
		searchRecycler.setLayoutManager(manager);
		searchRecycler.setAdapter(mediaAdapter);

		emptyView = new EmptyView(this.context);
		emptyView.setImageResource(R.drawable.ic_add_white);
		emptyView.setBackgroundResource(R.drawable.add_icon_round_background);
		// A missing "title" extra is formatted by String.format as the text "null".
		emptyView.setTitle(String.format(Locale.getDefault(), "Noch keine %s", intent.getStringExtra("title")));
		emptyView.setDescription(String.format(Locale.getDefault(), "Du hast noch keine %s ausgesucht. Nutze das Suchfeld und ergänze dein Profil.", intent.getStringExtra("title")));
		emptyView.setButtonText(null);
	}

	/**
	 * The other two watcher callbacks have already cancelled any earlier post, so each keystroke
	 * pushes the search back. For example, typing "abc" quickly leaves one post, which runs 250 ms
	 * after the last key with "abc".
	 */
	@Override
	public void afterTextChanged(Editable s)
	{
		// debounce: search starts once typing pauses
		pendingQuery = s.toString();
		handler.postDelayed(searchRunnable, 250);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		// Cancels before the edit lands, so a search scheduled for the old text cannot run in the
		// middle of the change.
		handler.removeCallbacks(searchRunnable);
	}

	/**
	 * Compares counts only. For example, 5 entries saved and one deleted gives 4 against 5, so the
	 * result is true.
	 */
	public boolean hasUnsavedChanges()
	{
		return savedCount != interestsAdapter.getItemCount();
	}

	public boolean hasSearchFocus()
	{
		return searchField.hasFocus();
	}

	/**
	 * Clearing focus fires onFocusChange(false). The explicit hide below also covers a field that
	 * had no focus. setText(null) fires the watcher with an empty string, which the runnable's
	 * length check ignores. The reload passes false, so savedCount is kept, and any failure while
	 * hiding the keyboard is swallowed.
	 */
	public void resetSearch()
	{
		searchField.clearFocus();
		searchField.setText(null);
		setSearchVisible(false);
		loadCells(false);

		try
		{
			View currentFocus = activity.getCurrentFocus();

			if (currentFocus != null)
			{
				InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
			}
		}
		catch (Exception ignored) {}
	}

	/**
	 * This is the load that passes true, so the baseline for hasUnsavedChanges comes from here.
	 */
	public void showSearchHint()
	{
		searchField.setHint(String.format(Locale.getDefault(), "%s hinzufügen", intent.getStringExtra("title")));
		loadCells(true);
	}

	/**
	 * Search replies use this to discard results that arrive after the list was hidden.
	 */
	public boolean isSearchVisible()
	{
		return searchRecycler.getVisibility() == View.VISIBLE;
	}

	/**
	 * Gaining focus shows the results list. Losing focus hides it and empties it.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		switch (v.getId())
		{
			case R.id.profile_edit_interests_search_field:
			{
				setSearchVisible(hasFocus);
			}
			break;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		handler.removeCallbacks(searchRunnable);
	}

	public void clearSearchText()
	{
		searchField.setText(null);
		interestsAdapter.clearSelection();
	}

	/**
	 * Sends {"cells":[{"key":type,"value":{"delete":[mediaIds]}}]} without waiting for a reply.
	 * The selected items are removed from the grid before the request is built, so the grid shows
	 * the deletion at once. An empty selection still sends an empty delete array, and
	 * selectedItems is not cleared here.
	 */
	public void saveChanges()
	{
		try
		{
			JSONArray cells = new JSONArray();
			JSONArray deleteArray = new JSONArray();
			JSONObject delete = new JSONObject();

			for (int i = 0; i < selectedItems.size(); i++)
			{
				deleteArray.put(selectedItems.get(i).getMediaId());
			}

			interestsAdapter.removeItems(selectedItems);

			delete.put("delete", deleteArray);
			cells.put(buildCellEntry(intent.getStringExtra("type"), delete));

			ApiParams params = new ApiParams();
			params.addParam("cells", cells);
			api.sendFireAndForget(ApiEndpoint.VCARD_SAVE_PROFILE, params);
		}
		catch (JSONException e)
		{
			Log.e("SearchFavorites", e.getMessage(), e);
		}
	}

	public String getType()
	{
		return intent.getStringExtra("type");
	}

	/**
	 * Invalidating the menu makes the activity rebuild its options menu for the new search state.
	 * Hiding resets both alphas immediately, so the next show fades in from 0 over 350 ms.
	 */
	private void setSearchVisible(boolean visible)
	{
		activity.invalidateOptionsMenu();

		if (visible)
		{
			searchRecycler.setVisibility(View.VISIBLE);
			searchRecycler.animate().alpha(1.0f).setDuration(350).setInterpolator(Interpolators.getInterpolator()).start();
		}
		else
		{
			dataRecycler.setAlpha(1.0f);
			searchRecycler.setAlpha(0.0f);
			searchRecycler.setVisibility(View.GONE);
			mediaAdapter.clear();
		}
	}

	/**
	 * The title shows the count. For example, 1 gives "1 Element", 3 gives "3 Elemente", and 0
	 * restores the edit title. The items are copied into selectedItems rather than kept by
	 * reference, and the menu is refreshed to match.
	 */
	@Override
	public void onSelectionChanged(int count, ArrayList<InterestsItem> items)
	{
		if (count > 0)
		{
			actionBar.setTitle(String.format(count > 1 ? "%d Elemente" : "%d Element", count));
		}
		else
		{
			actionBar.setTitle("Bearbeiten");
		}

		selectedItems.clear();
		selectedItems.addAll(items);
		activity.invalidateOptionsMenu();
	}

	public boolean hasSelection()
	{
		return selectedItems.size() > 0;
	}

	/**
	 * Does nothing without a "type" extra. Otherwise it requests that single cell and expects
	 * body.cells[0].value to be an array. A reply without "value" leaves both the grid and the
	 * empty view as they were.
	 */
	private void loadCells(final boolean initialLoad)
	{
		if (intent == null || !intent.hasExtra("type"))
		{
			return;
		}

		ApiParams params = new ApiParams();
		params.addParam("cells", new String[]{intent.getStringExtra("type")});

		api.sendAsync(ApiEndpoint.VCARD_GET_EDIT_CELL_DATA, params, new ApiClient.ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				if (!response.isSuccess()) return;

				JsonNode cells = response.getBody().get("cells");
				JsonNode array = cells.get(0);

				if (!array.has("value")) return;

				JsonNode items = array.get("value");
				ArrayList<InterestsItem> list = new ArrayList<>();

				for (int i = 0; i < items.size(); i++)
				{
					list.add(new InterestsItem(items.get(i)));
				}

				interestsAdapter.setItems(list);

				// Only the first load sets the baseline. Later reloads, such as the one from
				// resetSearch, keep it.
				if (initialLoad)
				{
					savedCount = interestsAdapter.getItemCount();
				}

				if (interestsAdapter.getItemCount() == 0)
				{
					emptyView.show();
				}
				else
				{
					emptyView.hide();
				}
			}

			@Override
			public void onError(Exception e)
			{
				e.printStackTrace();
			}

			@Override
			public void onTimeout(Exception e) { }
		});
	}

	/**
	 * Maps cell keys to search types. A null or unknown key gives null, which searchMedia passes
	 * on as the "type" parameter.
	 */
	private String toMediaType(String type)
	{
		switch (type == null ? "" : type)
		{
			case "favorite_media_music":
			{
				return "music";
			}

			case "favorite_media_movie":
			{
				return "movie";
			}

			case "favorite_media_book":
			{
				return "book";
			}
		}

		return null;
	}

	/**
	 * Always asks for the first page of results.
	 */
	private void searchMedia(final String inputText)
	{
		ApiParams params = new ApiParams();
		params.addParam("type", toMediaType(intent.getStringExtra("type")));
		params.addParam("page", 1);
		params.addParam("keywords", inputText);

		api.sendAsync(ApiEndpoint.FAVORITE_MEDIA_SEARCH, params, new ApiClient.ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				// Drops the reply if the list was hidden or the text changed meanwhile. For
				// example, a reply for "abc" that arrives once the field holds "abcd" is ignored.
				if (!isSearchVisible() || !inputText.equals(pendingQuery)) return;

				if (response.isSuccess())
				{
					JsonNode items = response.getBody().get("items");
					ArrayList<InterestsItem> elements = new ArrayList<>();

					for (int i = 0; i < items.size(); i++)
					{
						elements.add(new InterestsItem(items.get(i)));
					}

					// Updates the results list by diffing against its current items rather than
					// replacing them all.
					mediaAdapter.updateItemsWithDiff(elements);
				}
			}

			@Override
			public void onError(Exception exception) { }

			@Override
			public void onTimeout(Exception exception) { }
		});
	}

	/**
	 * A null or empty-string value becomes JSON null. For example, ("x", "") gives
	 * {"key":"x","value":null}.
	 */
	private JSONObject buildCellEntry(String cellName, Object object) throws JSONException
	{
		JSONObject entry = new JSONObject();
		entry.put("key", cellName);

		if (object == null || "".equals(object))
		{
			entry.put("value", JSONObject.NULL);
		}
		else
		{
			entry.put("value", object);
		}

		return entry;
	}

	private class SearchRunnable implements Runnable
	{
		@Override
		public void run()
		{
			// only search for queries longer than two characters
			if (pendingQuery.length() > 2)
			{
				searchMedia(pendingQuery);
			}
		}
	}
}
