/*
 * Binds one entry of a match list: a round avatar image plus a badge that shows a match factor.
 * Both views are looked up once in the constructor. Callers either use the setters or take the
 * views through the getters and change them directly.
 */
package com.fenveria.lovequiz.viewholders;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.CustomViews.MatchFactorBadge;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class MatchItemHolder extends BaseViewHolder {

    /* Views */
    private View itemView;
    private CircularImageView imageView;
    private MatchFactorBadge matchFactorBadge;

    public MatchItemHolder(View itemView, Context context) {
        super(itemView);

        ValueAnimator animator = new ValueAnimator();

        this.itemView = itemView;

        /* Load image view */
        imageView = (CircularImageView)this.itemView.findViewById(R.id.row_top_matches_image);

        /* Load Badge view */
        matchFactorBadge = (MatchFactorBadge)this.itemView.findViewById(R.id.row_top_matches_match_factor);

    }

    /**
     * Setting a null drawable removes the previous image, so a recycled row stops showing the
     * avatar of the item it displayed before.
     */
    public void clearImage() {
        /* Clear old drawable */
        this.imageView.setImageDrawable(null);
    }

    public MatchFactorBadge getMatchFactorBadge() {
        return matchFactorBadge;
    }

    public CircularImageView getImageView() {
        return imageView;
    }

    public View getItemView() {
        return itemView;
    }

    public void setAvatarBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void setAvatarDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    /**
     * The value is passed unchanged to the badge, which decides how it appears.
     */
    public void setMatchFactor(double matchFactor) {
        matchFactorBadge.setMatchFactor(matchFactor);
    }
}
