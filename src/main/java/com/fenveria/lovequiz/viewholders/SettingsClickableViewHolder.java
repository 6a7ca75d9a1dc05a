/*
 * Wraps a clickable settings entry of title and value where the whole row is the click target;
 * setTag stores an object on the root view, and a listener set with setRootClickListener receives
 * that same root view, so it can read the tag back with getTag.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class SettingsClickableViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private TextView title;
    private TextView value;

    public SettingsClickableViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        this.title = itemView.findViewById(R.id.settings_list_item_clickable_title);
        this.value = itemView.findViewById(R.id.settings_list_item_clickable_value);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }

    public void setRootClickListener(View.OnClickListener onClickListener) {
        this.rootView.setOnClickListener(onClickListener);
    }
    public void setTag(Object tag) {
        this.rootView.setTag(tag);
    }
}
