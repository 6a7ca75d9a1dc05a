/*
 * Shows up to three adapter items in overlapping, offset positions, plus a "+N" badge for the rest
 * of a total count, and rebuilds everything whenever the adapter reports a change. On each change
 * the data observer runs populateViews, addPendingViews, layoutChildren and animateChildren in
 * that order on the main thread. Together these build the views into itemViews, add them as
 * children, offset them in 75 dp steps, then fade and slide them in. layoutChildren also registers
 * a global layout listener that sizes the last child to match the first once it has been measured.
 * The context passed in must be an Activity.
 */
package com.fenveria.lovequiz.CustomViews;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.model.User;

import java.util.ArrayList;
import java.util.Locale;

public class UserStack extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener
{
    private Context context;
    private Activity activity;
    private ArrayAdapter<?> adapter;
    private ViewTreeObserver observer;
    private ArrayList<View> itemViews = new ArrayList<>();
    private int totalCount;
    private View convertView;

    /**
     * Rebuilds on the UI thread. A change reported from another thread is posted through the
     * activity, because views may only be touched from the main thread.
     */
    private DataSetObserver dataObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            super.onChanged();

            if(!MainThreadChecker.isMainThread())
            {
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        populateViews();
                        addPendingViews();
                        layoutChildren();
                        animateChildren();
                    }
                });
            }
            else
            {
                populateViews();
                addPendingViews();
                layoutChildren();
                animateChildren();
            }
        }

        @Override
        public void onInvalidated()
        {
            super.onInvalidated();
        }
    };

    public UserStack(Context context)
    {
        super(context);

        this.context = context;
        this.activity = (Activity)context;
        setClipToPadding(false);
    }

    public UserStack(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;
        this.activity = (Activity)context;
        setClipToPadding(false);
    }

    /**
     * Adds the built views as children in list order, so each child index matches its itemViews
     * index. Null entries are skipped.
     */
    private void addPendingViews()
    {
        if(itemViews.size() == 0)
            return;

        for(int i = 0; i < itemViews.size(); i ++)
        {
            View view = itemViews.get(i);
            if(view != null)
            {
                addView(view);
            }
        }
    }

    /**
     * Fades each child in and slides it back from its -20 px start, staggering start times by 25
     * ms per index. With four children, the last one starts at 75 ms and ends at 325 ms.
     */
    private void animateChildren()
    {
        if(this.getChildCount() == 0)
            return;

        for(int i = 0; i < this.getChildCount(); i ++)
        {
            View viewToAnimate = this.getChildAt(i);

            ViewPropertyAnimator animator = viewToAnimate.animate();
            animator.setStartDelay(i * 25);
            animator.setDuration(250);
            animator.setInterpolator(Interpolators.getInterpolator());
            animator.alpha(1f);
            animator.translationX(0f);
            animator.start();
        }
    }

    /**
     * The observer is normally still alive here, so the listener removes itself and the size match
     * runs once per rebuild. If the stored observer has died, a fresh one is taken from the first
     * item view and the listener is registered again.
     */
    @Override
    public void onGlobalLayout()
    {
        if(observer.isAlive())
        {
            observer.removeOnGlobalLayoutListener(this);
        }
        else
        {
            View viewTree = itemViews.get(0);
            if(viewTree != null)
            {
                observer = viewTree.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(this);
            }
        }

        matchLastChildSize();
    }

    /**
     * Swaps the observed adapter, unregistering from the old one before registering with the new
     * one. Only change notifications rebuild the views, so nothing shows until the adapter reports
     * a change.
     */
    public void setAdapter(ArrayAdapter<User> adapter)
    {
        if(this.adapter != null)
            this.adapter.unregisterDataSetObserver(dataObserver);

        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataObserver);
    }

    /**
     * Clamps the total to 99, so 250 becomes 99. With three items shown, the badge then reads at
     * most +96.
     */
    public void setTotalCount(int total)
    {
        totalCount = total;
        if(totalCount > 99)
            totalCount = 99;
    }

    // Gives the last child the measured size of the first one
    private void matchLastChildSize()
    {
        // Widths and heights stay zero until the first child has been laid out, which is why this
        // runs from the global layout callback. With a single child, the first and last child are
        // the same view.
        View firstChild = getChildAt(0);
        if(firstChild != null)
        {
            View lastChild = getChildAt(getChildCount() - 1);
            ViewGroup.LayoutParams lp = lastChild.getLayoutParams();
            lp.height = firstChild.getHeight();
            lp.width = firstChild.getWidth();
            lastChild.setLayoutParams(lp);
        }
    }

    /**
     * Pushes child i away from the start edge by i times 75 dp, so each item overlaps the previous
     * one. At density 2.0, the third child starts at 300 px.
     */
    private void layoutChildren()
    {
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics());

        for(int i = 0; i < getChildCount(); i ++)
        {

            View view = getChildAt(i);
            LayoutParams lp = (LayoutParams)view.getLayoutParams();
            lp.setMarginStart((int)(i * margin));
            view.setLayoutParams(lp);
        }

        // Waits for the next layout of the first child, so the last view can be given its measured
        // size.
        View viewTree = getChildAt(0);
        if(viewTree != null)
        {
            observer = viewTree.getViewTreeObserver();

            if(observer.isAlive())
                observer.addOnGlobalLayoutListener(this);
        }
    }

    private ViewGroup createItemContainer()
    {
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        return container;
    }

    /**
     * The badge counts the items not shown as views. It is built before it is added to itemViews,
     * so with totalCount 10 and three containers the text reads +7. The 7 sp size is converted to
     * pixels first, so it is applied in px units. The badge starts transparent and shifted like
     * the containers, so animateChildren brings it in with them.
     */
    private View createCountView()
    {
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 7, context.getResources().getDisplayMetrics());
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

        TextView item = new TextView(context);
        item.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        item.setPadding(padding, padding, padding, padding);
        item.setGravity(Gravity.CENTER);
        item.setBackground(getResources().getDrawable(R.drawable.profile_visitors_count_item_background));
        item.setTextColor(getResources().getColor(R.color.white));
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        item.setText(String.format(Locale.getDefault(), "+%d", (totalCount - itemViews.size())));
        item.setAlpha(0f);
        item.setTranslationX(-20f);
        return item;
    }

    /**
     * Rebuilds from scratch each time: clears the children and the list, then wraps the adapter
     * views in containers. A missing or empty adapter leaves the stack empty.
     */
    private void populateViews()
    {
        this.removeAllViews();
        itemViews.clear();

        if(adapter != null && adapter.getCount() > 0)
        {
            // Both branches build min(count, 3) containers, so with 5 items only indexes 0 to 2
            // are shown.
            if(adapter.getCount() < 3)
            {
                for(int i = 0; i < adapter.getCount(); i ++)
                {
                    ViewGroup container = createItemContainer();
                    View item = adapter.getView(i, convertView, this);
                    container.addView(item);
                    container.setAlpha(0f);
                    container.setTranslationX(-20f);
                    itemViews.add(container);
                }
            }
            else
            {
                for(int i = 0; i < 3; i ++)
                {
                    ViewGroup container = createItemContainer();
                    View item = adapter.getView(i, convertView, this);
                    container.addView(item);
                    container.setAlpha(0f);
                    container.setTranslationX(-20f);
                    itemViews.add(container);
                }
            }

            // The badge depends on totalCount, not on the adapter count, so setTotalCount must be
            // called before the change is reported.
            if(totalCount > 3)
            {
                itemViews.add(createCountView());
            }
        }
    }

    /**
     * Compares the current thread's looper with the main looper. A thread without a looper gets
     * null and so counts as not main.
     */
    private static class MainThreadChecker
    {
        private static boolean isMainThread()
        {
           return Looper.myLooper() == Looper.getMainLooper();
        }
    }
}
