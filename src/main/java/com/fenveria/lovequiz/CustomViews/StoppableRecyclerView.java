/*
 * A RecyclerView whose scrolling can be switched off. While it is off, the view stops claiming
 * touch gestures and jumps back to the first item. It must be built with an Activity context.
 */
package com.fenveria.lovequiz.CustomViews;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class StoppableRecyclerView extends RecyclerView {
  private Activity activity;
  private boolean scrollingEnabled = true;

  public StoppableRecyclerView(Context context) {
    super(context);
    activity = (Activity) context;
  }

  public StoppableRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    activity = (Activity) context;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    if (scrollingEnabled) {
      return super.onInterceptTouchEvent(e);
    } else {
      // Never intercepting leaves touches with the children, so a drag does not start a scroll.
      return false;
    }
  }

  public void setScrollingEnabled(boolean enabled) {
    scrollingEnabled = enabled;
    if (!scrollingEnabled) {
      // The scroll is posted to the UI thread, so this method can be called from any thread.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          StoppableRecyclerView.this.scrollToPosition(0);
        }
      });
    }
  }
}
