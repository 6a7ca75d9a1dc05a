/*
 * Builds Android view animations and framework transition sets. The two layout-animation factories
 * fade each child in over 150 ms while it slides by 10% of its own size, and the fade-in set uses
 * 300 ms. createTransitionSet checks an ActivityTransition for each known key and adds one
 * transition per key present, all with the given duration. For a return transition it swaps start
 * and end values. Status-bar and navigation-bar backgrounds are excluded from the set.
 */
package com.fenveria.lovequiz.transition;

import android.transition.ChangeBounds;
import android.transition.TransitionSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;

import com.fenveria.lovequiz.transition.Transitions.ActivityTransition;
import com.fenveria.lovequiz.transition.Transitions.TransitionKey;
import com.fenveria.lovequiz.transition.Transitions.ValuePair;

/**
 * Factory for list layout animations and for activity transition sets built from a
 * Transitions.ActivityTransition.
 */
public class AnimationPresets {

    /**
     * The shared quintic ease, fetched once when the class loads.
     */
    private static final Interpolator interpolator = Interpolators.getInterpolator();

    public static LayoutAnimationController fadeSlideInLayoutAnimation() {

        AnimationSet animationSet = new AnimationSet(true);

        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(150);
        alphaAnimation.setInterpolator(interpolator);
        animationSet.addAnimation(alphaAnimation);

        // The y offset runs from 10% of the child's own height to 0, so each child rises into
        // place.
        Animation slideAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        slideAnimation.setDuration(150);
        slideAnimation.setInterpolator(interpolator);
        animationSet.addAnimation(slideAnimation);

        // With a delay of 0.2, each child starts 0.2 × 150 = 30 ms after the one before it.
        LayoutAnimationController controller =
            new LayoutAnimationController(animationSet, 0.2f);

        return controller;
    }

    public static LayoutAnimationController fadeSlideLeftLayoutAnimation() {

        AnimationSet animationSet = new AnimationSet(true);

        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(150);
        alphaAnimation.setInterpolator(interpolator);
        animationSet.addAnimation(alphaAnimation);

        // The x offset runs from 10% of the child's width to 0, so each child slides in leftward
        // from the right.
        Animation slideAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        slideAnimation.setDuration(150);
        slideAnimation.setInterpolator(interpolator);
        animationSet.addAnimation(slideAnimation);

        LayoutAnimationController controller =
            new LayoutAnimationController(animationSet, 0.2f);

        return controller;
    }

    public static AnimationSet fadeInAnimationSet() {

        AnimationSet animationSet = new AnimationSet(true);

        Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        // Twice the 150 ms used by the list animations.
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(interpolator);
        animationSet.addAnimation(alphaAnimation);

        return animationSet;
    }

    /**
     * duration is applied to every transition added. returnTransition swaps start and end values
     * for the keys that carry a ValuePair, and the badge transition uses fixed sizes.
     */
    public static TransitionSet createTransitionSet(int duration, ActivityTransition activityTransition, boolean returnTransition) {

        TransitionSet transitionSet = new TransitionSet();

        // The forward transition animates radius start→end with padding 0→4; the return transition
        // reverses both, using radius end→start and padding 4→0.
        if (activityTransition.containsKey(TransitionKey.IMAGE_RADIUS)) {

            ValuePair<Integer> pair = activityTransition.<Integer>getValue(TransitionKey.IMAGE_RADIUS);

            android.transition.Transition customTransition = null;

            if (!returnTransition) {
                customTransition = new CircularImageTransition(pair.getStartValue(), pair.getEndValue(), 0, 4);
            } else {
                customTransition = new CircularImageTransition(pair.getEndValue(), pair.getStartValue(), 4, 0);
            }

            // No interpolator is set here; CircularImageTransition puts the quintic ease on its
            // own animator set.
            customTransition.setDuration(duration);
            transitionSet.addTransition(customTransition);
        }

        if (activityTransition.containsKey(TransitionKey.TEXT_SIZE)) {

            ValuePair<Float> pair = activityTransition.<Float>getValue(TransitionKey.TEXT_SIZE);

            android.transition.Transition customTransition = null;

            if (!returnTransition) {
                customTransition = new TextSizeTransition(pair.getStartValue(), pair.getEndValue());
            } else {
                customTransition = new TextSizeTransition(pair.getEndValue(), pair.getStartValue());
            }

            customTransition.setDuration(duration);
            transitionSet.addTransition(customTransition);
        }

        // A padding of 0→0 means only the bounds and position animate, with no padding change.
        if (activityTransition.containsKey(TransitionKey.ONLY_TRANSFORM)) {

            android.transition.Transition customTransition = null;

            customTransition = new TransformTransition(0, 0);
            customTransition.setDuration(duration);
            customTransition.setInterpolator(Interpolators.getInterpolator());


            transitionSet.addTransition(customTransition);
        }

        if (activityTransition.containsKey(TransitionKey.SIMPLE_BOUNDS)) {

            android.transition.Transition customTransition = null;

            customTransition = new ChangeBounds();
            customTransition.setDuration(duration);
            customTransition.setInterpolator(Interpolators.getInterpolator());
            transitionSet.addTransition(customTransition);
        }

        // This is the same transition class as above, but its padding comes from the
        // ActivityTransition pair.
        if (activityTransition.containsKey(TransitionKey.TRANSFORM_AND_PADDING)) {

            ValuePair<Integer> pair = activityTransition.<Integer>getValue(TransitionKey.TRANSFORM_AND_PADDING);

            android.transition.Transition customTransition = null;

            if (!returnTransition) {
                customTransition = new TransformTransition(pair.getStartValue(), pair.getEndValue());
            } else {
                customTransition = new TransformTransition(pair.getEndValue(), pair.getStartValue());
            }

            customTransition.setDuration(duration);
            customTransition.setInterpolator(Interpolators.getInterpolator());

            transitionSet.addTransition(customTransition);
        }

        if (activityTransition.containsKey(TransitionKey.BADGE)) {

            android.transition.Transition customTransition = null;

            // The badge grows from size 11 to 14 on entry and shrinks from 14 to 11 on return,
            // with no padding change.
            if (!returnTransition) {
                customTransition = new BadgeTransition(11, 14, 0, 0);
            } else {
                customTransition = new BadgeTransition(14, 11, 0, 0);
            }

            customTransition.setDuration(duration);
            customTransition.setInterpolator(Interpolators.getInterpolator());
            transitionSet.addTransition(customTransition);
        }

        // These system backgrounds are left out so they do not take part in the shared-element
        // animation.
        transitionSet.excludeTarget(android.R.id.statusBarBackground, true);
        transitionSet.excludeTarget(android.R.id.navigationBarBackground, true);

        return transitionSet;
    }
}
