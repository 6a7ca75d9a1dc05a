/*
 * Shows one profile image in a row and fades it in from transparent whenever a bitmap is set. The
 * fade animation is built once in the constructor and reused for each bitmap. setAnimationEnabled
 * can switch it off, and images set as drawables never animate.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

public class ProfileImageViewHolder extends RecyclerView.ViewHolder {
    private ImageView profileImage;
    private AlphaAnimation fadeAnimation;
    private boolean animateEnabled = true;

    public ProfileImageViewHolder(View itemView) {
        super(itemView);
        profileImage = itemView.findViewById(R.id.profile_view_row_profile_image);
        fadeAnimation = new AlphaAnimation(0f, 1f);
        fadeAnimation.setDuration(500L);
        fadeAnimation.setInterpolator(Interpolators.getInterpolator());
        // Keeps the animation's end state, full opacity, applied after it finishes.
        fadeAnimation.setFillAfter(true);
    }

    /**
     * Each call restarts the shared 500 ms fade from alpha 0, so the image fades in again even
     * when it was already visible.
     */
    public void setImageBitmap(Bitmap bitmap) {
        profileImage.setImageBitmap(bitmap);
        if (animateEnabled) {
            profileImage.startAnimation(fadeAnimation);
        }
    }

    public void setAnimationEnabled(boolean enabled) {
        animateEnabled = enabled;
    }


    public void setImageDrawable(Drawable drawable) {
        profileImage.setImageDrawable(drawable);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        profileImage.setOnClickListener(clickListener);
    }
}
