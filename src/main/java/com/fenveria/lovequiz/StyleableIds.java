package com.fenveria.lovequiz;

/**
 * Attribute id arrays for the app's custom views, as passed to obtainStyledAttributes.
 */
public final class StyleableIds {

    /**
     * CircularImageView attributes by index: 0 circle, 1 borderColor, 2 inset, 3 fadeIn,
     * 4 borderWidth, 5 cornerRadius (declared in res/values/attrs.xml).
     */
    public static final int[] CircularImageView = R.styleable.CircularImageView;

    private StyleableIds() {
    }
}
