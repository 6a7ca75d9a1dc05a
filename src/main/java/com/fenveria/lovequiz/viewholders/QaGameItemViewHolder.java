/*
 * Binds one quiz game list item with an image and a title, and marks it as selected or not. The
 * context is kept behind a SoftReference and read again on each selection update; if it has been
 * cleared, setSelectedState does nothing. Selection switches the row background between the
 * theme's selectable-item drawable and none. It also switches the title colour between dark gray
 * and medium gray.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

import java.lang.ref.SoftReference;

public class QaGameItemViewHolder extends BaseViewHolder {
    private TextView titleView;
    private ImageView image;
    private View rootView;
    private SoftReference<Context> contextRef;

    public QaGameItemViewHolder(View itemView, Context context) {
        super(itemView);
        contextRef = new SoftReference<>(context);
        this.rootView = itemView;
        image = itemView.findViewById(R.id.qa_game_list_item_image);
        titleView = itemView.findViewById(R.id.qagame_list_item_title);
    }

    // Resolves the theme's selectableItemBackground drawable, or null without a context.
    private Drawable getSelectableBackground() {
        Context context = contextRef.get();
        if (context != null) {
            int[] attrs = new int[]{R.attr.selectableItemBackground};
            // The styled-attribute array must be recycled after index 0 is read. getResourceId
            // returns the fallback 0 if the theme does not define the attribute.
            TypedArray ta = context.obtainStyledAttributes(attrs);
            Drawable drawableFromTheme = context.getDrawable(ta.getResourceId(0, 0));
            ta.recycle();
            return drawableFromTheme;
        }

        return null;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSelectedState(boolean selected) {
        Context context = contextRef.get();

        if (context != null) {
            if (selected) {
                // A new background drawable is resolved on each selection, so rows do not share
                // one drawable instance.
                rootView.setBackground(getSelectableBackground());
                titleView.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
            } else {
                rootView.setBackground(null);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.medium_gray));
            }
        }
    }

    public void setImageDrawable(Drawable drawable) {
        image.setImageDrawable(drawable);
    }

    /**
     * Uses the base itemView; rootView holds the same view, so this makes the whole row clickable.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        itemView.setOnClickListener(clickListener);
    }
}
