/*
 * Turns each ViewPager tab into a custom view with a title and a numeric badge that animates in
 * and out. setupWithViewPager inflates custom_tab_badge for every tab, sets the adapter's page
 * title on it and stores the view by position in tabViews. setBadgeCount then finds that view,
 * records the count in badgeCounts and plays the show or hide animation. A count is stored only
 * for positions that already have a view, so setupWithViewPager has to run before any
 * setBadgeCount call.
 */
package com.fenveria.lovequiz.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Interpolators;

import java.util.Locale;

/**
 * A tablayout which has an optional badge
 */
public class BadgeTabLayout extends TabLayout {
    private Context context;
    /**
     * Counts keyed by tab position; getBadgeCount returns 0 for a position that was never set,
     * because SparseIntArray.get defaults to 0.
     */
    private SparseIntArray badgeCounts = new SparseIntArray();
    /**
     * Custom tab views keyed by position, filled by setupWithViewPager; setBadgeCount does nothing
     * for a position that has no entry here.
     */
    private SparseArray<View> tabViews = new SparseArray<>();
    private LayoutInflater inflater;

    /**
     * Each constructor stores the context and builds the inflater, which setupWithViewPager needs
     * before it can inflate tab views.
     */
    public BadgeTabLayout(Context context) {
        super(context);
        this.context = context;
        initInflater();
    }

    private void hideBadge(View badge, View title) {
        // 11 dp converted to pixels for the screen density, e.g. 22 px at density 2.0; the title
        // slides this far right into the space the hidden badge leaves.
        int moveMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11,
                context.getResources().getDisplayMetrics());

        // The badge fades over 300 ms, and the title only starts moving after a 300 ms delay, so
        // it shifts once the badge is gone; showBadge runs the same steps in reverse order.
        ViewPropertyAnimator animatorBadge = badge.animate().alpha(0).setDuration(300).setStartDelay(0)
                .setInterpolator(Interpolators.getInterpolator());
        ViewPropertyAnimator animatorTitle = title.animate().translationX(moveMargin)
                .setStartDelay(300).setDuration(300)
                .setInterpolator(Interpolators.getInterpolator());

        animatorBadge.start();
        animatorTitle.start();
    }

    private void initInflater() {
        inflater = LayoutInflater.from(context);
    }

    public void setBadgeCount(int tabPositionIndex, int count) {
        View findTab = tabViews.get(tabPositionIndex);
        if (findTab != null) {
            badgeCounts.delete(tabPositionIndex);
            // The count is stored before the views are checked, so getBadgeCount reports it even
            // if the layout lacks the badge or title.
            badgeCounts.put(tabPositionIndex, count);
            TextView badge = findTab.findViewById(R.id.custom_tab_badge);
            TextView title = findTab.findViewById(R.id.custom_tab_title);

            if (badge != null && title != null) {
                //hide the badge when the count is zero
                if (count == 0) {
                    hideBadge(badge, title);
                } else {
                    // Any nonzero count, negative ones included, is written as a plain decimal in
                    // the device's default locale.
                    badge.setText(String.format(Locale.getDefault(), "%d", count));
                    showBadge(badge, title);
                }
            }
        }
    }

    public int getBadgeCount(int tabPositionIndex) {
        return badgeCounts.get(tabPositionIndex);
    }

    @Override
    public void setupWithViewPager(ViewPager viewPager) {
        super.setupWithViewPager(viewPager);
        if (viewPager != null) {
            PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null) {
                try {
                    // Iterates over the tabs that super.setupWithViewPager has just created from
                    // the adapter.
                    for (int i = 0; i < getTabCount(); i++) {
                        TabLayout.Tab tab = getTabAt(i);
                        if (tab != null) {
                            // Inflated without a parent; setCustomView places it inside the tab.
                            View customView = inflater.inflate(R.layout.custom_tab_badge, null);
                            TextView title = customView.findViewById(R.id.custom_tab_title);
                            title.setText(pagerAdapter.getPageTitle(i));
                            tab.setCustomView(customView);
                            tabViews.put(i, customView);
                        }
                    }
                } catch (Exception ex) {
                    // Any exception stops the loop, so later tabs keep the default look and have
                    // no entry in tabViews; the error is only logged.
                    Log.e("BadgeTabLayout", ex.getMessage(), ex);
                }
            }
        }
    }

    public BadgeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initInflater();
    }

    /**
     * The title returns to its resting position at once and the badge fades in after 300 ms, so
     * the badge reappears only once the title has made room.
     */
    private void showBadge(View badge, View title) {
        ViewPropertyAnimator animatorBadge = badge.animate().alpha(1)
                .setDuration(300).setStartDelay(300)
                .setInterpolator(Interpolators.getInterpolator());
        ViewPropertyAnimator animatorTitle = title.animate().translationX(0f)
                .setDuration(300).setStartDelay(0)
                .setInterpolator(Interpolators.getInterpolator());
        animatorBadge.start();
        animatorTitle.start();
    }

    public BadgeTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initInflater();
    }

}
