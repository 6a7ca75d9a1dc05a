/*
 * A LinearLayoutManager that logs, rather than rethrows, exceptions from a layout pass and keeps
 * auto-measure on. Its setItemCountSource takes the same argument as the grid variant but ignores
 * it, so both managers accept the same setup call while this one lays out regardless of adapter
 * counts.
 */
package com.fenveria.lovequiz.Recycler;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class EnhancedLinearLayoutManager extends LinearLayoutManager implements ItemMarker {

    public EnhancedLinearLayoutManager(Context context) {
        super(context);
    }

    public EnhancedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public EnhancedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Ignores the source, so layout here never waits for adapter and state counts to agree.
     */
    public void setItemCountSource(BaseRecyclerAdapter itemCountSource) {}

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        }catch(Exception e){
            Log.e("LinearLayoutManager",e.getMessage(),e);
        }
    }

    /**
     * Nothing in this class changes scrollEnabled, so isAutoMeasureEnabled() always returns true.
     */
    private boolean scrollEnabled = true;

    /**
     * Auto-measure lets RecyclerView size itself from its children when its own dimensions are
     * wrap_content.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return scrollEnabled;
    }
}
