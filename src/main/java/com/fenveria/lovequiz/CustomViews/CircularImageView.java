/*
 * Draws its image as a centred square clipped to a rounded rectangle, a full circle when the
 * circle attribute is set, optionally inset, filled behind with a border colour and faded in.
 * Bitmaps are painted through a BitmapShader whose matrix scales and centres them to cover the
 * square, while vector drawables are clipped and drawn directly. The size, bounds and shader are
 * rebuilt by updateShader from the size-change, pre-draw and image-setter paths. onDraw only
 * paints once both a size and a drawable are known. createResizeAnimator animates the layout size,
 * corner radius and inset, and relays out the parent on every frame.
 */
package com.fenveria.lovequiz.CustomViews;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.fenveria.lovequiz.StyleableIds;
import com.fenveria.lovequiz.transition.Interpolators;

public class CircularImageView extends AppCompatImageView implements ViewTreeObserver.OnPreDrawListener, ViewTreeObserver.OnGlobalLayoutListener, ValueAnimator.AnimatorUpdateListener {
    private Context context;
    /**
     * Gets its values, a 350 ms duration and this view as update listener only in
     * setupFadeAnimation, and only when fade-in is enabled.
     */
    private ValueAnimator fadeAnimator = new ValueAnimator();
    private BitmapShader shader;
    private Bitmap bitmap;
    private ViewTreeObserver treeObserver;
    private Matrix matrix = new Matrix();
    /**
     * Pixels removed from each side of the square in computeBounds; it comes from the inset
     * attribute or from the resize animator.
     */
    private float inset;
    private float cornerRadius;
    private boolean circle;
    /**
     * The size recorded in updateShader and onPreDraw; onDraw draws nothing while either value is
     * zero.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Bitmap size cached for updateMatrix; it stays zero until a bitmap has gone through
     * updateShader, and while it is zero onDraw skips bitmap drawables.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    /**
     * Alpha handed to bitmapPaint on each bitmap draw, in the range 0 to 255 and driven by the
     * fade animator.
     */
    private int alpha = 0xFF;
    private boolean fadeIn;
    /**
     * Set once onPreDraw sees a positive width; it guards the one-time circle radius setup.
     */
    private boolean sized;
    private int borderColor;
    private float borderWidth;
    /**
     * Square drawing area from computeBounds, shared by the border fill, the clip path, the vector
     * drawable bounds and the shader matrix.
     */
    private RectF bounds = new RectF();
    private Path clipPath = new Path();
    private Paint bitmapPaint = new Paint();
    private Paint borderPaint = new Paint();

    public CircularImageView(Context context) {
        super(context);
        init();
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        // Attributes are read after init, so the fade setup sees the fadeIn value; the
        // one-argument constructor skips this and keeps full alpha with no fade.
        readAttributes(attrs, 0);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttributes(attrs, defStyleAttr);
    }

    private void init() {
        try {
            context = getContext();
            // Null when the view is not hosted directly by an Activity context
            Activity activity;
            activity = context instanceof Activity ? (Activity) context : null;
            if (treeObserver == null)
                treeObserver = getViewTreeObserver();
            // The observer is captured once here, and listeners are only added while it is alive.
            if(treeObserver.isAlive()) {
                treeObserver.addOnPreDrawListener(this);
                treeObserver.addOnGlobalLayoutListener(this);
            }
            bitmapPaint.setAntiAlias(true);
            // Starts transparent; onDraw overwrites this with the alpha field before every bitmap
            // draw.
            bitmapPaint.setAlpha(0);
            borderPaint.setAntiAlias(true);
        } catch (Exception exception) {
            // Any failure during setup is logged, and construction continues.
            Log.e("CircularImageView", exception.getMessage(), exception);
        }
    }

    /**
     * Measures the parent synchronously, bounded by its current size, and lays it out at its
     * current position, so each resize-animator frame's new layout params are applied at once; it
     * then invalidates this view.
     */
    private void relayoutParent() {
        View parentView = ((View) CircularImageView.this.getParent());
        parentView.measure(View.MeasureSpec.makeMeasureSpec(parentView.getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentView.getHeight(), MeasureSpec.AT_MOST));
        parentView.layout(parentView.getLeft(), parentView.getTop(), parentView.getRight(), parentView.getBottom());
        CircularImageView.this.invalidate();
    }

    private void redraw() {
        this.invalidate();
    }

    /**
     * Sets up the border paint, then stops until a bitmap is stored. Rebuilds the shader, bounds and matrix from the
     * current size, so it has to run again whenever size, inset or bitmap changes.
     */
    private void updateShader() {
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.FILL);
        if (bitmap == null)
            return;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        viewWidth = getWidth();
        viewHeight = getHeight();
        bounds = computeBounds();
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        bitmapPaint.setShader(shader);
        // Must follow the size and bitmap fields assigned above, which updateMatrix reads.
        updateMatrix();
    }

    private void setupFadeAnimation() {
        // Without fade-in the bitmap draws at full alpha; with it, the bitmap starts invisible
        // until the animator runs from 0 to 255 over 350 ms.
        alpha = fadeIn ? 0 : 255;
        if (fadeIn) {
            fadeAnimator.setIntValues(0, 255);
            fadeAnimator.setDuration(350);
            fadeAnimator.addUpdateListener(this);
        }
    }

    /**
     * Scales the bitmap to cover the bounds: the relatively shorter side fills the square, and the
     * other side overflows equally at both ends. Example: bounds 100x100 at (0,0) and a 200x100
     * bitmap; 200*100 > 100*100, so scale = 100/100 = 1 and dx = (100 - 200) * 0.5 = -50, shifting
     * the image left to show its middle.
     */
    private void updateMatrix() {
        float dx = 0;
        float dy = 0;
        final float scale;
        if (bitmapWidth * bounds.height() > bounds.width() * bitmapHeight) {
            scale = bounds.height() / (float) bitmapHeight;
            dx = (bounds.width() - bitmapWidth * scale) * 0.5f;
        } else {
            scale = bounds.width() / (float) bitmapWidth;
            dy = (bounds.height() - bitmapHeight * scale) * 0.5f;
        }
        matrix.setScale(scale, scale);
        // 0.5 is added to each offset and the result is cast to int before the bounds origin is
        // added, so -50 becomes (int)(-49.5) = -49.
        matrix.postTranslate((int) (dx + 0.5f) + bounds.left, (int) (dy + 0.5f) + bounds.top);
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each animator frame stores the new alpha and invalidates; onDraw applies it.
        alpha = (Integer) animation.getAnimatedValue();
        redraw();
    }

    @Override
	protected void onDraw(Canvas canvas) {
        try {
            // Only VectorDrawable and BitmapDrawable images are painted; any other drawable type
            // gets the border fill alone, since super.onDraw is never called.
            Drawable drawable = getDrawable();
            if (drawable == null)
                return;
            // viewWidth and viewHeight stay zero until updateShader or onPreDraw has run on a
            // laid-out view.
            if (viewWidth == 0 || viewHeight == 0)
                return;
            // The fill uses borderPaint, in the border colour, over the whole rounded square
            // underneath the image.
            if (borderWidth == 0)
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
            // Vector drawables bypass the shader: they are clipped to the rounded square and
            // stretched to the bounds shrunk by borderWidth on each side.
            if (drawable instanceof VectorDrawable) {
                clipPath.reset();
                clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
                canvas.clipPath(clipPath);
                RectF drawableBounds = new RectF(bounds);
                drawableBounds.inset(borderWidth, borderWidth);
                drawable.setBounds(toRect(drawableBounds));
                drawable.draw(canvas);
            } else if (drawable instanceof BitmapDrawable) {
                // Bitmap drawables draw only through the shader, built from the bitmap that
                // setImageDrawable stores.
                if (bitmapWidth == 0 || bitmapHeight == 0)
                    return;
                bitmapPaint.setAlpha(alpha);
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, bitmapPaint);
            }
        } catch (Exception exception) {
            Log.e("CircularImageView", exception.getMessage(), exception);
        }
	}

    @Override
    public void onGlobalLayout() {
        // Sets the circle radius from the first positive width and then removes itself. It leaves
        // sized unset, so onPreDraw may set the radius again. Example: a width of 101 gives a
        // radius of 50 by integer division.
        if (!sized) {
            if (viewWidth > 0) {
                if (circle)
                    cornerRadius = viewWidth / 2;
                if(treeObserver.isAlive())
                    treeObserver.removeOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
	public boolean onPreDraw() {
        // Bounds and size are refreshed before the one-time radius setup, so updateShader below
        // works on the current layout.
        bounds = computeBounds();
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (!sized) {
            if (viewWidth > 0) {
                if (circle)
                    cornerRadius = viewWidth / 2;
                sized = true;
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        } if(treeObserver.isAlive())
            treeObserver.removeOnPreDrawListener(this);
        updateShader();
        // Returning true lets the current frame draw.
        return true;
    }

    @Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the bounds and shader for the new size; updateShader reads getWidth and
        // getHeight rather than w and h.
        updateShader();
        super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
        // Calls from other threads are logged and dropped, leaving the image unchanged.
        if (!UiThreadChecker.isOnMainThread()) {
            Log.e("CircularImageView", "You are not the ui thread!");
            return;
        } this.bitmap = bitmap;
        // The shader is built before the superclass stores the image, so the next draw uses the
        // new bitmap.
        updateShader();
        super.setImageBitmap(bitmap);
        if (fadeIn) {
            if (fadeAnimator != null) {
                // A fade already in progress keeps running; otherwise the fade starts again from
                // alpha 0.
                if (!fadeAnimator.isRunning())
                    fadeAnimator.start();
            }
        }
	}

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!UiThreadChecker.isOnMainThread()) {
            Log.e("CircularImageView", "You are not the ui thread!");
            return;
        }
        super.setImageDrawable(drawable);
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Before this class's field initializers have run, for example when the superclass
            // constructor sets an image, borderPaint is still null and the shader update is
            // skipped; a later updateShader picks up the stored bitmap.
            if (borderPaint != null)
                updateShader();
        }
    }

    /**
     * Returns the largest square centred in the padded area, shrunk by inset on every side.
     * Example: a 200x100 view with no padding and inset 10 gives side 100, left 50 and top 0, so
     * (50,0,150,100), which becomes (60,10,140,90) after the inset.
     */
    private RectF computeBounds() {
        RectF bounds = new RectF();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int sideLength = Math.min(availableWidth, availableHeight);
        float left = getPaddingLeft() + (availableWidth - sideLength) / 2f;
        float top = getPaddingTop() + (availableHeight - sideLength) / 2f;
        bounds.set(left, top, left + sideLength, top + sideLength);
        bounds.inset(inset, inset);
        return bounds;
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr) {
        // Indices follow the StyleableIds.CircularImageView array: 0 circle, 1 border colour, 2
        // inset, 3 fade-in, 4 border width, 5 corner radius.
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                StyleableIds.CircularImageView, defStyleAttr, 0);

        try {
            cornerRadius = array.getDimension(5, 0.0f);
        } catch (UnsupportedOperationException ex) {
            cornerRadius = 0.0f;
        }

        try {
            inset = array.getDimension(2, 0.0f);
        } catch (UnsupportedOperationException ex) {
            inset = 0.0f;
        }

        try {
            // Defaults to opaque white when the colour is unset or cannot be read.
            borderColor = array.getColor(1, 0xFFFFFFFF);
        } catch (UnsupportedOperationException ex) {
            borderColor = 0xFFFFFFFF;
        }

        try {
            borderWidth = array.getDimension(4, 0.0f);
        } catch (UnsupportedOperationException ex) {
            borderWidth = 0.0f;
        }

        circle = array.getBoolean(0, false);
        fadeIn = array.getBoolean(3, false);
        // The TypedArray is recycled before setupFadeAnimation, which only needs the fadeIn field.
        array.recycle();
        setupFadeAnimation();
    }

    private static class UiThreadChecker {
        private static boolean isOnMainThread() {
            // A thread without a Looper gets null, so it counts as off the main thread.
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * Casting truncates each edge toward zero, so 10.7 becomes 10.
     */
    private Rect toRect(RectF bounds) {
        final int left = (int) bounds.left;
        final int top = (int) bounds.top;
        final int right = (int) bounds.right;
        final int bottom = (int) bounds.bottom;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Hides the bitmap until the alpha changes again, for example through the next fade started in
     * setImageBitmap.
     */
    public void resetAlpha() {
        alpha = 0;
        redraw();
    }

    /**
     * Height animates from from_height to to_height, and width from from_width to
     * to_width. Radius values are pixels, while insets are converted from dp to px. Every
     * update relays out the parent.
     */
    public Animator createResizeAnimator(int from_height, int from_width, final int to_height, final int to_width, int from_radius, final int to_radius, float from_inset, final float to_inset) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(Interpolators.getInterpolator());
        ValueAnimator heightAnimator = ValueAnimator.ofInt(from_height, to_height);
        ValueAnimator widthAnimator = ValueAnimator.ofInt(from_width, to_width);
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = CircularImageView.this.getLayoutParams();
                layoutParams.height = val;
                // Writing the params back through setLayoutParams requests a layout, and
                // relayoutParent then applies it at once.
                CircularImageView.this.setLayoutParams(layoutParams);
                relayoutParent();
            }
        });
        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int val = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = CircularImageView.this.getLayoutParams();
                layoutParams.width = val;
                CircularImageView.this.setLayoutParams(layoutParams);
                relayoutParent();
            }
        });
        //border radius animation
        ValueAnimator borderRadius = ValueAnimator.ofFloat(from_radius, to_radius);
        borderRadius.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // onDraw reads the radius directly, so the invalidate in relayoutParent shows it
                // on the next draw.
                cornerRadius = (Float) valueAnimator.getAnimatedValue();
                relayoutParent();
            }
        });
        //size inset animation
        ValueAnimator imgSize = ValueAnimator.ofFloat(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, from_inset, getResources().getDisplayMetrics()), TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, to_inset, getResources().getDisplayMetrics()));
        imgSize.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The inset only reaches the drawing when computeBounds runs again, through
                // updateShader or onPreDraw.
                inset = (Float) valueAnimator.getAnimatedValue();
                relayoutParent();
            }
        });
        animatorSet.setupStartValues();
        // The four animators start together.
        animatorSet.playTogether(heightAnimator, widthAnimator, borderRadius, imgSize);
        return animatorSet;
    }
}
