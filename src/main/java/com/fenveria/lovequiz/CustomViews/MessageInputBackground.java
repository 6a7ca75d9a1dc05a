/*
 * A LinearLayout that paints a white rounded rectangle with a thin light gray outline behind its
 * children. onSizeChanged recomputes the bounds, and onDraw reads them to draw the fill and then
 * an inset stroke with the same corner radius.
 */
package com.fenveria.lovequiz.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.util.MathUtils;

public class MessageInputBackground extends LinearLayout {
  private RectF bounds = new RectF();
  private Paint fillPaint;
  private Paint strokePaint;
  private float cornerRadius;
  private float strokeWidth;

  public MessageInputBackground(Context context) {
    super(context);
    initView();
  }

  public MessageInputBackground(Context context, AttributeSet attrs) {
    super(context, attrs);
    initView();
  }

  public MessageInputBackground(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initView();
  }

  private RectF copyRect(RectF area) {
    return new RectF(area);
  }

  private RectF computeBounds() {
    RectF rect = new RectF();
    rect.set(0, 0, getWidth(), getHeight());
    return rect;
  }

  private float computeCornerRadius() {
    // The 50dp radius is cut to half the height to give pill ends, then passed to
    // MathUtils.clampFloat with 0 and 100. At a height of 40 px and a radius of 100 px, the value
    // passed in is 20.
    return MathUtils.clampFloat(Math.min(cornerRadius, getHeight() / 2), 0, 100);
  }

  private void initView() {
    cornerRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()
    );
    strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()
    );
    //Initialize fill paint
    fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(Color.WHITE);
    // Initialize stroke paint
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setColor(getResources().getColor(R.color.light_gray));
    strokePaint.setStrokeWidth(strokeWidth);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    // The view has no size yet at this point, so the bounds stay 0 x 0 until onSizeChanged runs.
    bounds = computeBounds();
    // Layouts skip onDraw by default; without this call the background would never be drawn.
    setWillNotDraw(false);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // onDraw runs before the children are drawn, so these shapes stay underneath them.
    super.onDraw(canvas);
    canvas.drawRoundRect(bounds, computeCornerRadius(), computeCornerRadius(), fillPaint);
    RectF strokedEdgeRect = copyRect(bounds);
    // A stroke straddles its path, so insetting by the full stroke width keeps the outline inside
    // the view's edges.
    strokedEdgeRect.inset(strokeWidth, strokeWidth);
    canvas.drawRoundRect(strokedEdgeRect, computeCornerRadius(), computeCornerRadius(), strokePaint);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    bounds = computeBounds();
  }
}
