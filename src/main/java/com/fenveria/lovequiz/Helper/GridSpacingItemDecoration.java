package com.fenveria.lovequiz.Helper;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the items of a list or grid the given number of dp apart: each item gets half the spacing
 * on every side.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpacing;

    public GridSpacingItemDecoration(Context context, int spacingDp) {
        float density = context.getResources().getDisplayMetrics().density;
        this.halfSpacing = Math.round(spacingDp * density / 2f);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
