/*
 * Wraps a plain text message row of content and date; the two views are found once in the
 * constructor and each setter writes its already formatted string into one of them.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class TextMessageViewHolder extends RecyclerView.ViewHolder {
    private TextView contentText;
    private TextView dateText;

    public TextMessageViewHolder(View itemView) {
        super(itemView);

        this.contentText = itemView.findViewById(R.id.message_item_content);
        this.dateText = itemView.findViewById(R.id.message_item_date);
    }

    public void setDate(String formattedDate) {
        this.dateText.setText(formattedDate);
    }

    public void setContent(String text) {
        this.contentText.setText(text);
    }
}
