/*
 * Wraps a profile row of title, value and optional icon; the binder fills the texts, sets or
 * clears the icon, and marks whether the row is selectable, which both records a flag read back by
 * isSelectable and toggles the root view's click and focus state.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ProfileRowViewHolder extends RecyclerView.ViewHolder {
    private boolean selectable;
    private View rootView;
    private TextView titleText;
    private TextView valueText;
    private ImageView icon;

    public ProfileRowViewHolder(View itemView) {
        super(itemView);

        this.rootView = itemView;
        this.titleText = itemView.findViewById(R.id.profile_view_row_text_value_title);
        this.valueText = itemView.findViewById(R.id.profile_view_row_text_value_value);
        this.icon = itemView.findViewById(R.id.profile_view_row_image);
    }

    public View getRoot() {
        return this.rootView;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public void setTitle(String title) {
        this.titleText.setText(title);
    }

    public void setValue(String value) {
        this.valueText.setText(value);
    }

    public void setIcon(Drawable drawable) {
        // A null drawable hides the icon with GONE so the texts take its room, and clears the
        // image so a recycled row stops showing the icon it had before.
        if (drawable != null) {
            this.icon.setVisibility(View.VISIBLE);
            this.icon.setImageDrawable(drawable);
        } else {
            this.icon.setVisibility(View.GONE);
            this.icon.setImageDrawable(null);
        }
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        this.rootView.setClickable(selectable);
        this.rootView.setFocusable(selectable);
    }
}
