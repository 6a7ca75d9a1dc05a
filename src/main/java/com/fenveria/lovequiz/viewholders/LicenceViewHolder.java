/*
 * Displays one licence entry with a name and a developer. The whole row, kept as rootView,
 * receives the click listener, so a tap anywhere on the item triggers it.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class LicenceViewHolder extends RecyclerView.ViewHolder {
    private TextView developerView;
    private TextView nameView;
    /**
     * The item view itself, kept so setClickListener can attach to the full row rather than to a
     * single text view.
     */
    private View rootView;

    public LicenceViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        nameView = itemView.findViewById(R.id.licence_item_name);
        developerView = itemView.findViewById(R.id.licence_item_developer);
    }

    public void setDeveloper(String value) {
        developerView.setText(value);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        rootView.setOnClickListener(clickListener);
    }
}
