/*
 * Binds the profile row shown for another user: header and profile images, username, location,
 * status image, match factor badge and a table of like, favorite and smiley buttons. Views are
 * found once in the constructor, and the setters write to them directly. Like and favorite share
 * one checked-change listener, which has to tell them apart by the CompoundButton it receives. The
 * holder is also an Animation.AnimationListener. When an animation it is attached to ends, it sets
 * the profile and header images back to LAYER_TYPE_NONE.
 */
package com.fenveria.lovequiz.viewholders;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.CustomViews.MatchFactorBadge;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

public class ProfileViewHolder extends RecyclerView.ViewHolder implements Animation.AnimationListener {
    private TextView usernameView;
    private ImageView headerImage;
    private TextView locationView;
    private Button smileyButton;
    private ToggleButton likeButton;
    private ToggleButton favoriteButton;
    private ImageView statusImage;
    private TableLayout buttonContainer;
    /**
     * Starts true, and no method of this class changes it, so setHeaderImage fades in every header
     * bitmap.
     */
    private boolean animateHeader = true;
    private CircularImageView profileImage;
    private MatchFactorBadge matchFactorBadge;

    public ProfileViewHolder(View itemView, Context context) {
        super(itemView);
        RelativeLayout imageContainer = itemView.findViewById(R.id.profile_view_row_image_container);
        headerImage = itemView.findViewById(R.id.profile_view_others_header_image);
        profileImage = itemView.findViewById(R.id.profile_view_others_profile_image);
        usernameView = itemView.findViewById(R.id.profile_view_username);
        locationView = itemView.findViewById(R.id.profile_view_location);
        matchFactorBadge = itemView.findViewById(R.id.profile_view_row_match_factor);
        statusImage = itemView.findViewById(R.id.profile_view_row_user_status);
        likeButton = itemView.findViewById(R.id.profile_view_row_button_like);
        favoriteButton = itemView.findViewById(R.id.profile_view_row_button_favorite);
        smileyButton = itemView.findViewById(R.id.profile_view_row_button_smiley);
        buttonContainer = itemView.findViewById(R.id.profile_view_row_button_container);
        new ValueAnimator();
    }

    /**
     * Re-enables only like and favorite; the smiley button has its own setter, setSmileyEnabled.
     */
    public void enableActionButtons() {
        likeButton.setEnabled(true);
        favoriteButton.setEnabled(true);
    }

    public CircularImageView getProfileImage() {
        return profileImage;
    }

    public void startMatchFactorPulse() {
        matchFactorBadge.startPulse();
    }

    public void setLocation(String location) {
        locationView.setText(location);
    }

    public void setUsername(String username) {
        usernameView.setText(username);
    }

    public void setBadgeClickListener(View.OnClickListener clickListener) {
        matchFactorBadge.setOnClickListener(clickListener);
    }

    public void setLikeChecked(boolean checked) {
        likeButton.setChecked(checked);
    }

    public void setSmileyEnabled(boolean enabled) {
        smileyButton.setEnabled(enabled);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Returns both image views to no layer once an animation ends, so any layer used while
     * animating is not kept afterwards.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        profileImage.setLayerType(View.LAYER_TYPE_NONE, null);
        headerImage.setLayerType(View.LAYER_TYPE_NONE, null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public void setProfileImageDrawable(Drawable drawable) {
        profileImage.setImageDrawable(drawable);
    }

    public void setProfileImageBitmap(Bitmap bitmap) {
        profileImage.setImageBitmap(bitmap);
    }

    /**
     * Both branches hand the argument to the view, so a null drawable clears the status image.
     */
    public void setStatusImage(Drawable drawable) {
        if (drawable != null) {
            statusImage.setImageDrawable(drawable);
        } else {
            statusImage.setImageDrawable(null);
        }
    }

    /**
     * Builds a fresh 300 ms alpha animation from 0 to 1 on each call, and setFillAfter keeps the
     * header fully opaque once it ends.
     */
    public void setHeaderImage(Bitmap bitmap) {
        headerImage.setImageBitmap(bitmap);
        if (animateHeader) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setDuration(300L);
            alphaAnimation.setInterpolator(Interpolators.getInterpolator());
            headerImage.startAnimation(alphaAnimation);
        }
    }

    public void setStatusBackground(Drawable drawable) {
        statusImage.setBackground(drawable);
    }

    public void setFavoriteChecked(boolean checked) {
        favoriteButton.setChecked(checked);
    }

    /**
     * Acts only when show is true: it hides the button table, the badge and the status image, and
     * replaces the location with a fixed support label. Passing false restores nothing, so a
     * reused holder keeps those views hidden until the caller sets their visibility again.
     */
    public void showSupportProfile(boolean show) {
        if (show) {
            buttonContainer.setVisibility(View.GONE);
            matchFactorBadge.setVisibility(View.GONE);
            statusImage.setVisibility(View.GONE);
            locationView.setText("LOVEQuiz Support");
        }
    }

    public void setProfileClickListener(View.OnClickListener clickListener) {
        profileImage.setOnClickListener(clickListener);
    }

    public void setMatchFactor(double value) {
        matchFactorBadge.setMatchFactor(value);
    }

    /**
     * One listener serves both toggle buttons. It receives the CompoundButton that changed, which
     * is how it tells like from favorite.
     */
    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedListener) {
        likeButton.setOnCheckedChangeListener(checkedListener);
        favoriteButton.setOnCheckedChangeListener(checkedListener);
    }

    public void setSmileyClickListener(View.OnClickListener clickListener) {
        smileyButton.setOnClickListener(clickListener);
    }
}
