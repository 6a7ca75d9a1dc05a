/*
 * Drives the profile edit screen: it loads editable cells from the server, either one cell by key
 * or a whole section, and shows them in a recycler through CellEditAdapter. On Save it posts
 * changed values and removals back in one request. Load results reach the adapter only through
 * showCells, which also clears the busy flag that gates Save. saveCellEdits posts items picked for
 * one cell and then calls loadFromIntent again, so loadFromIntent must be safe to call after the
 * first load. A finished save or an empty change set closes the activity with RESULT_OK and the
 * adapter's cell keys.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.CellEditAdapter;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.Question;
import com.fenveria.lovequiz.model.Question.ProfileItem;
import com.fenveria.lovequiz.util.CustomToast;
import com.fenveria.lovequiz.util.DelayedProgress;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditController implements View.OnClickListener
{
    private Context context;
    private Activity activity;
    private RecyclerView recycler;
    private Button saveButton;
    private Button cancelButton;
    private CellEditAdapter adapter;
    private ApiClient api = ApiClient.getInstance();
    private String cellKey;
    private String sectionName;
    /**
     * Starts true, so Save is ignored until the first load ends. showCells and a load's onTimeout
     * and onError clear it, and saveChanges sets it again while its request is in flight.
     */
    private boolean busy = true;
    private Intent intent;
    private DelayedProgress loader;
    private final String logTag = ProfileEditController.class.getSimpleName();

    /**
     * context must be an Activity whose layout holds the recycler, loader, save overlay and both
     * buttons, since it is cast and searched with findViewById. Nothing is fetched here;
     * loadFromIntent starts the load.
     */
    public ProfileEditController(Context context, Intent intent )
    {
        this.context = context;
        this.activity = (Activity) context;
        adapter = new CellEditAdapter( this.context );
        recycler = activity.findViewById( R.id.profile_self_edit_recycler );
        // Up to ten rows scrolled off screen are kept in the cache without rebinding, so edit rows
        // keep their bound views when scrolled back.
        recycler.setItemViewCacheSize( 10 );
        LinearLayoutManager layoutManager = new EnhancedLinearLayoutManager( this.context );
        recycler.setLayoutManager( layoutManager );
        recycler.setAdapter( adapter );
        loader = new DelayedProgress( context, (ProgressBar) activity.findViewById( R.id.profile_self_edit_view_loader ) );

        this.intent = intent;
        cancelButton = activity.findViewById( R.id.profile_self_edit_cancel );
        saveButton = activity.findViewById( R.id.profile_self_edit_save );
        cancelButton.setOnClickListener( this );
        saveButton.setOnClickListener( this );
    }

    /**
     * The caller reads the adapter's keys under "cells" in the result.
     */
    private Intent buildResultIntent()
    {
        Intent intent = new Intent();
        intent.putStringArrayListExtra( "cells", adapter.getKeys() );
        return intent;
    }

    @Override
    public void onClick(View view)
    {
        int viewId = view.getId();

        // Cancel closes without setting a result, so the caller gets the default RESULT_CANCELED.
        if ( viewId == R.id.profile_self_edit_cancel )
        {
            activity.finish();
        }

        if ( viewId == R.id.profile_self_edit_save )
        {
            // Taps made while a load or a save is still running are dropped.
            if ( !busy )
            {
                saveChanges();
            }
        }
    }

    private void loadCellsByKey()
    {
        loader.show();
        ApiParams params = new ApiParams();
        // The endpoint takes an array of keys, so the single key is wrapped in a one-element
        // array.
        params.addParam( "cells", new String[] { cellKey } );

        api.sendAsync( ApiEndpoint.VCARD_GET_EDIT_CELL_DATA, params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse result)
            {
                try
                {
                    JsonNode collection = result.getBody().get( "cells" );
                    ArrayList<Question> data = new ArrayList<>();

                    for ( int i = 0; i < collection.size(); i++ )
                    {
                        JsonNode node = collection.get( i );
                        // Null nodes are skipped. The list is built apart from the adapter and
                        // handed over whole through showCells.
                        if ( node != null )
                        {
                            data.add( new Question( node ) );
                        }
                    }

                    showCells( data );
                }
                catch ( Exception e )
                {
                    Log.e( logTag, e.getMessage(), e );
                }
            }

            @Override
            public void onTimeout(Exception ex) {
                // Timeout and error also clear busy, so Save works with whatever the adapter
                // already holds.
                loader.hide();
                busy = false;
            }

            @Override
            public void onError(Exception ex) {
                loader.hide();
                busy = false;
            }
        } );
    }

    /**
     * Cells are set before busy is cleared, so Save never works on a half-filled adapter. On the UI
     * thread: from the network thread the adapter drops them while a layout pass runs.
     */
    private void showCells( final ArrayList<Question> data )
    {
        activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                adapter.updateItemsWithDiff( data );
                loader.hide();
                busy = false;
            }
        } );
    }

    private void loadCellsBySection()
    {
        loader.show();
        ApiParams params = new ApiParams();
        // Same flow as loadCellsByKey, but the server picks the cells by section name and a
        // different endpoint answers.
        params.addParam( "section", sectionName );

        api.sendAsync( ApiEndpoint.VCARD_GET_EDIT_SECTION_DATA, params, new ApiClient.ApiCallback()
        {
            @Override
            public void onSuccess(ApiResponse result)
            {
                try
                {
                    JsonNode collection = result.getBody().get( "cells" );
                    ArrayList<Question> data = new ArrayList<>();

                    for ( int i = 0; i < collection.size(); i++ )
                    {
                        JsonNode node = collection.get( i );
                        if ( node != null )
                        {
                            data.add( new Question( node ) );
                        }
                    }

                    showCells( data );
                }
                catch ( Exception e )
                {
                    Log.e( logTag, e.getMessage(), e );
                }
            }

            @Override
            public void onTimeout(Exception ex) {
                loader.hide();
                busy = false;
            }

            @Override
            public void onError(Exception ex) {
                loader.hide();
                busy = false;
            }
        } );
    }

    private void saveChanges() {

        // The loader is prepared for the save request: it gets a delay of 100, and the save
        // overlay is passed to hideOverlay.
        loader.setDelay( 100 );
        loader.hideOverlay( activity.findViewById( R.id.profile_self_edit_save_overlay ) );
        ArrayList<Question> data = adapter.getQuestions();
        JSONArray cells = new JSONArray();

        for ( int i = 0; i < data.size(); i++ )
        {
            Question cell = data.get( i );

            if ( cell != null ) {
                try {
                    // Autocomplete and favorite-media cells send no value from this loop.
                    if ( cell.getType() != Question.QuestionType.AUTOCOMPLETE && cell.getType() != Question.QuestionType.FAVORITE_MEDIA )
                    {
                        // A cell with no value sends its text value, and a cell with an int value
                        // sends its current value. Each becomes a {key, value} object from
                        // buildCellPayload.
                        if ( cell.hasNoValue() )
                        {
                            cells.put( buildCellPayload( cell.getKey(), cell.getTextValue() ) );
                        }

                        if ( cell.hasIntValue() )
                        {
                            cells.put( buildCellPayload( cell.getKey(), cell.getCurrentValue() ) );
                        }
                    }
                } catch ( JSONException ex )
                {
                    Log.e( logTag, ex.getMessage(), ex );
                }
            }
        }

            try
            {
                ArrayList<Object> items = adapter.getRemovedItems();

                if ( items != null && !items.isEmpty() )
                {
                    JSONObject payload = new JSONObject();
                    JSONArray removed = new JSONArray();
                    String key = null;

                    // Items marked for removal are sent under the key of the first item's question
                    for ( int j = 0; j < items.size(); j++ )
                    {
                        Object item = items.get( j );

                        if ( item != null )
                        {
                            if ( item instanceof ProfileItem )
                            {
                                ProfileItem temp = ( ProfileItem ) item;

                                if ( key == null )
                                {
                                    Question question = temp.getQuestion();

                                    if ( question != null )
                                    {
                                        key = question.getKey();
                                    }
                                }

                                // Only REMOVE items add ids. If none qualify, an empty delete
                                // array is still sent under the key.
                                if ( temp.getAction() == ProfileItem.ItemAction.REMOVE )
                                {
                                    removed.put( temp.getId() );
                                }
                            }
                        }
                    }

                    payload.put( "delete", removed );
                    cells.put( buildCellPayload( key, payload ) );
                }
            }
            catch ( JSONException ex )
            {
                Log.e( logTag, ex.getMessage(), ex );
            }

        // An empty cells array closes the screen at once with RESULT_OK, and no request is sent.
        if ( cells.length() > 0 )
        {
            // Set before sending, so onClick ignores a second Save tap while the request runs.
            busy = true;
            ApiParams params = new ApiParams();
            params.addParam( "cells", cells );
            loader.show();
            api.sendAsync(ApiEndpoint.VCARD_SAVE_PROFILE, params, new ApiClient.ApiCallback()
            {
                @Override
                public void onSuccess(ApiResponse result)
                {
                    // Only a response that reports success closes the screen with RESULT_OK and
                    // the adapter's keys.
                    if ( result.isSuccess() )
                    {
                        loader.hide();
                        activity.setResult( Activity.RESULT_OK, buildResultIntent() );
                        activity.finish();
                    }
                }

                @Override
                public void onTimeout(Exception ex) {
                    busy = false;
                    loader.hide();
                }

                @Override
                public void onError(Exception ex) {
                    busy = false;
                    loader.hide();
                    // A value the server rejects is named in its error message.
                    if ( ex instanceof ApiException )
                    {
                        new CustomToast.Builder( context ).setStyle( 3 ).setDuration( 1 ).setMessage( ex.getMessage() ).build().show();
                    }
                }
            });
        }
        else
        {
            activity.setResult( Activity.RESULT_OK, buildResultIntent() );
            activity.finish();
        }
    }

    /**
     * Both branches can run. "key" also needs "position", while "section" is checked on its own,
     * so an intent carrying all three loads both the cell and the section.
     */
    public void loadFromIntent()
    {
        if ( intent.hasExtra( "key" ) && ( intent.hasExtra( "position" ) ) )
        {
            cellKey = intent.getStringExtra( "key" );
            loadCellsByKey();
        }

        if ( intent.hasExtra( "section" ) )
        {
            sectionName = intent.getStringExtra( "section" );
            // The scroll flag is set on the adapter before the section request starts.
            adapter.scrollToPendingPosition( true );
            loadCellsBySection();
        }
    }

    /**
     * Sends items chosen for one cell as add and custom entries, then reloads the screen from its
     * intent on success. Errors and timeouts are ignored, and no loader is shown.
     */
    public void saveCellEdits(ArrayList<ProfileItem> selected, String key)
    {
        try
        {
            // Registered with the adapter first, so this happens even when selected is null or
            // empty and nothing is sent.
            adapter.addExtraKey( key );
            JSONArray cells = new JSONArray();

            if ( selected != null && !selected.isEmpty() )
            {
                JSONObject payload = new JSONObject();
                JSONArray added = new JSONArray();
                JSONArray custom = new JSONArray();

                // Existing entries are sent by id, custom ones by name
                for ( int i = 0; i < selected.size(); i++ )
                {
                    ProfileItem item = selected.get( i );
                    if ( item != null ) {
                        // isSelected decides where an item goes: false sends its id under "add",
                        // and true sends its name under "custom".
                        if ( !item.isSelected() ) {
                            added.put( item.getId() );
                        }

                        if ( item.isSelected() ) {
                            custom.put( item.getName() );
                        }
                    }
                }

                // Empty arrays are left out. When both are empty the payload is an empty object,
                // which buildCellPayload sends as is.
                if ( added.length() > 0 ) payload.put( "add", added );
                if ( custom.length() > 0 ) payload.put( "custom", custom );
                cells.put( buildCellPayload( key, payload ) );

                if ( cells.length() > 0 )
                {
                    ApiParams params = new ApiParams();
                    params.addParam( "cells", cells );

                    api.sendAsync(ApiEndpoint.VCARD_SAVE_PROFILE, params, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse result)
                        {
                            loadFromIntent();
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
        catch ( Exception e )
        {
            Log.e( logTag, e.getMessage(), e );
        }
    }

    /**
     * Null or an empty string becomes JSONObject.NULL, because put with a Java null would drop the
     * "value" key. For example, ("city", "") gives {"key":"city","value":null}, while an int 3
     * gives a value of 3.
     */
    private JSONObject buildCellPayload( String key, Object value ) throws JSONException {
        JSONObject cell = new JSONObject();
        cell.put( "key", key );

        if ( value == null || "".equals( value ) )
        {
            cell.put( "value", JSONObject.NULL );
        } else {
            cell.put( "value", value );
        }

        return cell;
    }
}
