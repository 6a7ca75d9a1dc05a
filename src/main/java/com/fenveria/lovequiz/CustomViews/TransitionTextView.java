/*
 * A text view that can animate its own height, width and text size together. createTextAnimator
 * returns an AnimatorSet for the caller to start. On each size frame the view writes its layout
 * params and then measures and lays out its parent at once, so the new size is applied on that
 * frame.
 */
package com.fenveria.lovequiz.CustomViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.fenveria.lovequiz.transition.Interpolators;

public class TransitionTextView extends AppCompatTextView {
  public TransitionTextView(Context context) {
    super(context);
  }

  public TransitionTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TransitionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * The parent must be a View. It is measured at exactly its own current size and placed where it
   * already is, so it stays put while its children are laid out again.
   */
  private void relayoutParent() {
    View parent = (View) this.getParent();
    parent.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
    parent.layout(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());
  }

  /**
   * Heights and widths are in pixels. Text sizes are in pixels too, because they are applied with
   * COMPLEX_UNIT_PX. The interpolator set on the AnimatorSet is passed to all three animators.
   */
  public Animator createTextAnimator(final int startHeight, int startWidth, final int endHeight, int endWidth, float startTextSize, float endTextSize) {
    AnimatorSet set = new AnimatorSet();
    set.setInterpolator(Interpolators.getInterpolator());
    final ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
    final ValueAnimator widthAnimator = ValueAnimator.ofInt(startWidth, endWidth);
    final ValueAnimator textSizeAnimator = ValueAnimator.ofFloat(startTextSize, endTextSize);
    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int val = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        // This needs existing layout params, so the view must be attached before the set starts.
        ViewGroup.LayoutParams layoutParams = TransitionTextView.this.getLayoutParams();
        layoutParams.height = val;
        TransitionTextView.this.setLayoutParams(layoutParams);
        TransitionTextView.this.relayoutParent();
      }
    });
    widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int val = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams layoutParams = TransitionTextView.this.getLayoutParams();
        layoutParams.width = val;
        TransitionTextView.this.setLayoutParams(layoutParams);
        TransitionTextView.this.relayoutParent();
      }
    });
    textSizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float val = (float) animation.getAnimatedValue();
        // The pixel unit keeps the animated value from being scaled again by the display density.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, val);
      }
    });
    set.playTogether(heightAnimator, widthAnimator, textSizeAnimator);
    return set;
  }
}
