/*
 * Binds one chat message row. Its content and date text views are looked up once in the
 * constructor, and setContent and setDate write the strings into them directly.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class MessageViewHolder extends RecyclerView.ViewHolder {

    private TextView contentView;
    private TextView dateView;

    public MessageViewHolder(View itemView) {
        super(itemView);
        contentView = itemView.findViewById(R.id.message_item_content);
        dateView = itemView.findViewById(R.id.message_item_date);
        ImageView imageView = itemView.findViewById(R.id.message_item_image);

    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
