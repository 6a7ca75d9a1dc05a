/*
 * A ListView that, while expanded (the default), measures itself to the full height of all its
 * rows and writes that height into its layout params, so it does not scroll on its own.
 */
package com.fenveria.lovequiz.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class ExpandedListView extends ListView {
    private boolean expanded = true;

    public ExpandedListView(Context context) {
        super(context);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isExpanded()) {
            // A large AT_MOST bound lets the list size itself to its content rather than to the
            // parent's limit.
            int expandedHeightSpec = MeasureSpec.makeMeasureSpec(0xFFFFFF, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandedHeightSpec);
            ViewGroup.LayoutParams params = getLayoutParams();
            // Fixing the params height makes the parent lay the list out at its measured height.
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        // Takes effect at the next measure pass; no layout is requested here.
        this.expanded = expanded;
    }

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
