/*
 * Animates a MatchFactorBadge between its layout bounds in the start scene and in the end scene.
 * Both capture methods store the view's left, top, right and bottom under "viewBounds".
 * createAnimator then runs the badge's resize animator, which uses the sizes and paddings given to
 * the constructor, in parallel with x and y animators, under the quintic ease.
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

import com.fenveria.lovequiz.CustomViews.MatchFactorBadge;

public class BadgeTransition extends Transition {
  /**
   * The same key is used to store the bounds in captureBounds and to read them in createAnimator.
   */
  private static final String[] propertyNames = {"viewBounds"};

  private int toSize;
  private int fromSize;
  private int fromPadding;
  private int toPadding;

  public BadgeTransition(int fromSize, int toSize, int fromPadding, int toPadding) {
    this.fromSize = fromSize;
    this.toSize = toSize;
    this.fromPadding = fromPadding;
    this.toPadding = toPadding;
  }

  public String[] getTransitionProperties() {
    return propertyNames;
  }

  private void captureBounds(TransitionValues transitionValues) {

    View view = transitionValues.view;

    Rect rect = new Rect();
    // These are layout positions relative to the parent and leave out any translation;
    // createAnimator adds the translation back.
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

    // There is no animation when the view is missing from either scene.
    if (startValues == null || endValues == null) {
      return null;
    }

    // Both ends must be badges. Only the start view is animated, and the end view supplies nothing
    // but its bounds.
    if (!(startValues.view instanceof MatchFactorBadge) || !(endValues.view instanceof MatchFactorBadge)) {
      return null;
    }

    MatchFactorBadge badge = (MatchFactorBadge)startValues.view;

    Rect fromRect = (Rect)startValues.values.get("viewBounds");
    Rect toRect = (Rect)endValues.values.get("viewBounds");

    // Resize the badge along with its size and padding while it moves
    Animator anim = badge.createResizeAnimator(
            fromRect.height(),
            fromRect.width(),
            toRect.height(),
            toRect.width(),
        fromSize,
        toSize,
        fromPadding,
            toPadding
    );

    // The start point includes the current translation, while the end point rounds it to a whole
    // pixel. For example, with left 10, translationX 2.6 and end left 40: fromX = 12.6 and toX =
    // 43.
    float fromX = fromRect.left + badge.getTranslationX();
    float fromY = fromRect.top + badge.getTranslationY();

    float toX = toRect.left + Math.round(badge.getTranslationX());
    float toY = toRect.top + Math.round(badge.getTranslationY());

    ObjectAnimator translateXAnimation =
        ObjectAnimator.ofFloat(badge, "x", fromX, toX);

    ObjectAnimator translateYAnimation =
        ObjectAnimator.ofFloat(badge, "y", fromY, toY);

    AnimatorSet set = new AnimatorSet();
    set.setInterpolator(Interpolators.getInterpolator());

    // Resize and movement run in parallel, so the badge changes size while it travels.
    set.playTogether(anim, translateXAnimation, translateYAnimation);

    return set;
  }
}
