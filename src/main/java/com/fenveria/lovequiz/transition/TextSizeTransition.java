/*
 * Animates a TransitionTextView between its layout bounds in two scenes while its text size
 * changes. The capture methods record the view's edges under "viewBounds". createAnimator runs the
 * view's text animator, which goes from the old to the new bounds and from fromSize to toSize, in
 * parallel with x and y movement under the quintic ease.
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

import com.fenveria.lovequiz.CustomViews.TransitionTextView;

public class TextSizeTransition extends Transition {
  private static final String[] propertyNames = {"viewBounds"};

  private float toSize;
  /**
   * These are text sizes handed to createTextAnimator; AnimationPresets swaps them for return
   * transitions.
   */
  private float fromSize;

  public TextSizeTransition(float fromSize, float toSize) {
    this.fromSize = fromSize;
    this.toSize = toSize;
  }

  public String[] getTransitionProperties() {
    return propertyNames;
  }

  private void captureBounds(TransitionValues transitionValues) {

    View view = transitionValues.view;

    Rect rect = new Rect();
    // The layout edges exclude translation, which createAnimator adds back.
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

    // Both ends must be TransitionTextViews; only the start view is animated.
    if (!(startValues.view instanceof TransitionTextView) || !(endValues.view instanceof TransitionTextView)) {
      return null;
    }

    TransitionTextView textView = (TransitionTextView)startValues.view;

    Rect fromRect = (Rect)startValues.values.get("viewBounds");
    Rect toRect = (Rect)endValues.values.get("viewBounds");

    // Resize the view and its text size while it moves
    Animator anim = textView.createTextAnimator(
            fromRect.height(),
            fromRect.width(),
            toRect.height(),
            toRect.width(),
        fromSize,
        toSize);

    // The start point keeps the raw translation, and the end point rounds it. For example, left 5
    // with translationX 0.5 and end left 50 gives fromX = 5.5 and toX = 50 + round(0.5) = 51.
    float fromX = fromRect.left + textView.getTranslationX();
    float fromY = fromRect.top + textView.getTranslationY();

    float toX = toRect.left + Math.round(textView.getTranslationX());
    float toY = toRect.top + Math.round(textView.getTranslationY());

    ObjectAnimator translateXAnimation =
        ObjectAnimator.ofFloat(textView, "x", fromX, toX);

    ObjectAnimator translateYAnimation =
        ObjectAnimator.ofFloat(textView, "y", fromY, toY);

    AnimatorSet set = new AnimatorSet();
    set.setInterpolator(Interpolators.getInterpolator());

    // The text-size change and the movement run in parallel.
    set.playTogether(anim, translateXAnimation, translateYAnimation);

    return set;
  }
}
