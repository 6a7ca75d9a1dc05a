/*
 * Animates a CircularImageView between its layout bounds in the start and end scenes. Both capture
 * methods store the view's edges under "viewBounds". createAnimator plays the view's resize
 * animator, using the corner radius and padding given to the constructor, in parallel with x and y
 * movement under the quintic ease. AnimationPresets builds it with the radii swapped for return
 * transitions.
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

import com.fenveria.lovequiz.CustomViews.CircularImageView;

public class CircularImageTransition extends Transition {
  /**
   * Only "viewBounds" is written by captureBounds and read in createAnimator.
   */
  private static final String[] propertyNames = {"viewBounds", "iconymatch:circularImageView:radius"};

  private int toRadius;
  private int fromRadius;
  private int fromPadding;
  private int toPadding;

  public CircularImageTransition(int fromRadius, int toRadius, int fromPadding, int toPadding) {
    this.fromRadius = fromRadius;
    this.toRadius = toRadius;
    this.fromPadding = fromPadding;
    this.toPadding = toPadding;
  }

  public String[] getTransitionProperties() {
    return propertyNames;
  }

  private void captureBounds(TransitionValues transitionValues) {

    View view = transitionValues.view;

    Rect rect = new Rect();
    // The layout edges leave out any translation, which createAnimator adds back when it computes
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

    // There is no animation when the view is absent from either scene.
    if (startValues == null || endValues == null) {
      return null;
    }

    // Both ends must be circular image views. Only the start view is animated; the end view gives
    // only its bounds.
    if (!(startValues.view instanceof CircularImageView) || !(endValues.view instanceof CircularImageView)) {
      return null;
    }

    CircularImageView startView = (CircularImageView)startValues.view;

    Rect fromRect = (Rect)startValues.values.get("viewBounds");
    Rect toRect = (Rect)endValues.values.get("viewBounds");

    // Resize the view along with its radius and padding while it moves
    Animator anim = startView.createResizeAnimator(
            fromRect.height(),
            fromRect.width(),
            toRect.height(),
        toRect.width(),
            fromRadius,
            toRadius,
            fromPadding,
            toPadding
      );

    // The start point keeps the current translation, and the end point rounds it. For example, top
    // 20, translationY -1.4 and end top 80 give fromY = 18.6 and toY = 79.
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
    // Resize and both axes of movement run in parallel, under one shared interpolator.
    set.playTogether(anim, translateXAnimation, translateYAnimation);

    return set;
  }
}
