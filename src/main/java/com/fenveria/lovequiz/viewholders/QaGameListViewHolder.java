/*
 * Binds one quiz game list row with an image and a title. Views are looked up once in the
 * constructor and written to directly, and the whole item view takes the click listener.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

import java.lang.ref.SoftReference;

public class QaGameListViewHolder extends RecyclerView.ViewHolder {
    private ImageView image;
    private TextView title;

    public QaGameListViewHolder(View itemView, Context context) {
        super(itemView);
        new SoftReference<>(context);
        image = itemView.findViewById(R.id.qa_game_list_item_image);
        title = itemView.findViewById(R.id.qagame_list_item_title);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setImageDrawable(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
    }
}
