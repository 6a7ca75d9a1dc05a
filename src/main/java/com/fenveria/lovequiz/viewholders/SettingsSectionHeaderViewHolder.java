/*
 * Shows the title of a settings section; the text view is looked up once in the constructor and
 * setTitle rewrites it whenever the row is rebound.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class SettingsSectionHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView title;

    public SettingsSectionHeaderViewHolder(View itemView) {
        super(itemView);
        this.title = itemView.findViewById(R.id.settings_section_header_title);
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }
}
