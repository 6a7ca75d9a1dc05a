/*
 * Binds the header row of the quiz game profile list by setting its single title text view.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class QaGameHeaderViewHolder extends RecyclerView.ViewHolder {
    private TextView titleView;

    public QaGameHeaderViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.qa_game_profile_header_title);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }
}
