/*
 * Hosts the three-page profile pager with its badge tab strip and reacts to page changes and badge
 * events. onCreate registers this fragment as an AppState badge listener and builds the pager
 * adapter, onCreateView binds the pager, tabs and app bar, and onDestroy unregisters the listener.
 * Selecting a page expands the app bar, may refresh the other pages, clears that tab's badge,
 * records currentPage and tracks pages 1 and 2 as screens. Badge events update the visitors tab
 * (index 1) on the UI thread, and an activity result for request 1881 reloads the profile rows on
 * page 0.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.CustomViews.BadgeTabLayout;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.AppState;
import com.fenveria.lovequiz.Helper.BaseFragment2;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.adapter.ProfilePagerAdapter2;
import com.fenveria.lovequiz.model.NotificationCounts;

/**
 * The main screen of the profile - the screen includes 3 sub-tabs with separate fragments.
 * The second tab shows the visitors, the third one the own answers.
 */

public class ProfileTabsFragment extends BaseFragment2 implements ViewPager.OnPageChangeListener, AppState.BadgeListener  {

    private Activity activity;
    private ProfilePagerAdapter2 pagerAdapter;
    private Preferences prefs = Preferences.getInstance();
    private ViewPager pager;
    private AppBarLayout appBar;
    private BadgeTabLayout tabs;
    private AppState eventBus;
    /**
     * Index of the selected page. It starts at 0, so isFirstPage is true until another page is
     * selected.
     */
    private int currentPage;

    private FirebaseAnalytics analytics = LoveQuiz.getAnalytics();

    // called by the view pager when a page has been selected
    @Override
    public void onPageSelected(int position) {

        // Expanded with animation so the tab strip is visible on the new page even if the previous
        // page collapsed the app bar.
        appBar.setExpanded(true, true);
        
        // The other pages are refreshed only while the auto_scroll_pages preference is on.
        if (prefs.getBoolean("auto_scroll_pages")) {
            preloadPages(position);            
        }

        // reset the badge of the selected tab
        if (tabs.getBadgeCount(position) > 0) {
            tabs.setBadgeCount(position, 0);
        }

        currentPage = position;

        // Page 0 is not tracked here. Only pages 1 and 2 send a screen event on selection.
        if (currentPage == 1) {
            trackScreen("Visitors");
        }

        if (currentPage == 2) {
            trackScreen("MyAnswers");
        }

    }

    @Override
    public boolean isFirstPage() {
        return currentPage == 0;
    }

    @Override
    public void returnToFirstPage () {

        if (currentPage != 0) {
            // setCurrentItem makes the pager call onPageSelected, which updates currentPage and
            // clears the badge.
            pager.setCurrentItem(0);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    public ProfileTabsFragment() {

        // Fetched in the constructor so the same instance is available to both onCreate and
        // onDestroy.
        this.eventBus = AppState.getInstance();

    }

    public static ProfileTabsFragment newInstance() {

        ProfileTabsFragment fragment = new ProfileTabsFragment();
        return fragment;

    }

    @Override
    public void onTabReselected(int position) {}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The listener is registered before onCreateView runs, so badge events can arrive while
        // tabs is still null. onCountsChanged guards against that.
        eventBus.addBadgeListener(this);

        this.pagerAdapter = new ProfilePagerAdapter2(getChildFragmentManager());

    }

    @Override
    public void onDestroy() {
        eventBus.removeBadgeListener(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_view, container, false);

        this.pager = (ViewPager) view.findViewById(R.id.profile_view_self_sub_navigation);
        this.tabs = (BadgeTabLayout) view.findViewById(R.id.tab_layout_profile_self);
        this.appBar = (AppBarLayout) view.findViewById(R.id.appbar_profile_self);

        pager.setAdapter(this.pagerAdapter);
        pager.addOnPageChangeListener(this);
        // A limit of 3 keeps up to three pages on each side of the current one alive, so none of
        // the three pages is destroyed while swiping.
        pager.setOffscreenPageLimit(3);

        tabs.setupWithViewPager(pager);

        return view;

    }

    @Override
    public void onCountsChanged(final NotificationCounts counts) {

        if (this.tabs != null) {

            if (counts.getVisitsNew() > 0) {
                // Tab views are changed only on the UI thread, so the badge update is posted
                // through the attached activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabs.setBadgeCount(1, counts.getVisitsNew());
                    }
                });
            }

            // A zero count sets tab 1's badge to 0 only while page 2 is current. On other pages a
            // zero count leaves the badge unchanged.
            if (currentPage == 2 && counts.getVisitsNew() == 0) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabs.setBadgeCount(1, counts.getVisitsNew());
                    }
                });
            }

        }

    }

    public Fragment getPageFragment(int position) {

        // Returns null before onCreate has built the adapter.
        if (pagerAdapter == null) {
            return null;
        }

        return pagerAdapter.getItem(position);

    }

    /**
     * Refreshes the pages next to the selected one.
     *
     * @param position The new page index
     */

    private void preloadPages (int position) {

        // Each case refreshes the two pages other than the selected one. For example, position 1
        // refreshes items 0 and 2. Positions outside 0 to 2 refresh nothing.
        if (position == 0) {
            refreshFragment(pagerAdapter.getItem(position + 1));
            refreshFragment(pagerAdapter.getItem(position + 2));
        }

        if (position == 1) {
            refreshFragment(pagerAdapter.getItem(position - 1));
            refreshFragment(pagerAdapter.getItem(position + 1));
        }

        if (position == 2) {
            refreshFragment(pagerAdapter.getItem(position - 1));
            refreshFragment(pagerAdapter.getItem(position - 2));
        }

    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        activity = (Activity) context;

    }

    private void refreshFragment (Fragment fragment) {

        // Only the rows and visitors pages react. Any other fragment type is ignored.
        if (fragment instanceof ProfileSelfRowsFragment) {
            ((ProfileSelfRowsFragment)fragment).scrollToTop();
        }

        if (fragment instanceof ProfileVisitorsFragment) {
            ((ProfileVisitorsFragment)fragment).onVisible();
        }

    }

    private void trackScreen(String screenName) {

        // Nothing is tracked when LoveQuiz returned no analytics instance or the name is null.
        if (screenName != null && analytics != null) {
            Tracker.trackScreen(activity, screenName);
        }

    }

    // view pager callbacks without handling
    @Override
    public void onPageScrollStateChanged(int state) {}
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    @Override
    public void onMenuItemSelected(MenuItem item) {}
    /**
     * The cast below requires page 0 to be a ProfileSelfRowsFragment. The null check means nothing
     * happens before onCreate has built the pager adapter.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The photo viewer (1881) reports deleted photos or a new profile photo: show them.
        if (requestCode == 1881 && resultCode == Activity.RESULT_OK && getPageFragment(0) != null) {
            ((ProfileSelfRowsFragment) getPageFragment(0)).reload();
        }
    }
    @Override
    public String getScreenName() { return "MyProfile"; }

}
