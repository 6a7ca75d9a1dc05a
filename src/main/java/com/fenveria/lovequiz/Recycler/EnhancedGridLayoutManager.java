/*
 * A GridLayoutManager that lays out children only when the adapter registered through
 * setItemCountSource reports the same item count as the RecyclerView's layout state. Any exception
 * raised during layout is logged instead of rethrown. Until setItemCountSource is called,
 * onLayoutChildren does nothing and no children are placed.
 */
package com.fenveria.lovequiz.Recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EnhancedGridLayoutManager extends GridLayoutManager implements ItemMarker {


    private BaseRecyclerAdapter itemCountSource;

    public void setItemCountSource(BaseRecyclerAdapter itemCountSource) {
        this.itemCountSource = itemCountSource;
    }

    public EnhancedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public EnhancedGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            // only lay out once the adapter's item count matches the layout state
            if(itemCountSource != null) {
                // A mismatch skips the whole layout pass, for example an adapter with 12 items
                // while the state still holds 10.
                if(itemCountSource.getItemCount() == state.getItemCount()) {
                    super.onLayoutChildren(recycler, state);
                }
            }
        }catch(Exception e){
            Log.e("GridLayoutManager",e.getMessage(),e);
        }
    }
}
