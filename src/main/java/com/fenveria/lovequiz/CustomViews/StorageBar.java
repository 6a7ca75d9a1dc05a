/*
 * A horizontal bar that fills from the left to show a percentage. setPercentage drives
 * fractionAnimator, whose updates store fraction and redraw. onDraw paints the gray track and then
 * the colored fill computed from fraction. The track bounds, inset by padding, are taken once
 * before the first draw.
 */
package com.fenveria.lovequiz.CustomViews;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

public class StorageBar extends View implements ViewTreeObserver.OnPreDrawListener, ValueAnimator.AnimatorUpdateListener {

  private Context context;
  private ViewTreeObserver viewTreeObserver;

  private RectF barBounds = new RectF();
  private RectF fillBounds = new RectF();
  /**
   * Filled share of the bar, from 0 to 1 for percentages from 0 to 100.
   */
  private float fraction = 0;

  private ValueAnimator fractionAnimator = new ValueAnimator();

  private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public StorageBar(Context context) {
    super(context);
    initBar();
  }

  private RectF computeFillBounds() {
    // The fill's right edge is barBounds.left plus the bar width scaled by fraction; for example, 0 + 400 * 0.25 = 100.
    fillBounds.set(barBounds.left, barBounds.top, barBounds.left + barBounds.width() * fraction, barBounds.bottom);
    return fillBounds;
  }

  private RectF computeBarBounds() {
    RectF bounds = new RectF();
    bounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    return bounds;
  }

  public StorageBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initBar();
  }

  private void redraw() {
    invalidate();
  }

  private void initBar() {
    setWillNotDraw(false);
    context = getContext();
    viewTreeObserver = getViewTreeObserver();
    backgroundPaint.setStyle(Paint.Style.FILL);
    backgroundPaint.setColor(context.getResources().getColor(R.color.light_gray));
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(context.getResources().getColor(R.color.colorPrimary));
    if (viewTreeObserver.isAlive()) {
      viewTreeObserver.addOnPreDrawListener(this);
    }
    fractionAnimator.setDuration(1000);
    fractionAnimator.setInterpolator(Interpolators.getInterpolator());
    fractionAnimator.addUpdateListener(this);
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // Every animation frame triggers a redraw with the new fraction.
    fraction = (float) animation.getAnimatedValue();
    redraw();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.drawRect(barBounds, backgroundPaint);
    canvas.drawRect(computeFillBounds(), fillPaint);
    super.onDraw(canvas);
  }

  @Override
  public boolean onPreDraw() {
    // The listener removes itself after one call, so the track keeps the size it had at its first
    // draw.
    barBounds = computeBarBounds();
    if (viewTreeObserver.isAlive()) {
      viewTreeObserver.removeOnPreDrawListener(this);
    }
    return true;
  }

  public void setPercentage(double percentage) {
    // Each call animates from 0 over 1000 ms, so 25 ends at 0.25. The value is not clamped, so 150
    // would paint a fill 1.5 times the track width.
    fractionAnimator.setFloatValues(0, (float) percentage / 100);
    fractionAnimator.start();
  }
}
