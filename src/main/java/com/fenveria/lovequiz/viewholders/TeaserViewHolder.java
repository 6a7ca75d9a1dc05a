/*
 * Wraps a user teaser row: a circular profile image, username, location, a match factor badge and
 * a status icon, all found once in the constructor. A binder fills the texts, sets the image as
 * bitmap or drawable, styles the badge and status icon backgrounds, and passes a number to the
 * badge; getters expose the root, image, badge and status icon for direct use.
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

public class TeaserViewHolder extends BaseViewHolder {
    private View rootView;
    private CircularImageView image;
    private TextView username;
    private TextView location;
    private MatchFactorBadge badge;
    private ImageView statusIcon;

    public TeaserViewHolder(View itemView) {
        super(itemView);

        this.rootView = itemView;
        this.image = itemView.findViewById(R.id.teaser_view_others_profile_image);
        this.username = itemView.findViewById(R.id.teaser_view_username);
        this.location = itemView.findViewById(R.id.teaser_view_location);
        this.badge = itemView.findViewById(R.id.teaser_view_row_match_factor);
        this.statusIcon = itemView.findViewById(R.id.teaser_view_row_user_status);
    }

    public void clearImage() {
        // A null drawable empties the image, so a recycled row stops showing the picture it had
        // before.
        this.image.setImageDrawable(null);
    }

    public MatchFactorBadge getBadge() {
        return badge;
    }


    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public View getRoot() {
        return rootView;
    }

    public CircularImageView getImage() {
        return image;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.image.setImageBitmap(bitmap);
    }

    public void setBadgeBackground(Drawable background) {
        this.badge.setBackground(background);
    }

    public void setImageDrawable(Drawable drawable) {
        this.image.setImageDrawable(drawable);
    }

    public void setStatusBackground(Drawable background) {
        // Background and image drawable of the status icon are set separately, so the binder can
        // change one without the other.
        this.statusIcon.setBackground(background);
    }

    public void setStatusImageDrawable(Drawable drawable) {
        this.statusIcon.setImageDrawable(drawable);
    }

    public void setLocation(String location) {
        this.location.setText(location);
    }

    public void setUsername(String username) {
        this.username.setText(username);
    }

    public void setMatchFactor(double value) {
        this.badge.setMatchFactor(value);
    }
}
