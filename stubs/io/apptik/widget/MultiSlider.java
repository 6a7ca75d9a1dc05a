// Stand-in for MultiSlider (io.apptik.widget; not served here): a range slider with one or more draggable thumbs.
package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.ArrayList;

/**
 * A horizontal track from scaleMin to scaleMax with thumbNumber thumbs (default 2). The layout sets
 * these as integer attributes named thumbNumber, scaleMin and scaleMax (defaults 2, 0, 100); they
 * are read by name in any namespace. The first thumb starts at the minimum and the last at the
 * maximum.
 * Dragging a thumb moves it between its neighbours; every change of a thumb's value, by touch or by
 * Thumb.setValue, is reported to the OnThumbValueChangeListener.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    /**
     * One thumb of the slider and its value.
     */
    public class Thumb {
        private int value;

        /**
         * Moves the thumb to value, kept within the slider's range.
         */
        public Thumb setValue(int value) {
            int clamped = Math.max(min, Math.min(max, value));
            if (clamped != this.value) {
                this.value = clamped;
                invalidate();
                notifyValueChanged(this);
            }
            return this;
        }
    }

    private final ArrayList<Thumb> thumbs = new ArrayList<>();
    private int min = 0;
    private int max = 100;
    private OnThumbValueChangeListener listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float thumbRadius;
    private Thumb draggedThumb;

    public MultiSlider(Context context) {
        this(context, null);
    }

    public MultiSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int thumbNumber = 2;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                if ("thumbNumber".equals(name)) {
                    thumbNumber = intAttribute(attrs, i, thumbNumber);
                } else if ("scaleMin".equals(name)) {
                    min = intAttribute(attrs, i, min);
                } else if ("scaleMax".equals(name)) {
                    max = intAttribute(attrs, i, max);
                }
            }
        }
        if (max < min) {
            max = min;
        }
        for (int i = 0; i < Math.max(1, thumbNumber); i++) {
            Thumb thumb = new Thumb();
            thumb.value = (i == 0) ? min : max;
            thumbs.add(thumb);
        }

        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;

        TypedValue accent = new TypedValue();
        int rangeColor = Color.rgb(0xE9, 0x1E, 0x63);
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            rangeColor = accent.data;
        }
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        rangePaint.setColor(rangeColor);
        rangePaint.setStrokeWidth(4 * density);
        rangePaint.setStrokeCap(Paint.Cap.ROUND);
        thumbPaint.setColor(rangeColor);
    }

    /**
     * The value as text, so both a compiled integer and a raw string (an undeclared attribute)
     * are understood.
     */
    private static int intAttribute(AttributeSet attrs, int index, int defaultValue) {
        String value = attrs.getAttributeValue(index);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {

        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public Thumb getThumb(int index) {
        return thumbs.get(index);
    }

    private void notifyValueChanged(Thumb thumb) {
        if (listener != null) {
            listener.onValueChanged(this, thumb, thumbs.indexOf(thumb), thumb.value);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wantedHeight = (int) Math.ceil(thumbRadius * 2 + thumbRadius) + getPaddingTop() + getPaddingBottom();
        int wantedWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
    }

    private float trackLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(int value) {
        if (max == min) {
            return trackLeft();
        }
        return trackLeft() + (trackRight() - trackLeft()) * (value - min) / (float) (max - min);
    }

    private int valueAt(float x) {
        float width = trackRight() - trackLeft();
        if (width <= 0) {
            return min;
        }
        float fraction = Math.max(0f, Math.min(1f, (x - trackLeft()) / width));
        return min + Math.round(fraction * (max - min));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(trackLeft(), cy, trackRight(), cy, trackPaint);

        // One thumb fills from the start, several fill between the first and the last
        float rangeStart = thumbs.size() == 1 ? trackLeft() : xOf(thumbs.get(0).value);
        float rangeEnd = xOf(thumbs.get(thumbs.size() - 1).value);
        canvas.drawLine(rangeStart, cy, rangeEnd, cy, rangePaint);

        for (Thumb thumb : thumbs) {
            canvas.drawCircle(xOf(thumb.value), cy, thumbRadius, thumbPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedThumb = closestThumb(event.getX());
                ViewParent parent = getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                dragTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                dragTo(event.getX());
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = null;
                setPressed(false);
                return true;
            default:
                return false;
        }
    }

    /**
     * The nearest thumb to x; between equally near thumbs (stacked ones) the side of the touch decides.
     */
    private Thumb closestThumb(float x) {
        Thumb closest = thumbs.get(0);
        float best = Float.MAX_VALUE;
        for (Thumb thumb : thumbs) {
            float distance = Math.abs(xOf(thumb.value) - x);
            if (distance < best || (distance == best && x > xOf(thumb.value))) {
                best = distance;
                closest = thumb;
            }
        }
        return closest;
    }

    /**
     * Moves the dragged thumb to the touch position, but not past its neighbours.
     */
    private void dragTo(float x) {
        if (draggedThumb == null) {
            return;
        }
        int index = thumbs.indexOf(draggedThumb);
        int value = valueAt(x);
        if (index > 0) {
            value = Math.max(value, thumbs.get(index - 1).value);
        }
        if (index < thumbs.size() - 1) {
            value = Math.min(value, thumbs.get(index + 1).value);
        }
        draggedThumb.setValue(value);
    }
}
