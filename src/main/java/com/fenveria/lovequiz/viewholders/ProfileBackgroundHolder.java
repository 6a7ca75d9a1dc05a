/*
 * Binds a row that shows a profile background image. The item view is stored so getItemView can
 * hand it out, and setBackgroundBitmap writes into the image view that the constructor looked up
 * once.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ProfileBackgroundHolder extends RecyclerView.ViewHolder {

    /* Views */
    private View itemView;
    private ImageView backgroundImage;

    public ProfileBackgroundHolder(View itemView) {
        super(itemView);

        /* Save itemView */
        this.itemView = itemView;

        /* Load view */
        backgroundImage = (ImageView)this.itemView.findViewById(R.id.profile_background_image);
    }

    public View getItemView() {
        return this.itemView;
    }

    public void setBackgroundBitmap(Bitmap bitmap) {
        backgroundImage.setImageBitmap(bitmap);
    }
}
