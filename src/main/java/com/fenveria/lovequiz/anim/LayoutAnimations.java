package com.fenveria.lovequiz.anim;

import android.view.animation.LayoutAnimationController;

import com.fenveria.lovequiz.transition.AnimationPresets;

/**
 * Layout animation for the item grids: the same staggered fade and slide-in the lists use.
 */
public class LayoutAnimations {

    public static LayoutAnimationController create() {
        return AnimationPresets.fadeSlideInLayoutAnimation();
    }
}
