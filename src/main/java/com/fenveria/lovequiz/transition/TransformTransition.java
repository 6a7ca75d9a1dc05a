/*
 * Animates an AnimatedImageView between its layout bounds in two scenes while its padding changes
 * from fromPadding to toPadding. The capture methods store the view's edges under "viewBounds".
 * createAnimator plays the view's size animator in parallel with x and y movement under the
 * quintic ease. AnimationPresets uses it with padding 0→0 for a pure move-and-resize, or with a
 * padding pair taken from the ActivityTransition.
 */
package com.fenveria.lovequiz.transition;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewGroup;

import com.fenveria.lovequiz.CustomViews.AnimatedImageView;

public class TransformTransition extends Transition {
  private static final String[] propertyNames = {"viewBounds"};

  private int fromPadding;
  private int toPadding;

  public TransformTransition(int fromPadding, int toPadding) {
    this.fromPadding = fromPadding;
    this.toPadding = toPadding;
  }

  public String[] getTransitionProperties() {
    return propertyNames;
  }

  private void captureBounds(TransitionValues transitionValues) {

    View view = transitionValues.view;

    Rect rect = new Rect();
    // The layout edges exclude translation, which createAnimator adds back when it computes
    // positions.
    rect.left = view.getLeft();
    rect.right = view.getRight();
    rect.top = view.getTop();
    rect.bottom = view.getBottom();

    transitionValues.values.put("viewBounds", rect);
  }

  @Override
  public void captureEndValues(TransitionValues transitionValues) {
    captureBounds(transitionValues);
  }

  @Override
  public void captureStartValues(TransitionValues transitionValues) {
    captureBounds(transitionValues);
  }

  public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues,
      TransitionValues endValues) {

    // There is no animation when either scene lacks the view.
    if (startValues == null || endValues == null) {
      return null;
    }

    // Both ends must be AnimatedImageViews; only the start view is animated.
    if (!(startValues.view instanceof AnimatedImageView) || !(endValues.view instanceof AnimatedImageView)) {
      return null;
    }

    AnimatedImageView startView = (AnimatedImageView)startValues.view;

    Rect fromRect = (Rect)startValues.values.get("viewBounds");
    Rect toRect = (Rect)endValues.values.get("viewBounds");

    // Resize the view along with its padding while it moves
    Animator anim = startView.createSizeAnimator(
            fromRect.height(),
            fromRect.width(),
            toRect.height(),
            toRect.width(),
            fromPadding,
            toPadding);

    // The start point keeps the raw translation, and the end point rounds it. For example, top 0
    // with translationY 3.7 and end top 100 gives fromY = 3.7 and toY = 104.
    float fromX = fromRect.left + startView.getTranslationX();
    float fromY = fromRect.top + startView.getTranslationY();

    float toX = toRect.left + Math.round(startView.getTranslationX());
    float toY = toRect.top + Math.round(startView.getTranslationY());

    ObjectAnimator translateXAnimation =
        ObjectAnimator.ofFloat(startView, "x", fromX, toX);

    ObjectAnimator translateYAnimation =
        ObjectAnimator.ofFloat(startView, "y", fromY, toY);

    AnimatorSet set = new AnimatorSet();
    set.setInterpolator(Interpolators.getInterpolator());

    // Resizing and movement run in parallel, under the shared quintic ease.
    set.playTogether(anim, translateXAnimation, translateYAnimation);

    return set;
  }
}
