/*
 * Hosts a nested, horizontal RecyclerView of top matches inside one row of an outer list. The
 * constructor sets up the layout manager and the item view cache once. setMatchesAdapter attaches
 * an adapter only on the first call, so later binds of a recycled row keep that first adapter, and
 * new data has to go through it.
 */
package com.fenveria.lovequiz.viewholders;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.TopMatchesAdapter;

public class TopMatchesHolder extends RecyclerView.ViewHolder {

    /* View */
    private RecyclerView matchesRecycler;

    /* Objects */
    private LinearLayoutManager layoutManager;
    private Context context;

    /**
     * The context must be an Activity, since the constructor casts it to one.
     */
    public TopMatchesHolder(View itemView, Context context) {
        super(itemView);

        /* Load Layout resources */
        matchesRecycler = (RecyclerView)itemView.findViewById(R.id.qagame_row_top_matches_recycler);

        this.context = context;
        Activity activity = (Activity)this.context;

        this.layoutManager =
                new EnhancedLinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false);

        matchesRecycler.setLayoutManager(this.layoutManager);

        /* Set number of cached item views */
        matchesRecycler.setItemViewCacheSize(10);
    }

    public void setMatchesAdapter(TopMatchesAdapter matchesAdapter) {
        /* Assign Adapter only if it was not assigned yet */
        if (matchesRecycler.getAdapter() == null) {
            matchesRecycler.setAdapter(matchesAdapter);
        }
    }
}
