/*
 * Binds one match list row: a circular profile image, the username, the location, a status image
 * with its own background, a match factor badge and a new-item indicator. All child views are
 * found once in the constructor, and the setters write straight into them, so an adapter calls
 * only the ones it needs on each bind. getItemView hands the row's root view to callers. The
 * profile picture can be set either as a bitmap or as a drawable, and resetProfileImage delegates
 * the alpha reset to the custom image view.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.CustomViews.MatchFactorBadge;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class MatchViewHolder extends BaseViewHolder {
    private CircularImageView profileImage;
    private TextView usernameView;
    private TextView locationView;
    private ImageView statusImage;
    private View newItemIndicator;
    private MatchFactorBadge matchFactorBadge;
    private View rootView;

    public MatchViewHolder(View itemView) {
        super(itemView);
        this.rootView = itemView;
        profileImage = itemView.findViewById(R.id.list_item_matches_profile_image);
        usernameView = itemView.findViewById(R.id.list_item_matches_user_name);
        locationView = itemView.findViewById(R.id.list_item_matches_location);
        matchFactorBadge = itemView.findViewById(R.id.list_item_matches_match_factor);
        statusImage = itemView.findViewById(R.id.list_item_matches_user_status);
        newItemIndicator = itemView.findViewById(R.id.list_item_matches_new_item_indicator);
    }

    public void resetProfileImage() {
        profileImage.resetAlpha();
    }

    public View getItemView() {
        return rootView;
    }

    public void setLocation(String location) {
        locationView.setText(location);
    }

    public void setUsername(String username) {
        usernameView.setText(username);
    }

    public void setStatusImage(Drawable drawable) {
        statusImage.setImageDrawable(drawable);
    }

    public void setProfileBitmap(Bitmap bitmap) {
        profileImage.setImageBitmap(bitmap);
    }

    /**
     * GONE hides the indicator without reserving space for it in the row.
     */
    public void setNewIndicatorVisible(boolean visible) {
        newItemIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setProfileDrawable(Drawable drawable) {
        profileImage.setImageDrawable(drawable);
    }

    public void setStatusBackground(Drawable drawable) {
        statusImage.setBackground(drawable);
    }

    /**
     * The value is passed on unchanged; any scaling or display formatting happens inside the
     * badge.
     */
    public void setMatchFactor(double value) {
        matchFactorBadge.setMatchFactor(value);
    }
}
