/*
 * Wraps a profile row showing one text view; the binder sets the text and, through setSelectable,
 * turns click and focus handling of the whole row on or off together.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ProfileTextOnlyViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private TextView textView;

    public ProfileTextOnlyViewHolder(View itemView) {
        super(itemView);

        this.rootView = itemView;
        this.textView = itemView.findViewById(R.id.profile_view_text_only_text);
    }

    public View getRoot() {
        return this.rootView;
    }

    public void setText(String text) {
        this.textView.setText(text);
    }

    public void setSelectable(boolean selectable) {
        this.rootView.setClickable(selectable);
        this.rootView.setFocusable(selectable);
    }
}
