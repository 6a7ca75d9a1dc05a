/*
 * Keeps the inflated row view as it is, for rows that need no child lookups; getRoot hands it back
 * so the binder can change it directly.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;

import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class PlainViewHolder extends BaseViewHolder {
    private View rootView;

    public PlainViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
    }

    public View getRoot() {
        return rootView;
    }
}
