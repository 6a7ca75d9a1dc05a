/*
 * Builds an animator that shrinks an image view's height and width while growing its padding.
 * After every frame it forces the parent to measure and lay out again, so the change shows at
 * once. The caller owns the returned animator and must start it, because nothing runs until then.
 */
package com.fenveria.lovequiz.CustomViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenveria.lovequiz.transition.Interpolators;

public class AnimatedImageView extends ImageView
{
    /**
     * Returns an unstarted set whose three int animators run together under one shared
     * interpolator. Height goes from max to min, width from max to min, and padding from min to
     * max. For example, maxHeight 200 and minHeight 100 make the height step from 200 down to 100
     * over the run. The view needs layout params before the first frame, because the size
     * listeners write into them.
     */
    public Animator createSizeAnimator(int maxHeight, int maxWidth, int minHeight, int minWidth, int minPadding, int maxPadding)
    {
        AnimatorSet animator = new AnimatorSet();
        animator.setInterpolator(Interpolators.getInterpolator());

        ValueAnimator v1 = ValueAnimator.ofInt(maxHeight, minHeight);
        ValueAnimator v2 = ValueAnimator.ofInt(maxWidth, minWidth);
        ValueAnimator v3 = ValueAnimator.ofInt(minPadding, maxPadding);

        v1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                Integer val = (Integer)valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.height = val;
                // Changing the field alone does not trigger a relayout, so setLayoutParams is
                // called to apply the new height.
                setLayoutParams(lp);
                requestParentLayout();
            }
        });

        v2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                Integer val = (Integer)valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = val;
                setLayoutParams(lp);
                requestParentLayout();
            }
        });

        v3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                Integer val = (Integer)valueAnimator.getAnimatedValue();
                // The same value goes on all four sides, so the padding stays uniform as it grows.
                setPadding(val, val, val, val);
                requestParentLayout();
            }
        });

        animator.setupStartValues();
        animator.playTogether(v1, v2, v3);

        return animator;
    }

    /**
     * Measures the parent with AT_MOST specs of its current size, then lays it out again at its
     * current bounds. This makes the new size of this view take effect on the same frame instead
     * of waiting for the next layout pass. The view must be attached to a parent that is a View.
     */
    private void requestParentLayout()
    {
        View parent = (View)getParent();
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(parent.getWidth(), MeasureSpec.AT_MOST);
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(parent.getHeight(), MeasureSpec.AT_MOST);
        parent.measure(widthMeasureSpec, heightMeasureSpec);
        parent.layout(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());
        this.invalidate();
    }

    public AnimatedImageView(Context context)
    {
        super(context);
    }

    public AnimatedImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
