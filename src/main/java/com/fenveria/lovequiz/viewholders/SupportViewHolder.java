/*
 * Binds the support profile row: a header image, a circular profile image, the username, the
 * location and a support button whose click handling the caller supplies. Views are found once in
 * the constructor. setHeaderImage fades in every header it receives, with no switch to turn the
 * fade off.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

public class SupportViewHolder extends RecyclerView.ViewHolder {
    private TextView locationView;
    private ImageView headerImage;
    private CircularImageView profileImage;
    private TextView usernameView;
    private Button supportButton;

    public SupportViewHolder(View itemView) {
        super(itemView);
        RelativeLayout imageContainer = itemView.findViewById(R.id.profile_view_row_image_container);
        headerImage = itemView.findViewById(R.id.profile_view_others_header_image);
        profileImage = itemView.findViewById(R.id.profile_view_others_profile_image);
        usernameView = itemView.findViewById(R.id.profile_view_username);
        locationView = itemView.findViewById(R.id.profile_view_location);
        supportButton = itemView.findViewById(R.id.profile_view_row_support_button);
    }

    /**
     * Exposes the profile image view so callers can act on it directly.
     */
    public CircularImageView getProfileImage() {
        return profileImage;
    }

    public void setLocation(String location) {
        locationView.setText(location);
    }

    public void setUsername(String username) {
        usernameView.setText(username);
    }

    /**
     * Starts a new 300 ms fade from alpha 0 to 1 on each call, and setFillAfter keeps the header
     * fully opaque once the fade ends.
     */
    public void setHeaderImage(Bitmap bitmap) {
        headerImage.setImageBitmap(bitmap);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(300L);
        alphaAnimation.setInterpolator(Interpolators.getInterpolator());
        headerImage.startAnimation(alphaAnimation);
    }

    public void setProfileBitmap(Bitmap bitmap) {
        profileImage.setImageBitmap(bitmap);
    }

    public void setSupportClickListener(View.OnClickListener clickListener) {
        supportButton.setOnClickListener(clickListener);
    }
}
