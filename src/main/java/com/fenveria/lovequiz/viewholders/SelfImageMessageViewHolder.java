/*
 * Wraps a message row of content text, date and a self image view; each setter writes directly
 * into one of the three views found in the constructor, and the image accepts either a bitmap or a
 * drawable so the binder can pass whichever form it has.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class SelfImageMessageViewHolder extends RecyclerView.ViewHolder {
    private TextView contentText;
    private ImageView selfImage;
    private TextView dateText;

    public SelfImageMessageViewHolder(View itemView) {
        super(itemView);
        contentText = itemView.findViewById(R.id.message_item_content);
        selfImage = itemView.findViewById(R.id.message_item_self_image);
        dateText = itemView.findViewById(R.id.message_item_date);
    }

    public void setSelfImageBitmap(Bitmap bitmap){
        selfImage.setImageBitmap(bitmap);
    }

    public void setContent(String text) {
        this.contentText.setText(text);
    }

    public void setSelfImageDrawable(Drawable drawable) {
        this.selfImage.setImageDrawable(drawable);
    }

    public void setDate(String formattedDate) {
        this.dateText.setText(formattedDate);
    }
}
