/*
 * Keeps a bottom navigation bar and a swipeable pager of main tabs in step, along with the action
 * bar title, per-tab badges and an edit toolbar used while messages are selected. Tapping an item
 * moves the pager, and a swipe selects the matching item through onPageSelected, so both paths run
 * the same selection logic. navStack records the order in which tabs were visited so back can
 * return to the previous one. Call the constructor first and then setup, which attaches the
 * adapter and adds the badge views that showBadge and clearBadge look up. The message list reports
 * selection through onSelectionChanged, which drives the edit toolbar's visibility, title and
 * actions.
 */
package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.CustomViews.EnhancedViewPager;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.adapter.MainPagerAdapter;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.callback.ItemListener;
import com.fenveria.lovequiz.fragment.MessageListFragment;
import com.fenveria.lovequiz.model.MessageItem;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class MainNavigator implements BottomNavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, ItemListener, Toolbar.OnMenuItemClickListener {

    private Context context;
    private Activity activity;
    private EnhancedViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private BottomNavigationView bottomNav;
    private FragmentManager fragmentManager;
    /**
     * Holds the visited tabs with the most recent on top and each tab at most once. It starts as
     * [0].
     */
    private Stack<Integer> navStack;
    private int currentTab;
    private ActionBar actionBar;
    /**
     * Positions that currently show a badge. Lookups default to false.
     */
    private SparseBooleanArray badgeVisible = new SparseBooleanArray();
    private BaseFragment2 currentFragment;
    private FirebaseAnalytics analytics;
    private Toolbar editToolbar;
    /**
     * onSelectionChanged replaces this with the list it receives. The edit toolbar's navigation
     * button clears it.
     */
    private ArrayList<MessageItem> selectedItems = new ArrayList<>();

    public MainNavigator(Context context,View bottomNav,View viewPager,ActionBar actionBar) {
        this.context = context;
        this.activity = (Activity)context;
        this.viewPager = (EnhancedViewPager)viewPager;
        this.bottomNav = (BottomNavigationView)bottomNav;
        this.fragmentManager = activity.getFragmentManager();

        if (fragmentManager == null)
            return;

        editToolbar = activity.findViewById(R.id.main_view_edit_toolbar);
        editToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button only acts on the message list. It clears that fragment's
                // selection and the local list, then hides the bar.
                if (currentFragment!=null && currentFragment instanceof MessageListFragment){
                    ((MessageListFragment)currentFragment).resetSelection();
                    selectedItems.clear();
                    setEditBarVisible(false);
                }
            }
        });
        editToolbar.inflateMenu(R.menu.main_view_edit_menu);
        editToolbar.setOnMenuItemClickListener(this);

        analytics = LoveQuiz.getAnalytics();

        this.viewPager.setPagingEnabled(true);
        this.viewPager.addOnPageChangeListener(this);
        // Keeps up to three pages on each side of the current one alive instead of recreating
        // them.
        this.viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new MainPagerAdapter(context,fragmentManager,this);

        this.bottomNav.setOnNavigationItemSelectedListener(this);
        this.actionBar = actionBar;
        navStack = new Stack<>();
        navStack.push(0);
        currentTab = 0;
    }

    private void notifyPageSelected(int position)
    {
        // Every page fragment the adapter returns is told about the new position, not only the
        // selected one, and null entries are skipped.
        for (int i=0;i<pagerAdapter.getCount();i++)
        {
            BaseFragment2 frag = pagerAdapter.getItem(i);
            if (frag!=null)
                frag.onTabChanged(position);
        }
    }

    public void refresh()
    {
        pagerAdapter.refreshMessages();
    }

    public void clearBadge(final int position)
    {
        // The flag is cleared at once, before the fade runs, so hasBadge is false straight away.
        if (badgeVisible.get(position))
            badgeVisible.delete(position);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Expects the menu view to be the bar's first child and the badge container to be
                // child 2 of each item, as initNavItems sets up. Unlike showBadge, there are no
                // null checks here.
                final TextView badge = (TextView) ((BottomNavigationItemView) ((BottomNavigationMenuView) bottomNav.getChildAt(0))
                        .getChildAt(position)).getChildAt(2).findViewById(R.id.bottom_navigation_item_badge);
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(150);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation anim) {

                    }

                    @Override
                    public void onAnimationEnd(Animation anim) {
                        badge.setVisibility(View.GONE);
                        badge.setText(null);
                    }

                    @Override
                    public void onAnimationRepeat(Animation anim) {

                    }
                });
                // Only a visible badge fades out. When the 150 ms fade ends, the badge is hidden
                // and its text cleared.
                if (badge.getVisibility() == View.VISIBLE)
                {
                    badge.clearAnimation();
                    badge.startAnimation(animation);
                }
            }
        });
    }

    public void showBadge(final int position)
    {
        badgeVisible.put(position, true);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(150);
                // Fill-after keeps the badge fully opaque once the fade-in ends.
                animation.setFillAfter(true);
                View itemView = ((BottomNavigationMenuView) bottomNav.getChildAt(0)).getChildAt(position);
                if (itemView != null)
                {
                    View badgeContainer = ((BottomNavigationItemView) itemView).getChildAt(2);
                    if (badgeContainer != null)
                    {
                        TextView badge = badgeContainer.findViewById(R.id.bottom_navigation_item_badge);
                        // The fade starts only from GONE, so repeated calls for a badge already
                        // showing do not restart it.
                        if (badge != null && badge.getVisibility() == View.GONE)
                        {
                            badge.setVisibility(View.VISIBLE);
                            badge.clearAnimation();
                            badge.startAnimation(animation);
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        // With nothing selected, the click is left unhandled. Otherwise it counts as handled, even
        // when the current fragment is not the message list.
        if (selectedItems.size() == 0)
            return false;

        if (currentFragment!=null && currentFragment instanceof MessageListFragment)
        {
            MessageListFragment fragment = (MessageListFragment) currentFragment;
            switch (itemId)
            {
                case R.id.edit_chats_delete:
                    fragment.showDeleteDialog(selectedItems);
                    break;
                case R.id.edit_chats_mark_read:
                    fragment.markThreadsRead(selectedItems);
                    break;
                case R.id.edit_chats_mark_unread:
                    fragment.markThreadsUnread(selectedItems);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public void setup()
    {
        // The adapter must be attached before the badge views are added.
        viewPager.setAdapter(pagerAdapter);
        initNavItems();
    }

    public Fragment getFragment(int position)
    {
        return pagerAdapter.getItem(position);
    }

    public void onBackPressed()
    {
        if (currentFragment!=null)
        {
            // The fragment decides first. If it allows a pop, the current tab leaves the stack and
            // the previous one is selected. For example, [0, 2, 1] becomes [0, 2] and tab 2 is
            // selected. With a single entry, nothing happens.
            if (currentFragment.shouldPopBack())
            {
                if (navStack.size()>1)
                {
                    navStack.pop();
                    int tab = navStack.lastElement();

                    int id = tabIdFor(tab);
                    bottomNav.setSelectedItemId(id);
                }
            }
            else
                currentFragment.handleBackPressed();
        }
    }

    public void selectTab(int position)
    {
        int id = tabIdFor(position);
        bottomNav.setSelectedItemId(id);
    }

    private void trackScreen()
    {
        if (analytics!=null)
        {
            if (currentFragment!=null)
            {
                String clazz_name = currentFragment.getScreenName();
                Tracker.trackScreen(activity,clazz_name);
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Unknown ids map to tab 0.
        int tab = tabIndexOf(item.getItemId());
        if (tab!=currentTab) {
            viewPager.setCurrentItem(tab);
            final String title = (String) pagerAdapter.getPageTitle(tab);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A null title, or one of a single character, leaves the action bar title
                    // unchanged.
                    if (actionBar!=null && title!=null && title.length()>1)
                        actionBar.setTitle(title);
                }
            });

            // The tab moves to the top without being duplicated. For example, selecting 1 with [0,
            // 1, 2] gives [0, 2, 1].
            if (navStack.contains(tab))
            {
                int pos = navStack.indexOf(tab);
                navStack.remove(pos);
                navStack.push(tab);
            }
            else navStack.push(tab);

            currentFragment = pagerAdapter.getItem(tab);
            notifyPageSelected(tab);
        }
        currentTab = tab;

        activity.invalidateOptionsMenu();
        // A tab's badge is cleared when the tab is shown, except at position 1, whose badge this
        // method leaves alone.
        if (hasBadge(tab) && tab!= 1){
            clearBadge(tab);
        }

        trackScreen();
        return true;
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {

        // A swipe is routed through the bar's selection, so the tab, title, stack and badge logic
        // above all run.
        bottomNav.setSelectedItemId(tabIdFor(position));
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    public void onEditMenuItem(MenuItem item) {
        if (currentFragment!=null)
            currentFragment.handleEditItem(item);
    }

    public boolean isRootTab()
    {
        // The first tab pushed in the constructor is the base, so a single entry means nothing to
        // go back to.
        return (navStack.size() == 1);
    }

    private int tabIndexOf(int id){

        // This is the inverse of tabIdFor for positions 0 to 2.
        switch (id){
            case R.id.main_nav_match:
                return 0;
            case R.id.main_nav_messages:
                return 1;
            case R.id.main_nav_profile:
                return 2;
            default:
                return 0;
        }
    }

    private int tabIdFor(int position)
    {
        // Positions outside 0 to 2 fall back to the first tab's id.
        switch (position)
        {
            case 0:
                return R.id.main_nav_match;

            case 1:
                return R.id.main_nav_messages;

            case 2:
                return R.id.main_nav_profile;

            default:
                return R.id.main_nav_match;
        }
    }

    private void initNavItems()
    {


        // Each item gets an inflated badge layout added as an extra child, and showBadge and
        // clearBadge find it at child index 2.
        for (int i=0;i<bottomNav.getMenu().size();i++)
        {
            BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNav.getChildAt(0);
            BottomNavigationItemView itemView = (BottomNavigationItemView) menuView.getChildAt(i);
            View badge = LayoutInflater.from(context).inflate(R.layout.bottom_navigation_item, menuView,false);
            itemView.addView(badge);
            adjustItemMargins(badge,itemView);
        }
    }

    private void adjustItemMargins(
            final View badge,
            final View parent
    )
    {
        parent.post(new Runnable() {
            @Override
            public void run() {
                // The code is posted so it runs after layout, when the width is known. The right
                // margin is 34% of the item width, so a 200 px item gives 200 × 0.68 / 2 = 68 px.
                int parentHalf = (int)((parent.getWidth() * 0.68) / 2);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)badge.getLayoutParams();
                params.setMargins(0,0,parentHalf,0);
                badge.setLayoutParams(params);
            }
        });
    }

    public boolean hasBadge(int position)
    {
        return badgeVisible.get(position,false);
    }

    @Override
    public void onSelectionChanged(ArrayList<MessageItem> selectedItems, int selectionCount) {
        // The caller's list is kept by reference, so later changes the caller makes show up in the
        // menu actions.
        this.selectedItems = selectedItems;
        if (selectionCount>0) // should show toolbar
        {
            setEditBarVisible(true);
            // One selected item uses the single-selection title. Two or more use the
            // multi-selection format with the count, for example 3.
            if (selectionCount<2)
                editToolbar.setTitle(context.getResources().getString(R.string.message_list_edit_title_single_selection));
            else
                editToolbar.setTitle(String.format(Locale.getDefault(), context.getResources().getString(R.string.message_list_edit_title_multi_selection), selectionCount));
        }
        else setEditBarVisible(false);
        updateEditMenu(selectedItems);
    }

    public void onActivityResult(int request,int result,Intent data)
    {
        pagerAdapter.dispatchActivityResult(request,result,data);
    }

    public int getCurrentTab()
    {
        return currentTab;
    }

    private void updateEditMenu(ArrayList<MessageItem> items)
    {
        Menu menu = editToolbar.getMenu();
        MenuItem markRead = menu.findItem(R.id.edit_chats_mark_read);
        MenuItem markUnread = menu.findItem(R.id.edit_chats_mark_unread);
        int readCount = 0, unreadCount = 0;
        // Counts unread and read items among the selection to decide which mark actions apply.
        for (int i=0;i<items.size();i++)
        {
            MessageItem item = items.get(i);
            if (item.isUnread())
                unreadCount++;
            else readCount++;
        }

        // Mark-read shows only if some selected item is unread, and mark-unread only if some is
        // read. With 2 unread and 1 read, both actions show.
        if (unreadCount>0)
            markRead.setVisible(true);
        else markRead.setVisible(false);

        if (readCount>0)
            markUnread.setVisible(true);
        else markUnread.setVisible(false);
    }

    private void setEditBarVisible(boolean visible)
    {
        // Showing fades in over 250 ms, while hiding is immediate. A call that asks for the
        // current state does nothing.
        if (visible && editToolbar.getVisibility() == View.GONE){ // should show
            editToolbar.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(250);
            animation.setInterpolator(Interpolators.getInterpolator());
            editToolbar.startAnimation(animation);
        }
        if (!visible && editToolbar.getVisibility() == View.VISIBLE){ // should hide
            editToolbar.setVisibility(View.GONE);
        }
    }
}
