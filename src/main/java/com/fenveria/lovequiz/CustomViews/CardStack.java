/*
 * Shows adapter items as a stack of up to three cards that the user drags, flings or taps, while
 * the top card rotates and its accept or dismiss indicator fades in as it moves. setAdapter builds
 * the first cards. Touch events go through a gesture detector whose scroll and fling callbacks
 * move the top card through updateOffset, and an OverScroller stepped from computeScroll carries
 * flings on. On release the card either snaps back through a value animator or, past a threshold,
 * is reported to the listener and removed; the next adapter item is then appended at the back and
 * the cards are re-stacked on the next layout pass. The flags ready, animating, scrolling and
 * touchDown decide which of these paths may run.
 */
package com.fenveria.lovequiz.CustomViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.RelativeLayout;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * A simple card swiper view for Android.
 */
public class CardStack extends RelativeLayout implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Cards front to back: index 0 is the top card the user moves, and sendToBack inserts each new
     * card beneath the others, so this order matches drawing order.
     */
    private ArrayList<View> cardViews = new ArrayList<>();
    private Context context;
    private Activity activity;
    /**
     * Current drag position of the top card in pixels, held within ±1700 horizontally and ±80
     * vertically by updateOffset; rotation follows offsetX.
     */
    private float offsetX = 0f;
    private float offsetY = 0f;
    private float rotation = 0.0f;
    /**
     * loadedCount counts adapter items already turned into cards, so it is also the adapter
     * position of the next card; currentIndex is the position of the card now on top and advances
     * once per swipe.
     */
    private int loadedCount = 0;
    private int currentIndex = 0;
    /**
     * Set only after the first card's first layout; until then onTouch, swipeLeft and swipeRight
     * do nothing.
     */
    private boolean ready = false;
    /**
     * Raised while computeScroll steps a fling, and it blocks swipeLeft and swipeRight.
     */
    private boolean touchDown = false;
    /**
     * True while a finger drags, which keeps computeScroll from stepping the fling scroller.
     */
    private boolean scrolling = false;
    /**
     * Starts true and is cleared 150 ms after setupFirstCard; while set, updateOffset, the gesture
     * callbacks and computeScroll ignore input, so a leaving card cannot be dragged.
     */
    private boolean animating = true;
    /**
     * Goes false once every card has been swiped, and back to true when a snap-back animation
     * ends.
     */
    private boolean tapEnabled = true;

    private Point screenSize;
    private Point firstCardSize;
    private View acceptIndicator;
    private View dismissIndicator;

    private ObjectAnimator fadeOutAnimator;
    private ObjectAnimator swipeAnimator;
    private ValueAnimator snapBackAnimator;
    private OverScroller scroller;
    private GestureDetectorCompat gestureDetector;
    private ArrayAdapter<?> adapter;
    private ViewTreeObserver treeObserver;
    private ItemInteractionListener itemListener;

    /**
     * The context is cast to Activity, so this view must be created with an activity context;
     * clipping is turned off so rotated and translated cards can draw past this layout's bounds.
     */
    public CardStack(Context context) {
        super(context);
        this.context = context;
        this.activity = (Activity) this.context;
        setClipToPadding(false);
        setClipChildren(false);
        setOnTouchListener(this);
    }

    /**
     * Same setup as the one-argument constructor, for inflation from XML.
     */
    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.activity = (Activity) this.context;
        setClipToPadding(false);
        setClipChildren(false);
        setOnTouchListener(this);
    }

    private View getFirstChild() {
        if (cardViews.size() == 0) return null;
        return cardViews.get(0);
    }

    private View getLastChild() {
        return cardViews.get(cardViews.size() - 1);
    }

    /**
     * removeCard detaches a card from the layout and removeCardAt drops it from cardViews; callers
     * run both, in that order, on the top card.
     */
    private void removeCard(View v) {
        removeView(v);
    }

    private void removeCardAt(int index) {
        cardViews.remove(index);
    }

    public ArrayAdapter getAdapter() {
        return adapter;
    }

    private void checkAdapterCount() {
        adapter.getCount();
    }

    /**
     * Appends the next adapter item as the bottom card at half scale; animateStackPosition later
     * grows it to its stack size. Once every adapter item has a card, nothing changes.
     */
    private void addNextCard() {
        if (loadedCount >= adapter.getCount()) {
            //No more cards
            return;
        }

        View v = createCardLayout();
        addCardContent(v, getCardView(loadedCount, v));
        sendToBack(v);

        v.setScaleY(.5f);
        v.setScaleX(.5f);

        loadedCount++;
        if (touchDown) {
            touchDown = false;
        }
        checkAdapterCount();
    }

    /**
     * Wraps each card in a FrameLayout that fills the width with 24 px margins, centered, and
     * records it in cardViews as soon as it is created.
     */
    private View createCardLayout() {
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(24, 24, 24, 24);
        layoutParams.gravity = Gravity.CENTER;
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.setClipToPadding(false);

        cardViews.add(frameLayout);

        return frameLayout;
    }

    /**
     * Asks the adapter for a fresh view each time, with no recycled view, passing the card frame
     * as the parent.
     */
    private View getCardView(int index, View v) {
        return adapter.getView(index, null, (ViewGroup) v);
    }

    private View addCardContent(View v, View card) {
        ViewGroup vg = (ViewGroup) v;
        vg.addView(card);
        vg.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
        return v;
    }

    /**
     * Runs on each draw pass and advances a fling. Once the card is more than 200 px past its own
     * width, the fling stops and onFlingEnd dismisses the card. Otherwise, while no finger drags,
     * the scroller position is copied into the offsets and another frame is requested; when the
     * scroller finishes, the card goes through the same release check as a lifted finger.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (!animating && ready) {
            if (isFlungOffScreen()) {
                animating = true;
                scrolling = false;
                scroller.abortAnimation();
                scroller.forceFinished(true);
                onFlingEnd();
            } else if (!scrolling) {
                if (scroller.computeScrollOffset()) {
                    // override true makes the scroller position replace the offsets rather than be
                    // added as a delta.
                    updateOffset(scroller.getCurrX(), scroller.getCurrY(), true);
                    touchDown = true;
                    ViewCompat.postInvalidateOnAnimation(this);
                } else if (scroller.isFinished()) {
                    scroller.forceFinished(true);
                    scroller.abortAnimation();
                    touchDown = false;
                    onTouchRelease();
                }
            }
        }
    }

    /**
     * Rebuilds the stack from adapter position 0 with up to three cards, hidden and shifted right
     * by 120 dp divided by their order (at density 2: 240, 120 and 80 px). It does nothing with no
     * adapter, an empty adapter, or when currentIndex is already past the end.
     */
    private void initCards() {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }

        if (currentIndex >= adapter.getCount()) {
            return;
        }

        for (View card : cardViews) removeView(card);
        cardViews.clear();
        loadedCount = 0;

        gestureDetector = new GestureDetectorCompat(context, new GestureListener());
        scroller = new OverScroller(this.context);
        scroller.setFriction(0.063750006f);

        // Each card's animator is held by a soft reference and started on the first card's first
        // layout, after which markReady lets input through. Three slots are enough because at most
        // three cards are created.
        final SoftReference[] animators = new SoftReference[3];
        if (adapter.getCount() >= 3) {
            for (int i = 0; i < 3; i++) {
                //Create the card layout
                View v = createCardLayout();
                addCardContent(v, getCardView(loadedCount, v));

                v.setAlpha(0);

                final float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, getContext().getResources().getDisplayMetrics());
                v.setTranslationX(offset / (i + 1));
                animators[i] = new SoftReference(v.animate());
                sendToBack(v);
                loadedCount++;
            }
        } else {
            for (int i = 0; i < adapter.getCount(); i++) {
                //Create the card layout
                View v = createCardLayout();
                addCardContent(v, getCardView(loadedCount, v));

                v.setAlpha(0);

                final float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, getContext().getResources().getDisplayMetrics());
                v.setTranslationX(offset / (i + 1));
                animators[i] = new SoftReference(v.animate());
                sendToBack(v);
                loadedCount++;
            }
        }

        final View firstChild = getFirstChild();
        if (firstChild != null) {
            final ViewTreeObserver observer = firstChild.getViewTreeObserver();
            if (observer != null && observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver live = CardStack.this.getViewTreeObserver();
                        if (live.isAlive()) {
                            live.removeOnGlobalLayoutListener(this);
                        }
                        for (int i = 0; i < animators.length; i++) {
                            SoftReference animatorRef = animators[i];
                            if (animatorRef != null) {
                                ViewPropertyAnimator animator = (ViewPropertyAnimator) animatorRef.get();
                                if (animator != null) {
                                    // Each card fades in and slides to 0 over 300 ms after a delay
                                    // of (i + 1) * 50 ms, that is 50, 100 and 150 ms, so the top
                                    // card starts first.
                                    animator.alpha(1f)
                                            .translationX(0f)
                                            .setDuration(300)
                                            .setStartDelay((i + 1) * 50)
                                            .setInterpolator(Interpolators.getInterpolator())
                                            .start();
                                }
                            }
                        }
                        markReady();
                    }
                });

            }
        }

        // Sizes are measured first, then the indicators are found and the stacking listener is
        // registered, then the animators are built. The touch paths use these animators, but they
        // cannot run before ready is set in the layout callback above.
        measureBounds();
        setupFirstCard();
        initAnimators();
    }

    /**
     * With override false, x and y are scroll distances from onScroll (previous minus current
     * position), so subtracting them moves the card with the finger: 1.75 times faster
     * horizontally and at 0.08 of the speed vertically. With override true the given values
     * replace the offsets outright.
     */
    private void updateOffset(float x, float y, boolean override) {
        if (animating) {
            return;
        }

        offsetX -= (x * 1.75f);
        offsetY -= (y * .08f);
        if (override) {
            offsetX = x;
            offsetY = y;
        }
        // Each bound reduces to 1700 (horizontal) or 80 (vertical) whatever the screen size, so
        // the offsets stay within ±1700 and ±80 px.
        if (offsetX > (1700 + screenSize.x) - screenSize.x) {
            offsetX = (1700 + screenSize.x) - screenSize.x;
        }
        if (offsetX < -((1700 + screenSize.x) - screenSize.x)) {
            offsetX = -((1700 + screenSize.x) - screenSize.x);
        }
        if (offsetY > (80 + screenSize.y) - screenSize.y) {
            offsetY = (80 + screenSize.y) - screenSize.y;
        }
        if (offsetY < -((80 + screenSize.y) - screenSize.y)) {
            offsetY = -((80 + screenSize.y) - screenSize.y);
        }
        // At density 2, 15 dp is 30 px, so offsetX 200 gives 200 / 30 * 1.5 = 10 degrees; the ±20
        // degree limit is reached at offsetX ±400.
        rotation = (offsetX / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, getContext().getResources().getDisplayMetrics())) * 1.5f;
        if (rotation > 20f) {
            rotation = 20f;
        }
        if (rotation < -20f) {
            rotation = -20f;
        }
        View v = getFirstChild();
        if (v != null) {
            v.setTranslationX(offsetX);
            v.setTranslationY(offsetY);
            v.setRotation(rotation);
            // At density 2, 10 dp is 20 px, so an offset of -200 gives 10 * 0.05 = 0.5 alpha, and
            // full opacity comes from 400 px on. Left drags feed the dismiss indicator and right
            // drags the accept one; a card without these ids is skipped.
            if (offsetX < 0) {
                float alpha = ((Math.abs(offsetX) / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getContext().getResources().getDisplayMetrics())) * 0.05f);
                if (alpha > 1.0f) {
                    alpha = 1.0f;
                }
                if (dismissIndicator != null)
                    dismissIndicator.setAlpha(alpha);
            }
            if (offsetX > 0) {
                float alpha = ((Math.abs(offsetX) / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, getContext().getResources().getDisplayMetrics())) * 0.05f);
                if (alpha > 1.0f) {
                    alpha = 1.0f;
                }
                if (acceptIndicator != null)
                    acceptIndicator.setAlpha(alpha);
            }
        }
    }

    /**
     * The gesture detector sees each event first; the raw actions below run only for events it
     * does not report as handled. The method always returns true, so this view keeps receiving the
     * rest of the gesture even before it is ready.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        //This only works if the card is ready to take input
        if (ready) {
            //Checks if the gesture detector has swallowed the event
            if (gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
                return true;
            }

            int evAction = ev.getAction();
            if (evAction == MotionEvent.ACTION_DOWN) {
                touchDown = true;
            }
            // A move stops any running fling so the drag controls the card directly.
            if (evAction == MotionEvent.ACTION_MOVE) {
                scrolling = true;
                scroller.forceFinished(true);
            }
            if (evAction == MotionEvent.ACTION_CANCEL) {
                scrolling = false;
            }
            // Lifting the finger decides between dismissing the card and snapping it back.
            if (evAction == MotionEvent.ACTION_UP) {
                scrolling = false;
                onTouchRelease();
            }
        }
        return true;
    }

    /**
     * Swaps the observed adapter and, if it has items, builds the cards on the main thread,
     * posting to the activity's UI thread when called from another thread. An empty adapter builds
     * nothing until its data changes.
     */
    public void setAdapter(ArrayAdapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataObserver);
        if (adapter.getCount() > 0) {
            if (!ViewUtils.isMainThread()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initCards();
                    }
                });
            } else {
                initCards();
            }
        }
    }

    public void setItemInteractionListener(ItemInteractionListener itemInteractionListener) {
        itemListener = itemInteractionListener;
    }

    /**
     * The screen size comes from the display metrics; the first card's size is its current width
     * and height, which are zero before it is laid out.
     */
    private void measureBounds() {
        this.screenSize = ViewUtils.getScreenSize(this.activity);
        View v = getFirstChild();
        if (v != null) {
            this.firstCardSize = ViewUtils.getViewSize(v);
        }
    }

    /**
     * With no top card, the stack counts as ready to dismiss.
     */
    private boolean shouldDismiss() {
        final View firstChild = getFirstChild();
        if (firstChild != null) {
            return isPastDismissThreshold(firstChild);
        } else {
            return true;
        }
    }

    /**
     * For example, a card 1032 px wide counts as flung off once |offsetX| exceeds 1232 px.
     */
    private boolean isFlungOffScreen() {
        final View firstChild = getFirstChild();
        return (firstChild == null || Math.abs(offsetX) > (firstChild.getWidth() + 200));
    }

    /**
     * Reports the swipe by the sign of offsetX (zero counts as left), advances currentIndex, and
     * starts the fade-out; when the fade ends, onAnimationEnd replaces the card.
     */
    private void onCardSwiped() {
        final View firstChild = getFirstChild();
        if (offsetX > 0) {
            if (itemListener != null && firstChild != null)
                itemListener.onSwipedRight(getFirstChild(), currentIndex);
        } else {
            if (itemListener != null && firstChild != null)
                itemListener.onSwipedLeft(getFirstChild(), currentIndex);
        }

        currentIndex++;
        if (currentIndex >= adapter.getCount()) {
            if (itemListener != null) {
                itemListener.onAllCardsSwiped();
            }
            tapEnabled = false;
        }

        animateFirstCardOut();
    }

    /**
     * Reports the swipe the same way as onCardSwiped, but removes and replaces the card at once
     * with no fade, since the fling has already carried it away. The offsets are zeroed before
     * setupFirstCard so the next drag starts from zero.
     */
    private void onFlingEnd() {
        final View firstChild = getFirstChild();
        if (offsetX > 0) {
            if (itemListener != null && firstChild != null)
                itemListener.onSwipedRight(getFirstChild(), currentIndex);
        } else {
            if (itemListener != null && firstChild != null)
                itemListener.onSwipedLeft(getFirstChild(), currentIndex);
        }

        // For example, with 20 adapter items and loadedCount 16, 16 + 5 = 21 > 20, so the listener
        // is told the stack is near its end.
        if (loadedCount + 5 > adapter.getCount()) {
            if (itemListener != null) {
                itemListener.onNearEnd(loadedCount);
            }
        }

        offsetX = 0;
        offsetY = 0;

        currentIndex++;
        if (currentIndex >= adapter.getCount()) {
            if (itemListener != null) {
                itemListener.onAllCardsSwiped();
            }
            tapEnabled = false;
        }
        if (firstChild != null) {
            removeCard(getFirstChild());
            removeCardAt(0);
            addNextCard();
            setupFirstCard();
        }
    }

    /**
     * Past the threshold the card is swiped. Otherwise the offsets animate from their current
     * values back to 0 over 250 ms, unless a snap-back is already running; the holders are keyed
     * by property name so onAnimationUpdate can read both values.
     */
    private void onTouchRelease() {
        if (shouldDismiss()) {
            onCardSwiped();
        } else {
            if (!snapBackAnimator.isRunning()) {
                PropertyValuesHolder x = PropertyValuesHolder.ofFloat(TRANSLATION_X, offsetX, 0.0f);
                PropertyValuesHolder y = PropertyValuesHolder.ofFloat(TRANSLATION_Y, offsetY, 0.0f);
                snapBackAnimator.setValues(x, y);
                snapBackAnimator.start();
            }
        }
    }

    /**
     * The threshold is two thirds of the card width: a 900 px card is dismissed beyond 600 px.
     */
    private boolean isPastDismissThreshold(View v) {
        return Math.abs(offsetX) > v.getWidth() / 1.5f;
    }

    /**
     * Registers the layout listener again so the remaining cards are re-stacked on the next
     * layout, clears animating after 150 ms, and finds the indicator views inside the new top
     * card.
     */
    private void setupFirstCard() {
        if (cardViews.size() == 0) return;
        registerLayoutListener();
        if (animating) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animating = false;
                }
            }, 150L);
        }

        final View firstChild = getFirstChild();
        if (firstChild != null) {
            acceptIndicator = firstChild.findViewById(R.id.photo_match_accept_indicator);
            dismissIndicator = firstChild.findViewById(R.id.photo_match_dismiss_indicator);
        }
    }

    /**
     * An observer that is no longer alive cannot take listeners, so a fresh one is fetched from
     * this view.
     */
    private void registerLayoutListener() {
        if (treeObserver == null || !treeObserver.isAlive()) {
            treeObserver = getViewTreeObserver();
        }
        if (treeObserver.isAlive()) {
            treeObserver.addOnGlobalLayoutListener(this);
        }
    }

    private void markReady() {
        ready = true;
    }

    /**
     * The snap-back animator reports each frame through onAnimationUpdate. The fade-out (100 ms)
     * and swipe (150 ms) animators report their end through onAnimationEnd, which replaces the
     * card. Targets and values are set on each use.
     */
    private void initAnimators() {
        snapBackAnimator = new ValueAnimator();
        snapBackAnimator.setDuration(250L);
        snapBackAnimator.setInterpolator(Interpolators.getInterpolator());
        snapBackAnimator.addUpdateListener(this);

        fadeOutAnimator = new ObjectAnimator();
        fadeOutAnimator.setDuration(100L);
        fadeOutAnimator.addListener(this);

        swipeAnimator = new ObjectAnimator();
        swipeAnimator.setInterpolator(Interpolators.getInterpolator());
        swipeAnimator.setDuration(150L);
        swipeAnimator.addListener(this);
    }

    /**
     * Fades the top card out while pushing it half as far again in the same direction, for example
     * from 700 to 1050 px. Nothing happens if a fade is already running.
     */
    private void animateFirstCardOut() {
        final View firstChild = getFirstChild();
        if (firstChild == null) return;

        if (!fadeOutAnimator.isRunning()) {
            animating = true;
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat(ALPHA, 1, 0);
            PropertyValuesHolder translate = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, offsetX, offsetX * 1.5f);

            fadeOutAnimator.setTarget(getFirstChild());
            fadeOutAnimator.setValues(alpha, translate);
            fadeOutAnimator.start();
        }
    }

    /**
     * Swipes the top card from code; ignored before ready or while touchDown is set by a fling
     * step.
     */
    public void swipeLeft() {
        if (ready) {
            if (!touchDown) {
                animateSwipe(true);
            }
        }
    }

    public void swipeRight() {
        if (ready) {
            if (!touchDown) {
                animateSwipe(false);
            }
        }
    }

    /**
     * Card 0 ends at full size; card 2, for example, ends scaled to 1 - 2 * 0.08 = 0.84 and
     * lowered by 60 dp, animated over 150 ms from its current values.
     */
    private void animateStackPosition(int index) {
        final View v = getCard(index);
        final float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, getContext().getResources().getDisplayMetrics());
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, v.getTranslationY(), offset * index);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, v.getScaleX(), 1.0f - ((index) * 0.08f));
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, v.getScaleY(), 1.0f - ((index) * 0.08f));
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(v);
        animator.setValues(translateY, scaleX, scaleY);
        animator.setDuration(150L);
        animator.setInterpolator(Interpolators.getInterpolator());
        animator.start();
    }

    /**
     * After addCardContent the card frame holds exactly one child, so the index is 0 and the new
     * card is drawn beneath all earlier ones.
     */
    private void sendToBack(View v) {
        final ViewGroup vg = (ViewGroup) v;
        addView(v, vg.getChildCount() - 1);
    }

    /**
     * Tells the listener first, then throws the top card to 1.5 screen widths (1620 px on a 1080
     * px screen) while rotating it to ±20 degrees; currentIndex advances only in onAnimationEnd.
     * Ignored while a swipe runs or animating is set.
     */
    private void animateSwipe(boolean left) {
        View v = getFirstChild();
        if (!swipeAnimator.isRunning() && !animating) {
            animating = true;
            if (left) {
                if (itemListener != null && v != null) {
                    itemListener.onSwipedLeft(getFirstChild(), currentIndex);
                }

                if (v != null) {
                    PropertyValuesHolder translate = PropertyValuesHolder.ofFloat(TRANSLATION_X, offsetX, -(screenSize.x * 1.5f));
                    PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat(ROTATION, 0.0f, -20.0f);
                    swipeAnimator.setTarget(getFirstChild());
                    swipeAnimator.setValues(translate, rotate);
                    swipeAnimator.start();
                }
            } else {
                if (itemListener != null && v != null) {
                    itemListener.onSwipedRight(getFirstChild(), currentIndex);
                }

                if (v != null) {
                    PropertyValuesHolder translate = PropertyValuesHolder.ofFloat(TRANSLATION_X, offsetX, screenSize.x * 1.5f);
                    PropertyValuesHolder rotate = PropertyValuesHolder.ofFloat(ROTATION, 0.0f, 20.0f);
                    swipeAnimator.setTarget(getFirstChild());
                    swipeAnimator.setValues(translate, rotate);
                    swipeAnimator.start();
                }
            }
        }
    }

    /**
     * Positions passed are currentIndex at the moment of the event, onScrolled gets the clamped
     * offsets, and onNearEnd gets the number of cards created so far.
     */
    public interface ItemInteractionListener {
        void onSwipedLeft(View v, int position);

        void onSwipedRight(View v, int position);

        void onScrolled(float x, float y);

        void onAllCardsSwiped();

        void onNearEnd(int loadedCount);

        void onCardTapped(int position, View v);
    }

    private static class ViewUtils {

        private static Point getViewSize(View v) {
            Point point = new Point();
            point.set(v.getWidth(), v.getHeight());
            return point;
        }

        /**
         * Returns the display size in pixels as reported by the display metrics.
         */
        private static Point getScreenSize(Activity activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);

            Point point = new Point();
            point.set(metrics.widthPixels, metrics.heightPixels);
            return point;
        }

        private static boolean isMainThread() {
            return Looper.myLooper() == Looper.getMainLooper();
        }
    }

    /**
     * Rebuilds the cards on a data change only while the stack is not yet ready; afterwards, later
     * items are reached only as addNextCard reads the adapter count.
     */
    private DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (!ready) {
                if (!ViewUtils.isMainThread()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initCards();
                        }
                    });
                } else {
                    initCards();
                }
            }
        }
    };

    @Override
    public void onAnimationStart(Animator animation) {

    }

    /**
     * Tells the three shared animators apart by identity; the top card is read before any removal.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        final View v = getFirstChild();
        // currentIndex was already advanced in onCardSwiped, so this branch only replaces the
        // card.
        if (fadeOutAnimator.equals(animation)) {
            // fade-out animator finished
            if (loadedCount + 5 > adapter.getCount()) {
                if (itemListener != null) {
                    itemListener.onNearEnd(loadedCount);
                }
            }

            offsetX = 0;
            offsetY = 0;

            if (v != null) {
                removeCard(v);
                removeCardAt(0);
                addNextCard();
                setupFirstCard();
            }
        }

        // animateSwipe only reported the swipe, so the index advances here.
        if (swipeAnimator.equals(animation)) {
            // dismiss animator finished
            if (loadedCount + 5 > adapter.getCount()) {
                if (itemListener != null) {
                    itemListener.onNearEnd(loadedCount);
                }
            }

            offsetX = 0;
            offsetY = 0;

            currentIndex++;

            if (v != null) {
                removeCard(getFirstChild());
                removeCardAt(0);
                addNextCard();
                setupFirstCard();
            }

            if (currentIndex >= adapter.getCount()) {
                if (itemListener != null) {
                    itemListener.onAllCardsSwiped();
                }
                tapEnabled = false;
            }
        }
        // Also reached when onDown cancels a snap-back.
        if (snapBackAnimator.equals(animation)) {
            //snap back animator finished
            tapEnabled = true;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    // Animation update method
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The snap-back holders are read back by property name; updateOffset with override true
        // writes them and redraws the card and its indicators.
        offsetX = (float) animation.getAnimatedValue(TRANSLATION_X.getName());
        offsetY = (float) animation.getAnimatedValue(TRANSLATION_Y.getName());
        updateOffset(offsetX, offsetY, true);
    }

    /**
     * Runs once per registration: it sizes each card's photo and animates the card into its stack
     * slot, then removes itself.
     */
    @Override
    public void onGlobalLayout() {
        if (treeObserver == null || !treeObserver.isAlive()) {
            treeObserver = getViewTreeObserver();
        }

        for (int i = 0; i < cardViews.size(); i++) {
            resizeUserImage(i);
            animateStackPosition(i);
        }
        if (treeObserver.isAlive()) {
            treeObserver.removeOnGlobalLayoutListener(this);
        }
    }

    private View getCard(int index) {
        return cardViews.get(index);
    }

    /**
     * Sets the photo height to half this view's height, for example 800 px in a 1600 px view;
     * skipped while the height is still 0. Each card's content must contain the photo id.
     */
    private void resizeUserImage(int index) {
        View v = getCard(index);
        View photoHolder = v.findViewById(R.id.card_item_user_image);
        Point size = ViewUtils.getViewSize(this);
        if (size.y > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(photoHolder.getLayoutParams());
            params.height = (int) ((float) size.y / 2.0f);
            photoHolder.setLayoutParams(params);
        }
    }

    // Fling methods
    private void startFling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        // Stops any fling first, then starts a new one from the given position within the bounds;
        // requesting an animation frame makes computeScroll step it.
        scroller.forceFinished(true);
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Every callback returns true, so the detector reports downs, scrolls, flings and taps as
     * handled, and onTouch's raw-action branches skip them.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            //Handled the motion down event sequence
            if (!animating) {
                // Stops a fling or snap-back in progress so a new drag starts from where the card
                // is.
                scroller.forceFinished(true);
                if (snapBackAnimator.isRunning()) {
                    snapBackAnimator.cancel();
                }
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!animating) {
                //Handle the fling gesture sequence
                scrolling = false;
                scroller.forceFinished(true);
                // On a 1080 px screen with a 1032 px card, the horizontal bounds are ±1748 px;
                // vertical velocity is scaled by 0.08 to match the damped vertical drag.
                startFling((int) offsetX, (int) offsetY, (int) velocityX, (int) (velocityY * 0.08f), -((screenSize.x + 1700) - firstCardSize.x), (screenSize.x + 1700) - firstCardSize.x, (-(screenSize.y + 80 + firstCardSize.y)), screenSize.y + 80 + firstCardSize.y);
                ViewCompat.postInvalidateOnAnimation(CardStack.this);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!animating) {
                //Handles the swipe gesture sequence
                scrolling = true;
                // override false makes the scroll distances act as deltas.
                updateOffset(distanceX, distanceY, false);
                if (itemListener != null) {
                    itemListener.onScrolled(offsetX, offsetY);
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            //Handle the tap gesture sequence
            if (adapter != null && currentIndex < adapter.getCount()) {
                if (itemListener != null && tapEnabled) {
                    itemListener.onCardTapped(currentIndex, getFirstChild());
                }
            }
            return true;
        }

    }

}
