/*
 * Binds one message item that shows only a round avatar. The avatar view is looked up once in the
 * constructor, and either setter replaces its image, from a Bitmap or from a Drawable.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;

public class MessageItemHolder extends RecyclerView.ViewHolder {

    /* Views */
    private CircularImageView avatarView;

    public MessageItemHolder(View itemView) {
        super(itemView);

        avatarView = (CircularImageView)itemView.findViewById(R.id.message_item_image);
    }

    public void setAvatarBitmap(Bitmap bitmap) {
        /* Set Avatar to the ImageView */
        avatarView.setImageBitmap(bitmap);
    }

    public void setAvatarDrawable(Drawable drawable) {
        avatarView.setImageDrawable(drawable);
    }
}
