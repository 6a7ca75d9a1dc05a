/*
 * Binds one row of a message list: sender, subject, time, a thumbnail, an unread marker and a
 * check mark that shows selection. The selected flag lives in the holder itself, so the adapter
 * has to call setSelected on each bind to match the item; otherwise a recycled row keeps the state
 * of its previous item. setSelected switches the row between a gray background with a visible
 * check mark and the theme's selectable background with the check mark hidden. Click and
 * long-click listeners go on the whole row.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

public class MessageRowHolder extends RecyclerView.ViewHolder {

    /* Data fields */
    private boolean selected;

    /* Views */
    private RelativeLayout rowLayout;
    private ImageView thumbnail;
    private ImageView checkIndicator;
    private ImageView unreadIndicator;
    private TextView senderText;
    private TextView subjectText;
    private TextView timeText;

    /* Context */
    private Context context;

    public MessageRowHolder(View itemView) {
        super(itemView);

        context = itemView.getContext();

        // The root view itself is used as the row layout, so the item layout's root must be a
        // RelativeLayout, or this cast throws ClassCastException.
        rowLayout = (RelativeLayout)itemView;

        /* Analyse Layout Views */
        thumbnail = (ImageView)itemView.findViewById(R.id.message_row_thumbnail);
        senderText = (TextView)itemView.findViewById(R.id.message_row_sender);
        timeText = (TextView)itemView.findViewById(R.id.message_row_time);
        subjectText = (TextView)itemView.findViewById(R.id.message_view_row_subject);
        checkIndicator = (ImageView)itemView.findViewById(R.id.message_row_check_indicator);
        unreadIndicator = (ImageView)itemView.findViewById(R.id.message_row_unread);
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setThumbnailBitmap(Bitmap bitmap) {
        /* Set avatar to the ImageView */
        thumbnail.setImageBitmap(bitmap);
    }

    public void setSubject(String subject) {
        subjectText.setText(subject);
    }

    public void setTime(String time) {
        timeText.setText(time);
    }

    public void setThumbnailDrawable(Drawable drawable) {
        /* Set avatar to the ImageView */
        thumbnail.setImageDrawable(drawable);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;

        if (this.selected) {
            showIndicator(this.checkIndicator);

            // A solid colour replaces the themed background while the row is selected; the else
            // branch puts the themed background back.
            rowLayout.setBackgroundColor(this.context.getResources().getColor(R.color.cloud_gray));
        }
        else {
            hideIndicator(this.checkIndicator);

            int [] attrs = new int[] {
                    android.R.attr.selectableItemBackground
            };

            // Resolves the theme's selectableItemBackground from the row's context. Index 0
            // matches the single attribute requested. The array is recycled right after the
            // drawable is read, because TypedArray instances are pooled and must be handed back.
            TypedArray typedArray = context.obtainStyledAttributes(attrs);
            Drawable backgroundDrawable = typedArray.getDrawable(0);
            typedArray.recycle();

            rowLayout.setBackground(backgroundDrawable);
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden marker takes no space in the row layout.
     */
    public void setUnreadVisible(boolean visible) {
        unreadIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSender(String sender) {
        senderText.setText(sender);
    }

    public void setOnRowClickListener(View.OnClickListener onRowClickListener) {
        rowLayout.setOnClickListener(onRowClickListener);
    }

    public void setOnRowLongClickListener(View.OnLongClickListener onRowLongClickListener) {
        rowLayout.setOnLongClickListener(onRowLongClickListener);
    }

    /**
     * Hides the indicator at once, with no animation; the early return only skips the call when it
     * is already gone.
     */
    private void hideIndicator(View indicatorView) {
        if (indicatorView.getVisibility() == View.GONE) return;

        indicatorView.setVisibility(View.GONE);
    }

    /**
     * Fades the indicator in and scales it from zero to full size over 250 ms. Because it returns
     * early when the indicator is already visible, calling setSelected(true) twice does not replay
     * the animation.
     */
    private void showIndicator(View indicatorView) {
        /* Return immediately if indicatorView is visible */
        if (indicatorView.getVisibility() == View.VISIBLE) return;

        final AnimationSet set = new AnimationSet(true);

        set.setInterpolator(Interpolators.getInterpolator());

        final AlphaAnimation animation1 = new AlphaAnimation(0, 1);
        animation1.setDuration(250);
        // Keeps each animation's end state once it finishes, instead of snapping back to the start
        // values.
        animation1.setFillAfter(true);
        set.addAnimation(animation1);

        // The pivot values here are absolute pixel offsets within the view, taken from its current
        // pivot.
        final ScaleAnimation animation2 = new ScaleAnimation(0f, 1f, 0f, 1f,
                indicatorView.getPivotX(), indicatorView.getPivotY());
        animation2.setDuration(250);
        animation2.setFillAfter(true);
        set.addAnimation(animation2);

        /* Set visibility and animate */
        indicatorView.setVisibility(View.VISIBLE);
        indicatorView.startAnimation(set);
    }

}
