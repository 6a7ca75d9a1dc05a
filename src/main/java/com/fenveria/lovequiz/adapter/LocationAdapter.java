/*
 * Holds place suggestions for an autocomplete list and highlights the current query inside each
 * row. New results go in through updateItemsWithDiff, which hands them to the base adapter's
 * setItems, and the adapter registers itself as the item callback supplying the comparison methods
 * below. setQuery stores the query and re-highlights rows already on screen, while rows bound
 * later highlight it during binding. Row taps are reported to the listener by position.
 */
package com.fenveria.lovequiz.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.model.Place;
import com.fenveria.lovequiz.viewholders.PlaceSuggestionHolder;

import java.util.ArrayList;

public class LocationAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemCallback {

    private LocationClickListener listener;
    /**
     * Current search text; null until setQuery is called, and read both at bind time and when
     * visible rows are refreshed.
     */
    private String query;

    public LocationAdapter(Context context) {
        super(context);
        registerItemType(ItemType.create(Place.class));
        setItemCallback(this);
        setScrollToTop(true);
    }

    public Object getItemAtPosition(int i) {
        return getItem(i);
    }

    @Override
    public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Only Place rows get a holder; any other view type yields null.
        if(hasItemOfType(viewType, Place.class)) {
            return new PlaceSuggestionHolder(inflater.inflate(R.layout.autocomplete_location_list_item, parent, false));
        }
        return null;
    }

    @Override
    public void bindItemView(BaseViewHolder viewHolder, int position, ItemType itemType) {
        if(itemType != null) {
            if(itemType.matchesClass(Place.class)) {
                bindLocation(viewHolder, position);
            }
        }
    }

    private void bindLocation(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (viewHolder instanceof PlaceSuggestionHolder) {
            // The item is checked to be a Place before the cast, since the list holds plain
            // Objects.
            Object struct = getItem(position);
            if (struct != null && struct instanceof Place) {
                PlaceSuggestionHolder holder = (PlaceSuggestionHolder) viewHolder;
                holder.bind((Place) struct);
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Reports the position captured when the row was bound.
                            listener.onItemClick(position);
                        }
                    }
                });
                holder.highlightMatch(query);
            }
        }
    }

    private void highlightVisibleRows() {
        // Touches only holders currently on screen, so a query change needs no rebind.
        ArrayList<BaseViewHolder> activeViews = getVisibleHolders();
        if (!activeViews.isEmpty()) {
            for (int i = 0; i < activeViews.size(); i++) {
                RecyclerView.ViewHolder viewHolder = activeViews.get(i);
                if (viewHolder != null && viewHolder instanceof PlaceSuggestionHolder) {
                    ((PlaceSuggestionHolder) viewHolder).highlightMatch(query);
                }
            }
        }
    }

    @Override
    public boolean areItemsTheSame(Object o1, Object o2) {
        // Any two Places count as the same item whatever their fields; whether their content
        // changed is left to areContentsTheSame.
        return o1 instanceof Place && o2 instanceof Place;
    }

    @Override
    public boolean areContentsTheSame(Object o1, Object o2) {
        // Content equality is Place.equals; any pair that is not two Places counts as changed.
        if(o1 instanceof Place && o2 instanceof Place) {
            return ((Place) o1).equals(o2);
        }

        return false;
    }

    @Override
    public void onChangesApplied(boolean b) {

    }

    public void updateItemsWithDiff(ArrayList<Object> items) {
        setItems(items);
    }

    public void clearSuggestions() {
        clearItems();
    }

    public void setListener(LocationClickListener listener) {
        this.listener = listener;
    }

    public void setQuery(String query) {
        this.query = query;
        highlightVisibleRows();
    }

    public interface LocationClickListener {
        void onItemClick(int itemPosition);
    }

}
