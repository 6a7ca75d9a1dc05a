/*
 * Wraps an item view whose only behaviour is a click on the whole row. The view is stored so that
 * setOnItemClickListener can attach the listener to it directly.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;

import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class ClickableItemHolder extends BaseViewHolder {

    /* Views */
    private View itemView;

    public ClickableItemHolder(View itemView) {
        super(itemView);

        /* Save reference to the item separately */
        this.itemView = itemView;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
}
