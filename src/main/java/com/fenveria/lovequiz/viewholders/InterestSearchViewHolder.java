/*
 * Shows one interest search result: an image, a text value and an indicator that flashes briefly
 * when the item is added. The image can be set either as a bitmap or as a drawable. The
 * indicator's fade-out is posted to the indicator view itself, so it runs on the UI thread after a
 * delay.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.transition.Interpolators;

public class InterestSearchViewHolder extends BaseViewHolder {
    private TextView value;
    private ImageView image;
    private LinearLayout addedIndicator;

    public InterestSearchViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.profile_edit_interests_search_item_image);
        value = itemView.findViewById(R.id.profile_edit_interests_search_item_value);
        addedIndicator = itemView.findViewById(R.id.profile_edit_interests_search_item_added_indicator);
    }

    /**
     * Fades the indicator in over 350 ms, then posts a 750 ms fade-out to start 1000 ms later. The
     * indicator is fully shown from about 350 ms to 1000 ms and is gone by about 1750 ms. Posted
     * fade-outs are not cancelled, so calling again within that window restarts the fade-in, but
     * the earlier fade-out still fires on its own schedule.
     */
    public void showAddedIndicator() {
        addedIndicator.animate().alpha(1f).setDuration(350L).setInterpolator(Interpolators.getInterpolator()).start();
        addedIndicator.postDelayed(new Runnable() {
            @Override
            public void run() {
                addedIndicator.animate().alpha(0f).setDuration(750L).setInterpolator(Interpolators.getInterpolator()).start();
            }
        }, 1000L);
    }

    public void setImageBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    public void setImageDrawable(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    public void setValue(String value) {
        this.value.setText(value);
    }
}
