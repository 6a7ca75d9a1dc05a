/*
 * Searches places as the user types. Each edit cancels the pending search and schedules a new one
 * for the trimmed text after 250 ms, so only the last pause starts a request. The response is
 * turned into Place items, and on the UI thread it replaces the suggestions only if its query
 * still equals pendingQuery. Tapping a Place returns its fields and closes the screen.
 */
package com.fenveria.lovequiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.LocationAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.Place;

import java.util.ArrayList;

/**
 * Place search. The typed postal code or city is sent to geodata.query; tapping a suggestion
 * returns it as "display" (its name), "value" (its place id) and "display_city" (its city).
 */
public class LocationPicker extends BaseActivity implements TextWatcher, LocationAdapter.LocationClickListener {
    /**
     * Typing pauses shorter than this do not start a search.
     */
    private static final int SEARCH_DELAY = 250;

    private EditText searchField;
    private ProgressBar loader;
    private LocationAdapter locationAdapter;
    private ApiClient api = ApiClient.getInstance();
    /**
     * Created while the activity is constructed on the main thread, so posted searches run there.
     */
    private Handler handler = new Handler();
    /**
     * The latest trimmed input. searchRunnable reads it, and a response whose query differs from
     * it is stale.
     */
    private String pendingQuery = "";

    /**
     * One shared instance so that removeCallbacks can cancel the search still pending.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            searchPlaces(pendingQuery);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

        Toolbar toolbar = findViewById(R.id.location_picker_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loader = findViewById(R.id.location_picker_loader);
        searchField = findViewById(R.id.location_picker_search);
        searchField.addTextChangedListener(this);

        locationAdapter = new LocationAdapter(this);
        locationAdapter.setListener(this);

        RecyclerView recycler = findViewById(R.id.location_picker_recycler);
        recycler.setLayoutManager(new EnhancedLinearLayoutManager(this));
        recycler.setAdapter(locationAdapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Typing "Ber" and then "Berl" within 250 ms cancels the first post, so only "Berl" is
        // searched.
        handler.removeCallbacks(searchRunnable);
        pendingQuery = s.toString().trim();
        handler.postDelayed(searchRunnable, SEARCH_DELAY);
    }

    /**
     * Fewer than two characters clear the suggestions instead of searching.
     */
    private void searchPlaces(final String query) {
        // The count uses the trimmed text, so " B " or an empty field clears the list without
        // sending a request.
        if (query.length() < 2) {
            locationAdapter.clearSuggestions();
            return;
        }

        loader.setVisibility(View.VISIBLE);

        ApiParams params = new ApiParams();
        params.addParam("query", query);

        api.sendAsync(ApiEndpoint.GEO_DATA_QUERY, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // A response without "suggestions" leaves places empty, and the shown suggestions
                // are replaced by nothing.
                JsonNode suggestions = response.getBody().get("suggestions");
                // Typed as Object because onItemClick checks each item's type before using it.
                final ArrayList<Object> places = new ArrayList<>();

                if (suggestions != null) {
                    for (int i = 0; i < suggestions.size(); i++) {
                        places.add(new Place(suggestions.get(i)));
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The loader is hidden for stale answers too, though their places are not
                        // shown.
                        loader.setVisibility(View.GONE);

                        // An answer to an older query is dropped.
                        if (query.equals(pendingQuery)) {
                            locationAdapter.updateItemsWithDiff(places);
                            locationAdapter.setQuery(query);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On a failure or timeout the suggestions already shown stay.
                hideLoader();
            }

            @Override
            public void onTimeout(Exception e) {
                hideLoader();
            }
        });
    }

    private void hideLoader() {
        // The views are only touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loader.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(int itemPosition) {
        Object item = locationAdapter.getItemAtPosition(itemPosition);

        // Tapping an item that is not a Place does nothing, and the screen stays open.
        if (item instanceof Place) {
            Place place = (Place) item;

            Intent result = new Intent();
            result.putExtra("display", place.getName());
            result.putExtra("value", place.getPlaceId());
            result.putExtra("display_city", place.getCity());
            // The caller reads the three extras. Leaving with Back or Up gives no data and the
            // default RESULT_CANCELED.
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a search still waiting for its delay, so it does not start after the screen is
        // gone.
        handler.removeCallbacks(searchRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leaves like Back, without setting a result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
