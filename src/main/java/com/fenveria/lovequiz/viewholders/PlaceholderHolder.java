/*
 * Holds an item view with no data to bind; the constructor only passes the view on to
 * RecyclerView.ViewHolder.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlaceholderHolder extends RecyclerView.ViewHolder {

    public PlaceholderHolder(View itemView) {
        super(itemView);
    }
}
