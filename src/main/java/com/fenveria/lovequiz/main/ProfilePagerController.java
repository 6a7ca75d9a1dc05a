/*
 * Sets up the profile screen's tabbed pager: the constructor builds a ProfilePagerAdapter for the
 * given user, and setUp must be called before the pager is used, to attach the adapter and link
 * the tabs. The other methods reset the scroll position, hide the tabs, and forward activity
 * results to the fragment for the current page.
 */
package com.fenveria.lovequiz.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.CustomViews.EnhancedViewPager;
import com.fenveria.lovequiz.Helper.BaseFragment;
import com.fenveria.lovequiz.adapter.ProfilePagerAdapter;
import com.fenveria.lovequiz.model.User;

public class ProfilePagerController implements ViewPager.OnPageChangeListener {

    private EnhancedViewPager viewPager;
    private TabLayout tabLayout;
    private ProfilePagerAdapter pagerAdapter;
    private FragmentManager fragmentManager;
    private AppBarLayout appBarLayout;

    public ProfilePagerController(Context context, FragmentManager fragmentManager,
                                  EnhancedViewPager viewPager, TabLayout tabLayout, AppBarLayout profileHeader, User userItem, Intent intent) {

        Activity activity = (Activity) context;

        this.fragmentManager = fragmentManager;

        this.viewPager = viewPager;

        this.tabLayout = tabLayout;

        this.appBarLayout = profileHeader;

        pagerAdapter = new ProfilePagerAdapter(this.fragmentManager, userItem);
    }

    /**
     * Jumps to the first page, then expands the app bar with animation 500 ms later.
     */
    public void resetScroll() {
        viewPager.setCurrentItem(0);
        if (appBarLayout != null) {
            appBarLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appBarLayout.setExpanded(true, true);
                }
            }, 500);

        }
    }

    public void setUp() {
        viewPager.setPagingEnabled(true);
        // The adapter is set before setupWithViewPager so the tabs are built from its pages.
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPx) {

    }

    @Override
    public void onPageSelected(int i) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public boolean isOnFirstPage() {
        return viewPager.getCurrentItem() == 0;
    }

    public void hideTabs() {

        tabLayout.setVisibility(View.GONE);

        viewPager.setPagingEnabled(false);

    }

    public ProfilePagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        // The result goes only to the fragment the adapter returns for the current position, and
        // only when it is a BaseFragment.
        Fragment fragment = pagerAdapter.getItem(viewPager.getCurrentItem());
        if (fragment != null) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * The query text is not used; any query change hides the tabs and locks paging.
     */
    public void onQueryChanged(String search) {
            hideTabs();

    }
}
