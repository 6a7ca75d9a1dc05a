/*
 * Backs an autocomplete list of ProfileData entries, showing each entry's name in an inflated row.
 * getFilter runs searchRemote for constraints of three or more characters and publishResults swaps
 * the returned list in; shorter constraints return the list already held. searchRemote sends the
 * query with the key set through setCellKey, parses each element of the "results" array and drops
 * entries whose isAdded is true. When setIncludeQuery(true) has been called, the typed text is
 * also offered as the first entry.
 */
package com.fenveria.lovequiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.model.Question.ProfileData;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private ApiClient apiClient = ApiClient.getInstance();
    private List<ProfileData> items = new ArrayList<>();
    /**
     * Sent as the "cell-key" parameter of every search; it stays null until setCellKey is called.
     */
    private String cellKey;
    /**
     * When true, searchRemote puts an entry built from the raw query ahead of the server results.
     */
    private boolean includeQuery = false;

    public SearchAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is; only its text is overwritten below.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.profile_edit_list_item, parent, false);
        }

        Object o = getItem(position);

        if (o != null && o instanceof ProfileData) {
            ProfileData profileData = (ProfileData)o;
            TextView itemTextView = convertView.findViewById(R.id.edit_list_item);
            itemTextView.setText(profileData.getName());
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {

        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // Only constraints of three or more characters reach the server: "ab" keeps the
                // current list, while "abc" runs a search.
                if (constraint != null && constraint.length() > 2) {

                    // Android runs performFiltering on a worker thread, so the blocking network
                    // call in searchRemote does not hold up the UI thread.
                    final List<ProfileData> items = searchRemote(context, constraint.toString());

                    // A null list means the request failed or had no "results" array; the count
                    // then stays 0 and publishResults invalidates the list.
                    if (items != null) {
                        results.values = items;
                        results.count = items.size();
                    }
                } else {

                    results.values = SearchAdapter.this.items;
                    results.count = SearchAdapter.this.items.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // A result with count 0 keeps the previous list and only sends
                // notifyDataSetInvalidated; any non-empty result replaces the list.
                if (results != null && results.count > 0) {
                    items = (List<ProfileData>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return filter;
    }

    /**
     * Stores the caller's list itself, and short constraints hand this same list back as their
     * filter result.
     */
    public void setItems(ArrayList<ProfileData> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setCellKey(String key) {
        this.cellKey = key;
    }

    public void setIncludeQuery(boolean includeQuery) {
        this.includeQuery = includeQuery;
    }

    private List<ProfileData> searchRemote(Context context, String query) {

        ApiParams params = new ApiParams();
        params.addParam("query", query);
        params.addParam("cell-key", cellKey);

        // Blocks until the server answers, which is why this must run on the filter thread.
        ApiResponse response = apiClient.sendSync(ApiEndpoint.VCARD_AUTOCOMPLETE_SEARCH, params);

        try {
            ArrayList<ProfileData> items = new ArrayList<>();
            JsonNode tree = response.getBody();

            // Put first so the typed text stays selectable even when the server has no match.
            if (includeQuery) {
                items.add(ProfileData.fromName(query));
            }

            // If the body is null, the exception is caught below and the method returns null.
            JsonNode results = tree.get("results");

            if (results != null && results.isArray()) {

                ArrayList<ProfileData> profileDatas = new ArrayList<>();

                // First pass turns every non-null array element into a ProfileData; the second
                // pass keeps only those whose isAdded is false.
                for (int i = 0; i < results.size(); i++) {
                    JsonNode item = results.get(i);

                    if (item != null) {
                        ProfileData profileData = new ProfileData(item);
                        profileDatas.add(profileData);
                    }
                }

                for (int i = 0; i < profileDatas.size(); i++) {
                    ProfileData profileData = profileDatas.get(i);
                    if (profileData != null) {
                        if (profileData.isAdded() == false) {
                            items.add(profileData);
                        }
                    }
                }

                // This can hold only the query entry when every server result is already added.
                return items;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when "results" is missing or not an array, or when any step above throws.
        return null;
    }
}
