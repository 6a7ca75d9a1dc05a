/*
 * Binds one onboarding list item that shows a round image. The image can be set from a Bitmap or a
 * Drawable, or reached through getImageView for direct changes. resetImage asks the image view to
 * restore its alpha.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;

public class OnboardingItemHolder extends RecyclerView.ViewHolder {

    /* Views */
    private CircularImageView imageView;

    public OnboardingItemHolder(View itemView) {
        super(itemView);

        imageView = (CircularImageView)itemView.findViewById(R.id.onboarding_overview_list_item_image);
    }

    public void resetImage() {
        imageView.resetAlpha();
    }

    public CircularImageView getImageView() {
        return imageView;
    }

    public void setAvatarBitmap(Bitmap bitmap) {
        /* Set Avatar to the ImageView */
        imageView.setImageBitmap(bitmap);
    }

    public void setAvatarDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
