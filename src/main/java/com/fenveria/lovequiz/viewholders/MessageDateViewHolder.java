/*
 * Binds a single date label in a message list, found once by id and set through setDate.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class MessageDateViewHolder extends RecyclerView.ViewHolder {
    private TextView dateView;

    public MessageDateViewHolder(View itemView) {
        super(itemView);
        dateView = itemView.findViewById(R.id.message_item_date);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }
}
