/*
 * Drives an autocomplete picker for one profile cell. loadCellFromIntent reads the cell from the
 * launching intent, fetches its suggestions once and keeps those not yet on the profile, and the
 * search field offers them. Picking a suggestion turns it into a ProfileItem in the selected list;
 * multi-select appends it, and single-select replaces the list with it. Save returns the selected
 * items and the cell key as the activity result, and Cancel closes without setting one. Picks are
 * ignored until loadCellFromIntent has stored the cell's settings.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.CustomViews.EnhancedAutoComplete;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.adapter.SearchAdapter;
import com.fenveria.lovequiz.adapter.SimpleItemAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.Question;
import com.fenveria.lovequiz.model.Question.ProfileData;
import com.fenveria.lovequiz.model.Question.ProfileItem;
import com.fenveria.lovequiz.model.Question.QuestionSettings;

import java.util.ArrayList;

public class ProfileSearchController implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private Context context;
    private Activity activity;
    private EnhancedAutoComplete searchField;
    private EnhancedRecyclerView selectedRecycler;
    private SearchAdapter suggestionAdapter;
    private SimpleItemAdapter selectedAdapter;
    private Button saveButton;
    private Button cancelButton;
    private ApiClient api = ApiClient.getInstance();
    /**
     * Settings of the cell being edited. Null until loadCellFromIntent finds them, and while null
     * every pick is ignored.
     */
    private QuestionSettings selection;
    private String cellKey;

    /**
     * Filtered suggestions fetched once. The filter listener hands this list back to the adapter
     * on each text change.
     */
    private ArrayList<ProfileData> suggestions = new ArrayList<>();

    public ProfileSearchController(Context context)
    {
        this.context = context;
        this.activity = (Activity) context;
        searchField = activity.findViewById( R.id.profile_edit_auto_complete_search_field );
        selectedRecycler = activity.findViewById( R.id.profile_edit_auto_complete_recycler );
        saveButton = activity.findViewById( R.id.profile_self_edit_save );
        saveButton.setOnClickListener( this );
        cancelButton = activity.findViewById( R.id.profile_self_edit_cancel );
        cancelButton.setOnClickListener( this );

        LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager( this.context );
        layoutManager.setOrientation( LinearLayoutManager.VERTICAL );
        selectedAdapter = new SimpleItemAdapter( this.context );
        suggestionAdapter = new SearchAdapter( this.context );
        searchField.setAdapter( suggestionAdapter );
        selectedRecycler.setLayoutManager( layoutManager );
        selectedRecycler.setAdapter( selectedAdapter );
        searchField.setOnItemClickListener( this );
        // Filtering starts after three typed characters.
        searchField.setThreshold( 3 );
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();

        if ( viewId == R.id.profile_self_edit_save )
        {
            Intent saved = new Intent();
            // Items and key match the pair that ProfileEditController.saveCellEdits takes. The key
            // extra is left out when no cell was loaded.
            saved.putParcelableArrayListExtra( "items", selectedAdapter.getProfileItems() );

            if ( cellKey != null )
            {
                saved.putExtra( "key", cellKey );
            }

            activity.setResult( Activity.RESULT_OK, saved );
            activity.finish();
        }

        if ( viewId == R.id.profile_self_edit_cancel )
        {
            activity.finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){

        // Only ProfileData rows are handled. A subtype other than multi-select or single-select
        // adds nothing.
        Object selected = adapterView.getItemAtPosition( i );

        if ( selected instanceof ProfileData)
        {
            if ( selection != null )
            {
                if ( selection.getSubtype() == QuestionSettings.SettingsSubtype.MULTI_SELECT ) {
                    ProfileData suggestion = (ProfileData) selected;
                    // The text is cleared so the next search starts empty. The item's own selected
                    // flag is passed on to addItem.
                    searchField.setText( null );
                    ProfileItem item = ProfileItem.fromProfileData( suggestion );
                    selectedAdapter.addItem( item, item.isSelected() );
                }

                if ( selection.getSubtype() == QuestionSettings.SettingsSubtype.SINGLE_SELECT )
                {
                    ProfileData suggestion = (ProfileData) selected;
                    searchField.setText( null );
                    ProfileItem item = ProfileItem.fromProfileData( suggestion );
                    // Single-select goes through replaceItems, so picking the same entry again
                    // does not add it twice.
                    selectedAdapter.replaceItems( item );
                }
            }
        }

    }

    public void loadCellFromIntent()
    {
        Intent intent = activity.getIntent();

        if ( intent != null )
        {
            if ( intent.hasExtra( "cell" ) )
            {
                Question cell = (Question) intent.getParcelableExtra( "cell" );

                if ( cell != null ) {
                    cellKey = cell.getKey();
                    QuestionSettings settings = cell.getSettings();

                    if ( settings != null ) {
                        selection = settings;
                        // The adapter's include-query flag follows the cell's custom setting.
                        suggestionAdapter.setIncludeQuery( settings.isCustom() );
                    }

                    // The key is set on the adapter even when the cell has no settings.
                    suggestionAdapter.setCellKey( cell.getKey() );

                    ApiParams params = new ApiParams();
                    // One request per load. Kept suggestions are appended to the field, so later
                    // text changes reuse them without new requests.
                    params.addParam( "cell-key", cell.getKey() );

                    api.sendAsync(ApiEndpoint.VCARD_AUTOCOMPLETE_SEARCH_SUGGESTIONS, params, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse result)
                        {
                            if ( result.isSuccess() ) {

                                JsonNode collection = result.getBody().get( "suggestions" );
                                ArrayList<ProfileData> data = new ArrayList<>();

                                for ( int i = 0; i < collection.size(); i++ )
                                {
                                    JsonNode node = collection.get( i );
                                    if ( node != null ) {
                                        data.add( new ProfileData( node ) );
                                    }
                                }

                                // Only suggestions that are not yet on the profile are offered
                                for ( int i = 0; i < data.size(); i++ )
                                {
                                    ProfileData suggestion = data.get( i );
                                    if ( suggestion != null ) {
                                        if ( !suggestion.isAdded() ) {
                                            suggestions.add( suggestion );
                                        }
                                    }
                                }

                                suggestionAdapter.setItems( suggestions );
                            }
                        }

                        @Override
                        public void onError(Exception ex) {

                        }

                        @Override
                        public void onTimeout(Exception ex) {

                        }
                    });
                }
            }
        }

        // Both listeners are attached whether or not a cell was found. Any touch opens the
        // dropdown; returning false lets the field still handle the touch, so the cursor and
        // keyboard behave as usual.
        searchField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                searchField.showDropDown();
                return false;
            }
        });

        searchField.setAutoCompleteChangeListener( new EnhancedAutoComplete.AutoCompleteChangeListener() {
            @Override
            public void onFilterChanged(Editable editable, boolean cleared) {
                // On each edit that does not clear the field, the adapter gets the full stored
                // list again and the dropdown reopens. A cleared field or an empty list leaves the
                // dropdown as it is.
                if ( !cleared )
                {
                    if ( suggestions != null )
                    {
                        if ( suggestions.size() > 0 )
                        {
                            suggestionAdapter.setItems( suggestions );
                            searchField.showDropDown();
                        }
                    }
                }
            }
        });
    }
}
