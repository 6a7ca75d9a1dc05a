/*
 * Shows one option label text, looked up by the same view id as the question label row, so both
 * layouts must provide that id.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class QaGameOptionLabelViewHolder extends RecyclerView.ViewHolder {
    TextView label;

    public QaGameOptionLabelViewHolder(View itemView) {
        super(itemView);
        label = itemView.findViewById(R.id.qagame_row_label_text);
    }

    public void setLabel(String label) {
        this.label.setText(label);
    }
}
