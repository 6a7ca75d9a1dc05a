/*
 * Supplies a pager with three fixed pages: the match view at position 0, the message list at 1 and
 * the profile tabs at 2. populatePages builds every fragment up front into pages, and getItem only
 * hands them out. instantiateItem and destroyItem keep activePages in step with the fragments the
 * pager currently holds, which refreshMessages relies on. The third tab's title is the user name
 * read once at construction.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.BaseFragment2;
import com.fenveria.lovequiz.Helper.MainNavigator;
import com.fenveria.lovequiz.fragment.MatchViewFragment;
import com.fenveria.lovequiz.fragment.MessageListFragment;
import com.fenveria.lovequiz.fragment.ProfileTabsFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentStatePagerAdapter {
    private Context context;
    private String title;
    private ArrayList<Object> items = new ArrayList<>();
    private SparseArray<BaseFragment2> pages = new SparseArray<>();
    private SparseArray<BaseFragment2> activePages = new SparseArray<>();
    private MainNavigator dataSource;
    private boolean needsRefresh = false;
    /**
     * Reads the user name only here, or uses an empty title when no profile is loaded, so a later
     * name change does not reach the tab.
     */
    public MainPagerAdapter(Context context, FragmentManager fm, MainNavigator dataSource) {
        super(fm);
        this.context = context;
        this.dataSource = dataSource;
        if (LoveQuiz.getUserProfile() != null) {
            this.title = LoveQuiz.getUserProfile().getUserName();
        } else {
            this.title = "";
        }
        populatePages();
        setPagesRetainInstance(true);
    }
    /**
     * Scans keys 0 to size-1, which covers all three pages at keys 0, 1 and 2; for example, the
     * message list gives 1.
     */
    private int indexOfPage(Object page) {
        for (int i = 0; i < pages.size(); i++) {
            if (page.equals(pages.get(i))) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Clears all maps before building, and sets dataSource as the message list's thread listener
     * before the pager can request it; notifyDataSetChanged makes the pager query the new pages.
     */
    private void populatePages() {
        pages.clear();
        activePages.clear();
        items.clear();
        pages.put(0, MatchViewFragment.newInstance());
        MessageListFragment messageList = MessageListFragment.newInstance();
        messageList.setThreadListener(dataSource);
        pages.put(1, messageList);
        pages.put(2, ProfileTabsFragment.newInstance());
        needsRefresh = false;
        notifyDataSetChanged();
    }
    /**
     * Passes a result with a positive request code to each built page; an exception from one page
     * is logged and stops delivery to the pages after it.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode > 0) {
            try {
                for (int x = 0; x < pages.size(); x++) {
                    BaseFragment2 f = pages.get(x);
                    if (f != null) {
                        f.onActivityResult(requestCode, resultCode, intent);
                    }
                }
            } catch (Exception ex) {
                Log.e("MainFragmentAdapter", ex.getMessage(), ex);
            }
        }
    }
    /**
     * Reattaches dataSource only to the message list the pager has instantiated; when that page is
     * not alive, nothing happens.
     */
    public void refreshMessages() {
        MessageListFragment messageList = (MessageListFragment) activePages.get(1);
        if (messageList != null) {
            messageList.setThreadListener(dataSource);
        }
    }
    @Override
    public BaseFragment2 getItem(int position) {
        return pages.get(position);
    }
    @Override
    public int getItemPosition(Object object) {
        // While needsRefresh is set every page reports POSITION_NONE. Otherwise it reports its key,
        // or -1 for a page this adapter does not hold.
        return needsRefresh ? POSITION_NONE : indexOfPage(object);
    }
    /**
     * Records the fragment the pager actually uses, which super may supply from its own saved
     * state rather than from pages, so refreshMessages reaches the live instance.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseFragment2 fragment = (BaseFragment2) super.instantiateItem(container, position);
        activePages.put(position, fragment);return fragment;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        activePages.remove(position);
        super.destroyItem(container, position, object);
    }
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            // Positions outside 0 to 2 get an empty title.
            default: return "";
            case 0: return context.getResources().getString(R.string.app_name);
            case 1: return "Nachrichten";
            case 2: return title;
        }
    }
    private void setPagesRetainInstance(boolean value) {
        for (int i = 0; i < activePages.size(); i++) {
            Fragment f = activePages.get(i);
            if (f != null) {
                f.setRetainInstance(value);
            }
        }
    }
    @Override
    public int getCount() {
        return 3;
    }
}
