/*
 * Draws a pill-shaped badge that shows a match percentage as text, or the white app logo when the
 * factor is zero, on a fill color picked from the factor. Callers set the value with
 * setMatchFactor, can start a fading ring pulse with startPulse, and can animate the badge's size
 * and text with the animator from createResizeAnimator. The pulse animator writes pulseRadius and
 * pulseAlpha, and onDraw reads them on each frame. The view must be built with an Activity
 * context, because it listens to that window's shared element return transition and stops the
 * pulse when that transition starts.
 */
package com.fenveria.lovequiz.CustomViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.transition.Transition;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

import java.util.Locale;

public class MatchFactorBadge extends View implements ViewTreeObserver.OnPreDrawListener, ValueAnimator.AnimatorUpdateListener, Transition.TransitionListener {
  private Context context;
  private Activity activity;
  private Drawable logo;

  /**
   * Added to the logo's intrinsic size in fitDrawableBounds, so a larger value makes the drawn
   * logo smaller.
   */
  private float logoSize;

  private ViewTreeObserver viewTreeObserver;
  private RectF bounds = new RectF();

  private final Rect textBounds = new Rect();
  private final Rect logoBounds = new Rect();

  private Paint pulsePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private ValueAnimator pulseAnimator = ValueAnimator.ofFloat(0, 1);
  private float pulseProgress = 0;
  private float pulseRadius = 0;
  private int pulseAlpha = 0;

  /**
   * -1 marks an unset factor; onDraw then draws only the empty pill, with no text or logo.
   */
  private double lastMatchFactor = -1;
  private double matchFactor = -1;
  private String matchFactorText;

  private int badgeColor = 0;
  /**
   * How far, in pixels, the pulse circle grows from the badge's centre; the pulse radius runs from
   * 0 to this value.
   */
  private float ringWidth;

  public MatchFactorBadge(Context context) {
    super(context);
    initView();
  }

  public MatchFactorBadge(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  /**
   * Measures the parent at exactly its current size and lays it out where it already is, so a
   * layout params change from the resize animator is applied on that frame. The parent must be a
   * View.
   */
  private void relayoutParent() {
    View parent = (View) this.getParent();
    parent.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.EXACTLY));
    parent.layout(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());
  }

  private void redraw() {
    invalidate();
  }

  private void initView() {
    context = getContext();
    // The cast throws unless the context is an Activity; the activity is needed to reach the
    // window's transition.
    activity = (Activity) context;

    // Starting gray, used until setMatchFactor picks a color from the factor.
    badgeColor = context.getResources().getColor(R.color.cloud_gray);

    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(spToPx(11));

    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(badgeColor);

    pulsePaint.setStyle(Paint.Style.FILL);
    pulsePaint.setColor(badgeColor);
    // The pulse starts invisible; only the pulse animator raises its alpha.
    pulsePaint.setAlpha(0);

    whitePaint.setStyle(Paint.Style.FILL);
    whitePaint.setColor(Color.WHITE);

    logo = context.getResources().getDrawable(R.drawable.ic_app_logo_no_text_white);
    logoSize = dpToPx(360);
    ringWidth = dpToPx(80);

    pulseAnimator.addUpdateListener(this);
    pulseAnimator.setInterpolator(Interpolators.getInterpolator());
    pulseAnimator.setDuration(1700);

    // Registered only if the observer is alive at construction; the listener refreshes bounds
    // before each draw.
    viewTreeObserver = getViewTreeObserver();
    if (viewTreeObserver != null && viewTreeObserver.isAlive()) {
      viewTreeObserver.addOnPreDrawListener(this);
    }

    // This runs at construction, so the window must already have its shared element return
    // transition set for the badge to hear it.
    registerTransitionListener(activity);
  }

  private float getBorderWidth() {
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 3, context.getResources().getDisplayMetrics()
    );
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    // Progress from 0 to 1 grows the circle from 0 to ringWidth and fades alpha from 255 to 0; at
    // 0.5, alpha is Math.round(127.5) = 128.
    pulseProgress = (float) animation.getAnimatedValue();
    pulseRadius = ringWidth * pulseProgress;
    pulseAlpha = Math.round(255 - (255 * pulseProgress));
    pulsePaint.setAlpha(pulseAlpha);
    redraw();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Bounds are rebuilt from the current size on every draw, so frames of a resize animation are
    // drawn at the new size.
    bounds = getViewBounds();
    // Growing by ringWidth and shrinking back leaves the centre where it was, and the circle is
    // drawn there with pulseRadius, so it can reach past the pill.
    bounds.inset(-ringWidth, -ringWidth);
    canvas.drawCircle(bounds.centerX(), bounds.centerY(), pulseRadius, pulsePaint);
    bounds.inset(ringWidth, ringWidth);
    // The white pill's horizontal corner radius is half the shorter side and its vertical radius
    // is half the height, which gives round ends on a wide badge.
    canvas.drawRoundRect(bounds, Math.min(bounds.width(), bounds.height()) / 2, bounds.height() / 2, whitePaint);
    // Shrinking by the 3dp border leaves a white ring around the colored fill.
    bounds.inset(getBorderWidth(), getBorderWidth());
    canvas.drawRoundRect(bounds, Math.min(bounds.width(), bounds.height()) / 2, bounds.height() / 2, fillPaint);
    // A positive factor shows the percentage text. Exactly zero, or any negative value other than
    // -1, shows the logo. -1 shows nothing.
    if (matchFactor != -1) {
      if (matchFactor > 0) {
        drawCenteredText(canvas, textPaint, matchFactorText, bounds.centerX(), bounds.centerY());
      } else if (logo != null) {
        logo.setBounds(fitDrawableBounds(logo, bounds, logoSize));
        logo.draw(canvas);
      }
    }
    super.onDraw(canvas);
  }

  @Override
  public boolean onPreDraw() {
    bounds = getViewBounds();
    return true;
  }

  @Override
  public void onTransitionStart(Transition transition) {
    // A return transition hides the pulse and ends its animator. Ending jumps to progress 1, so
    // the update listener also leaves alpha at 0.
    if (pulsePaint.getAlpha() > 0) {
      pulsePaint.setAlpha(0);
    }
    if (pulseAnimator.isRunning()) {
      pulseAnimator.end();
    }
  }

  @Override
  public void onTransitionEnd(Transition transition) {

  }

  @Override
  public void onTransitionCancel(Transition transition) {

  }

  @Override
  public void onTransitionPause(Transition transition) {

  }

  @Override
  public void onTransitionResume(Transition transition) {

  }

  public void setMatchFactor(double matchFactor) {
    this.matchFactor = matchFactor;
    // One decimal in the default locale: 72.46 gives 72.5%, with the decimal mark set by the
    // locale.
    matchFactorText = String.format(Locale.getDefault(), "%.01f%%", this.matchFactor);
    badgeColor = getColorForMatchFactor(matchFactor);
    fillPaint.setColor(badgeColor);
    pulsePaint.setColor(badgeColor);
    if (this.matchFactor == 0) {
      pulsePaint.setColor(badgeColor);
    }
    // Restores the pulse's current fade level, because setColor also takes the alpha from the
    // color.
    pulsePaint.setAlpha(pulseAlpha);
    // lastMatchFactor starts at -1, matching the initial factor. Repeating the
    // same value only updates the paints.
    if (lastMatchFactor != this.matchFactor) {
      lastMatchFactor = this.matchFactor;
      invalidate();
    }
  }

  private RectF getViewBounds() {
    RectF bounds = new RectF();
    bounds.set(0, 0, (float) this.getWidth(), (float) this.getHeight());
    return bounds;
  }

  /**
   * Pulses only in the logo state, when the factor is exactly zero; the animation runs for 1700
   * ms.
   */
  public void startPulse() {
    if (matchFactor == 0) {
      pulseAnimator.start();
    }
  }

  /**
   * Offsets the baseline by the exact centre of the measured text box, so the glyphs, not the
   * baseline, are centred on (cx, cy).
   */
  private void drawCenteredText(Canvas canvas, Paint paint, String text, float cx, float cy) {
    paint.getTextBounds(text, 0, text.length(), textBounds);
    canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
  }

  /**
   * Scales by the smaller of width/(intrinsicWidth + dim) and height/(intrinsicHeight + dim), then
   * uses each scaled size as the distance from the centre to an edge, so the logo covers twice
   * that size. For bounds of 200 x 100, a 100 x 100 logo and dim 300, the ratios are 0.5 and 0.25,
   * the scaled size is 25, and the logo covers 50 x 50. With zero height it returns the previous
   * logoBounds unchanged.
   */
  private Rect fitDrawableBounds(Drawable drawable, RectF bounds, float dim) {
    if (bounds.height() > 0 && bounds.height() > 0) {
      float XRatio = bounds.width() / (drawable.getIntrinsicWidth() + Math.round(dim));
      float YRatio = bounds.height() / (drawable.getIntrinsicHeight() + Math.round(dim));
      float ratio = XRatio;
      if (YRatio < XRatio) {
        ratio = YRatio;
      }
      int viewWidth = (int) (drawable.getIntrinsicWidth() * ratio);
      int viewHeight = (int) (drawable.getIntrinsicHeight() * ratio);
      logoBounds.left = Math.round(bounds.centerX() - viewWidth);
      logoBounds.top = Math.round(bounds.centerY() - viewHeight);
      logoBounds.right = Math.round(bounds.centerX() + viewWidth);
      logoBounds.bottom = Math.round(bounds.centerY() + viewHeight);
    }
    return logoBounds;
  }

  private float spToPx(float sp) {
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
  }

  /**
   * Returns an unstarted set that plays the height and width animations, in pixels, together with
   * the text size animation, converted from sp, all on the shared interpolator. On each size frame
   * the listener writes the layout params and lays out the parent again at once.
   */
  public Animator createResizeAnimator(final int startHeight, int startWidth, final int endHeight, int endWidth, int startTextSize, int endTextSize, final int startMargin, final int endMargin) {
    AnimatorSet set = new AnimatorSet();
    set.setInterpolator(Interpolators.getInterpolator());

    final ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
    final ValueAnimator widthAnimator = ValueAnimator.ofInt(startWidth, endWidth);
    final ValueAnimator textSizeAnimator = ValueAnimator.ofFloat(spToPx(startTextSize), spToPx(endTextSize));

    heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int val = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        // Layout params must already exist, so the view must have a parent before the set starts.
        ViewGroup.LayoutParams layoutParams = MatchFactorBadge.this.getLayoutParams();
        layoutParams.height = val;
        MatchFactorBadge.this.setLayoutParams(layoutParams);
        MatchFactorBadge.this.relayoutParent();
      }
    });
    widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
        int val = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        ViewGroup.LayoutParams layoutParams = MatchFactorBadge.this.getLayoutParams();
        layoutParams.width = val;
        MatchFactorBadge.this.setLayoutParams(layoutParams);
        MatchFactorBadge.this.relayoutParent();
      }
    });
    textSizeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float val = (float) animation.getAnimatedValue();
        // Changes only the paint that onDraw uses; this listener requests no redraw itself.
        textPaint.setTextSize(val);
      }
    });

    set.playTogether(heightAnimator, widthAnimator, textSizeAnimator);
    return set;
  }

  private float dpToPx(float dp) {
    return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
  }

  /**
   * The thresholds are strict: 60 keeps the under-60 color, 65 gives the over-60 color and 70.5
   * gives the over-70 color.
   */
  private int getColorForMatchFactor(double matchFactor) {
    int color = context.getResources().getColor(R.color.match_state_under_60);
    if (matchFactor > 60) {
      color = context.getResources().getColor(R.color.match_state_over_60);
    }
    if (matchFactor > 70) {
      color = context.getResources().getColor(R.color.match_state_over_70);
    }
    return color;
  }

  /**
   * Does nothing when the activity is destroyed or the window has no return transition; in that
   * case the pulse keeps running through the transition.
   */
  private void registerTransitionListener(Activity activity) {
    if (activity != null && !activity.isDestroyed()) {
      Window window = activity.getWindow();
      if (window != null) {
        Transition transition = window.getSharedElementReturnTransition();
        if (transition != null) {
          transition.addListener(this);
        }
      }
    }
  }

}
