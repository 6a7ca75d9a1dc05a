/*
 * Wraps a text message row that shows a circular image next to the message content and its date;
 * the three views are looked up once in the constructor, each setter writes straight into one of
 * them, and getImage lets the binder reach the circular view directly.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;

public class OtherImageMessageViewHolder extends RecyclerView.ViewHolder {
    private TextView contentText;
    private CircularImageView image;
    private TextView dateText;

    public OtherImageMessageViewHolder(View itemView) {
        super(itemView);
        contentText = itemView.findViewById(R.id.message_item_content);
        image = itemView.findViewById(R.id.message_item_image);
        dateText = itemView.findViewById(R.id.message_item_date);
    }

    public CircularImageView getImage() {
        return image;
    }

    public void setImageBitmap(Bitmap newImage) {
        this.image.setImageBitmap(newImage);
    }

    public void setContent(String text) {
        this.contentText.setText(text);
    }

    public void setImageDrawable(Drawable drawable) {
        this.image.setImageDrawable(drawable);
    }

    public void setDate(String formattedDate) {
        // The date arrives already formatted as a string; no date handling happens here.
        this.dateText.setText(formattedDate);
    }
}
