/*
 * A RecyclerView that adds a fading scroll-to-top button, a lock that stops it from taking drags,
 * and scroll direction and state reports to a listener. A private OnScrollListener tracks the
 * first and last visible positions and the summed vertical offset. These values decide when the
 * button fades in or out and when a pending scrollToTop callback fires. scrollToTop may be called
 * from any thread, because off the main thread it re-posts its work through the hosting Activity.
 * The adapter and layout manager it relies on are cached by the overridden setters.
 */
package com.fenveria.lovequiz.Recycler;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.transition.Interpolators;

public class EnhancedRecyclerView extends RecyclerView implements View.OnClickListener, Animator.AnimatorListener {

    private RecyclerView.LayoutManager layoutManager;
    private VerticalScrollListener verticalScrollListener;
    private RecyclerView.Adapter adapter;
    private View scrollTopButton;
    /**
     * True from a fade request until that animation ends. While it is set, further fade requests
     * are dropped.
     */
    private boolean animating;
    private boolean scrollingEnabled = true;
    /**
     * Set by lock(). It blocks touch interception and the button fade updates in onScrolled.
     */
    private boolean dragLocked = false;
    private boolean scrollToEnabled = false;
    private Activity activity;
    /**
     * Sum of every dy since the last completed scroll to top, and reset only when one completes.
     */
    private int scrollOffset;

    /**
     * A Handler built without a Looper binds to the thread that constructs the view; it runs the
     * delayed hide task.
     */
    private Handler handler = new Handler();
    private Runnable hideButtonTask = new HideButtonTask();
    private ScrollTopCallback scrollTopCallback;
    private boolean scrollingToTop;

    /**
     * Refreshed only in onScrolled. It is -1 when the layout manager finds no visible item.
     */
    private int firstVisiblePosition,lastVisiblePosition;
    private ScrollListener scrollListener = new ScrollListener();
    /**
     * Holds the last non-null direction passed to notifyScrollState.
     */
    private ScrollDirection scrollDirection = ScrollDirection.NONE;

    public enum ScrollDirection {
        NONE,
        UP,
        DOWN,
        LEFT,
        RIGHT
    }

    public enum ScrollState {
        IDLE,
        DRAGGING,
        SETTLING
    }


    public EnhancedRecyclerView(Context context) {
        super(context);
        setup(context);
    }

    public EnhancedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public EnhancedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Runs from every constructor. The cast is the first step, so a non-Activity context skips the
     * listener registration and cache settings, and the error is only logged. Layout manager and
     * adapter are usually still null here and get cached later by the setters.
     */
    private void setup(Context context)
    {
       try{
            activity = (Activity) context;
            layoutManager = getLayoutManager();
            adapter = getAdapter();
            // Removing before adding keeps the listener registered once.
            removeOnScrollListener(scrollListener);
            addOnScrollListener(scrollListener);

            // Keeps up to 25 off-screen item views for reuse before they go to the shared recycled
            // pool.
            setItemViewCacheSize(25);

            setDrawingCacheEnabled(true);

       }catch (Exception e){
           Log.e(EnhancedRecyclerView.class.getSimpleName(), e.getMessage(), e);
       }
    }

    public void unlock(){
        dragLocked = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Override
    public void onAnimationStart(Animator animation) {
        animating = true;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if(scrollTopButton != null){
            // An alpha of at least 0.9 means the button is fully or nearly faded in, so taps on a
            // hidden or fading button do nothing.
            if(id == scrollTopButton.getId() && scrollTopButton.getAlpha() >= 0.9){
                setScrollTopVisible(false);
                scrollToTop(null);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Returning false leaves touches to the child views, so the list will not start a drag
        // while it is locked or has scrolling disabled.
        if(!dragLocked && scrollingEnabled){
            return super.onInterceptTouchEvent(e);
        }
        return false;
    }

    /**
     * scrollToEnabled is never set to true in this class, so absolute scrollTo calls are ignored.
     */
    @Override
    public void scrollTo(int x, int y) {
        if(scrollToEnabled)
            super.scrollTo(x, y);
    }

    /**
     * Only the first non-null adapter is cached. A later adapter still reaches super, but
     * scrollToTop keeps using the cached one.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if(this.adapter == null){
            this.adapter = adapter;
        }
    }

    /**
     * Same rule as setAdapter: onScrolled and scrollToTop use the first non-null layout manager.
     */
    @Override
    public void setLayoutManager(LayoutManager layoutManager) {
        super.setLayoutManager(layoutManager);
        if(this.layoutManager == null){
            this.layoutManager = layoutManager;
        }
    }

    public void setScrollTopButton(View view)
    {
        // A null view is ignored and any earlier button is kept. The click listener sends taps to
        // onClick.
        if(view != null) {
            scrollTopButton = view;
            scrollTopButton.setOnClickListener(this);
        }
    }

    /**
     * Reset to true whenever a scroll to top completes.
     */
    public void setScrollingEnabled(boolean scrollingEnabled) {
        this.scrollingEnabled = scrollingEnabled;
    }

    public interface VerticalScrollListener
    {
        void onScrollStateChanged(ScrollDirection direction,ScrollState state);
    }

    public interface ScrollTopCallback
    {
        void onScrollTopComplete();
    }

    public void setVerticalScrollStateListener(VerticalScrollListener listener) {
        verticalScrollListener = listener;
    }

    public boolean isLocked(){
        return dragLocked;
    }

    public void lock(){dragLocked = true;}

    /**
     * Setting animating before start blocks a second request until onAnimationEnd clears it. Both
     * fades last 350 ms. Example: a fade-out requested while a fade-in runs is dropped, so the
     * button stays visible until a later request.
     */
    private void setScrollTopVisible(boolean state){
        if(!animating && scrollTopButton != null) {
            animating = true;
            if(state) {
                ViewPropertyAnimator animator = scrollTopButton.animate();
                animator.setListener(this);
                animator.alpha(1.0f);
                animator.setDuration(350);
                animator.setInterpolator(Interpolators.getInterpolator());
                animator.start();
            }
            if(!state) {
                ViewPropertyAnimator animator = scrollTopButton.animate();
                animator.setListener(this);
                animator.alpha(0f);
                animator.setDuration(350);
                animator.setInterpolator(Interpolators.getInterpolator());
                animator.start();
            }

        }
    }

    /**
     * The callback, possibly null, replaces any pending one. It fires at once when the list is
     * already at the top, or later from ScrollListener once scrolling is idle at position 0.
     */
    public void scrollToTop(final ScrollTopCallback callback){

        scrollTopCallback = callback;

        // Off the main thread the work is posted through the Activity. With no Activity the work
        // is dropped, but the callback stays stored.
        if(!MainThreadCheck.isMainThread()){
            runOnMainThread(new Runnable(){
                @Override
                public void run() {
                    // Same steps as the main-thread path, but firstVisiblePosition is read when
                    // the Runnable runs on the UI thread, not when it was posted.
                    if(firstVisiblePosition <= 0){
                        if(scrollTopCallback != null)
                            scrollTopCallback.onScrollTopComplete();
                        scrollingToTop = false;
                        scrollingEnabled = true;
                        scrollTopCallback = null;
                        return;
                    }

                    if (adapter != null && layoutManager != null) {
                        // far down long lists: jump close to the top first, then smooth scroll
                        if (firstVisiblePosition >= 22 && adapter.getItemCount() >= 22) {
                            stopScroll();
                            layoutManager.scrollToPosition(22);
                            layoutManager.smoothScrollToPosition(EnhancedRecyclerView.this, null, 0);
                        } else {
                            stopScroll();
                            layoutManager.smoothScrollToPosition(EnhancedRecyclerView.this, null, 0);
                        }
                    }

                    if(scrollTopButton != null){
                        setScrollTopVisible(false);
                    }
                }
            });
            return;
        }

        // firstVisiblePosition is updated only in onScrolled, so before any scroll it is 0 and
        // this returns immediately. An empty list reports -1 (nothing to scroll), which counts as
        // the top as well; otherwise the callback would wait for a scroll that never comes.
        if(firstVisiblePosition <= 0){
            if(scrollTopCallback != null)
                scrollTopCallback.onScrollTopComplete();
            scrollingEnabled = true;
            scrollTopCallback = null;
            return;
        }

        if(adapter != null && layoutManager != null) {
            // Example: with the first visible item at 300, the list jumps to 22 and then animates
            // across 22 items. With the first visible item at 10, it animates the whole way.
            if(firstVisiblePosition >= 22 && adapter.getItemCount() >= 22){
                // stopScroll ends any fling, so the smooth scroll starts from rest.
                stopScroll();
                layoutManager.scrollToPosition(22);
                layoutManager.smoothScrollToPosition(EnhancedRecyclerView.this, null, 0);
            }else{
                stopScroll();
                layoutManager.smoothScrollToPosition(EnhancedRecyclerView.this, null, 0);
            }
        }

        if(scrollTopButton != null){
            setScrollTopVisible(false);
        }
    }

    /**
     * Posted by ScrollListener 3000 ms after the latest scroll state change.
     */
    private class HideButtonTask implements Runnable {

        @Override
        public void run() {
            setScrollTopVisible(false);
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            switch(newState){
                case RecyclerView.SCROLL_STATE_IDLE:
                    notifyScrollState(null, ScrollState.IDLE);
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    notifyScrollState(null, ScrollState.DRAGGING);
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    notifyScrollState(null, ScrollState.SETTLING);
                    break;
            }

            // Removing before posting keeps only one hide pending. The button therefore fades 3000
            // ms after the last state change, unless onScrolled shows it again afterwards.
            if(handler != null && hideButtonTask != null){
                handler.removeCallbacks(hideButtonTask);
                handler.postDelayed(hideButtonTask,3000);
            }

            if(scrollTopCallback != null){
                // Completion needs both idle and position 0. An idle stop elsewhere, for example
                // after a drag interrupts the smooth scroll, leaves the callback pending.
                if(newState == RecyclerView.SCROLL_STATE_IDLE && firstVisiblePosition == 0){
                    scrollTopCallback.onScrollTopComplete();
                    scrollTopCallback = null;
                    scrollingEnabled = true;
                    scrollOffset = 0;
                }
            }

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

            scrollOffset += dy;

            if(dy > 0){
                notifyScrollState(ScrollDirection.DOWN, ScrollState.DRAGGING);
            }
            else if(dy < 0){
                notifyScrollState(ScrollDirection.UP,ScrollState.DRAGGING);
            }else{
                // onScrolled reports dy of 0 after a layout pass rather than during motion, and
                // such calls are reported as NONE and IDLE.
                notifyScrollState(ScrollDirection.NONE,ScrollState.IDLE);
            }

            if(layoutManager != null) {
                if(layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager layout = (LinearLayoutManager) layoutManager;
                    firstVisiblePosition = layout.findFirstVisibleItemPosition();
                    lastVisiblePosition = layout.findLastVisibleItemPosition();
                }
                if(layoutManager instanceof GridLayoutManager){
                    GridLayoutManager layout = (GridLayoutManager)layoutManager;
                    firstVisiblePosition = layout.findFirstVisibleItemPosition();
                    lastVisiblePosition = layout.findLastVisibleItemPosition();
                }
            }

            if(scrollTopButton != null) {
                if(!dragLocked) {
                    // The button fades in once position 9 or later is the first visible item. It
                    // fades out at position 8 or less, including -1 for an empty list.
                    if(firstVisiblePosition > 8) {
                        setScrollTopVisible(true);
                    }else{
                        setScrollTopVisible(false);
                    }
                }
            }
        }
    }

    private static class MainThreadCheck {
        private static boolean isMainThread(){
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * Does nothing when there is no Activity or no Runnable.
     */
    private void runOnMainThread(Runnable runnable){
        if(activity != null && runnable != null)
            activity.runOnUiThread(runnable);
    }

    /**
     * A null direction, as passed for plain state changes, keeps the last one. So after a downward
     * scroll stops, the listener receives DOWN with IDLE.
     */
    private void notifyScrollState(ScrollDirection direction, ScrollState state)
    {
        if(direction != null)
        if(scrollDirection != direction){
            scrollDirection = direction;
        }

        if(verticalScrollListener != null)
            verticalScrollListener.onScrollStateChanged(scrollDirection, state);
    }

}
