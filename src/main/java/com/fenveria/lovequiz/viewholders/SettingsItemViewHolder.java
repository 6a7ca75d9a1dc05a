/*
 * Wraps a settings entry of title and value; clicks are attached to the view with the section item
 * root id, which findViewById may resolve to itemView itself or to a child of it, so the click
 * area is whatever that layout covers.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class SettingsItemViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout root;
    private TextView title;
    private TextView value;

    public SettingsItemViewHolder(View itemView, Context context) {
        super(itemView);

        this.root = itemView.findViewById(R.id.settings_section_item_root);
        this.title = itemView.findViewById(R.id.settings_item_title);
        this.value = itemView.findViewById(R.id.settings_item_value);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }

    public void setRootClickListener(View.OnClickListener clickListener) {
        this.root.setOnClickListener(clickListener);
    }
}
