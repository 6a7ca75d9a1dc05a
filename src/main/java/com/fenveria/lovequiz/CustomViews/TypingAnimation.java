/*
 * Draws three dots in a row that pulse in color and size one after another, as a typing indicator.
 * initDots builds a color animator and a scale animator for each dot. Attaching to a window plays
 * all six animators together in a new AnimatorSet, and detaching ends that set. Each dot's paint
 * and scale are kept in parallel arrays indexed 0 to 2, which the listeners write and onDraw
 * reads.
 */
package com.fenveria.lovequiz.CustomViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.fenveria.lovequiz.R;

import java.util.ArrayList;
import java.util.Arrays;

public class TypingAnimation extends View {
  private float dotRadius;
  private Paint[] dotPaints = new Paint[3];
  /**
   * Scale factor for each dot, applied to dotRadius; it animates between 1.0 and 1.25.
   */
  private Float[] dotScales = new Float[3];
  private Animator[] colorAnimators = new Animator[3];
  private Animator[] scaleAnimators = new Animator[3];
  private AnimatorSet dotAnimatorSet;
  private ArrayList<Animator> allAnimators = new ArrayList<>();

  public TypingAnimation(Context context) {
    super(context);
    initDots();
  }

  public TypingAnimation(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDots();
  }

  public TypingAnimation(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initDots();
  }

  private void redraw() {
    invalidate();
  }

  private void setDotColor(int color, int index) {
    dotPaints[index].setColor(color);
  }

  private void setDotScale(float scale, int index) {
    dotScales[index] = scale;
  }

  private void startAnimations() {
    // A new set is built on each attach, so reattaching starts the cycle over.
    dotAnimatorSet = new AnimatorSet();
    dotAnimatorSet.playTogether(allAnimators);
    dotAnimatorSet.start();
  }

  private void stopAnimations() {
    if (dotAnimatorSet.isRunning()) {
      dotAnimatorSet.end();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    startAnimations();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopAnimations();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (int i = 0; i < 3; i++) {
      // Dot centres sit 2.8 radii apart and two radii down. With a 10 px radius, x is 28, 56 and
      // 84, y is 20, and a dot at full scale reaches a radius of 12.5 px.
      canvas.drawCircle(2.8f * dotRadius * (i + 1), 2 * dotRadius, dotRadius * dotScales[i], dotPaints[i]);
    }
  }

  private void initDots() {
    dotRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()
    );
    for (int i = 0; i < 3; i++) {
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setColor(getResources().getColor(R.color.cool_gray));
      paint.setStyle(Paint.Style.FILL);
      dotPaints[i] = paint;
      dotScales[i] = 1.0f;
      final int currentIndex = i;

      ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor("#707070"), getResources().getColor(R.color.light_gray));
      valueAnimator.setDuration(600L);
      // Delays of 0, 160 and 320 ms stagger the dots, so the pulse travels from left to right.
      valueAnimator.setStartDelay(160 * i);
      // -1 repeats forever, and REVERSE runs each 600 ms pass forward and then back.
      valueAnimator.setRepeatCount(-1);
      valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
      valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          int val = ((Integer) animation.getAnimatedValue()).intValue();
          setDotColor(val, currentIndex);
          // Only the color listener invalidates. The scale animator has the same timing, so these
          // redraws pick up its values.
          redraw();
        }
      });
      colorAnimators[i] = valueAnimator;

      ValueAnimator scaleValueAnimator = new ValueAnimator();
      // The range is read once here, so it stays fixed at 1.0 to 1.25.
      scaleValueAnimator.setFloatValues(dotScales[currentIndex], dotScales[currentIndex] * 1.25f);
      scaleValueAnimator.setDuration(600L);
      scaleValueAnimator.setStartDelay(160 * i);
      scaleValueAnimator.setRepeatCount(-1);
      scaleValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
      scaleValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float scale = (float) animation.getAnimatedValue();
          setDotScale(scale, currentIndex);
        }
      });
      scaleAnimators[i] = scaleValueAnimator;
    }
    // The color animators come first, then the scale animators; startAnimations plays them all
    // together.
    allAnimators.addAll(Arrays.asList(colorAnimators));
    allAnimators.addAll(Arrays.asList(scaleAnimators));
  }
}
