/*
 * A ViewPager whose swipe handling stays off until setPagingEnabled(true), so until then pages
 * change only from code. Its page-change scroll can be given a custom interpolator with a fixed
 * duration. Touch events are passed to ViewPager only while paging is enabled, and errors from
 * that handling are logged, with the event reported as not consumed.
 */
package com.fenveria.lovequiz.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class EnhancedViewPager extends ViewPager {

    public EnhancedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * False by default, so a new pager ignores swipes.
     */
    private boolean pagingEnabled = false;
    private DurationScroller scroller=null;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            if (this.pagingEnabled) {
                return super.onInterceptTouchEvent(event);
            }
        }catch (Exception e){
            Log.e("EnhancedViewPager", e.getMessage(), e);
        }
        // Returning false leaves the touch to the children.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            if (this.pagingEnabled) {
                return super.onTouchEvent(event);
            }
        }catch (Exception e){
            Log.e("EnhancedViewPager", e.getMessage(), e);
        }
        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }

    public void setScrollBehavior(Interpolator interpolator) {
        try {
            // Replaces the pager's internal scroller field via reflection
            Class<?> cls = ViewPager.class;
            // If the field cannot be found or set, the error is logged and the pager keeps its own
            // scroller.
            Field mScroller = cls.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new DurationScroller(getContext(), interpolator);
            mScroller.set(this, scroller);
        } catch (Exception e) {
            Log.e("EnhancedViewPager", e.getMessage(), e);
        }
    }

    private class DurationScroller extends Scroller {
        /**
         * Every scroll lasts this many milliseconds, because both startScroll overloads ignore any
         * duration passed in.
         */
        private int duration = 250;
        
        private DurationScroller(Context context, Interpolator inter) {
            super(context, inter);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
