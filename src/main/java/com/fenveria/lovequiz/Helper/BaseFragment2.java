package com.fenveria.lovequiz.Helper;

import android.app.Fragment;
import android.view.MenuItem;

/**
 * A top-level page of the main screen (matches, messages, own profile). MainNavigator tells every
 * page about tab changes, asks the current page whether Back may leave the tab, and passes on the
 * edit menu and the screen name for tracking. The pages override the hooks they need.
 */
public abstract class BaseFragment2 extends Fragment
{
    public BaseFragment2()
    {
    }

    /**
     * True when Back should go to the previous tab, false when the page handles Back itself
     * (see handleBackPressed).
     */
    public boolean shouldPopBack()
    {
        return canSwipe() && isFirstPage();
    }

    /**
     * Back on a page that is not ready to leave: drop its selection and go to its first sub-page.
     */
    public void handleBackPressed()
    {
        resetState();
        returnToFirstPage();
    }

    public void handleEditItem(MenuItem item)
    {
        onMenuItemSelected(item);
    }

    public String getScreenName()
    {
        return getViewName();
    }

    public String getViewName()
    {
        return null;
    }

    public void onMenuItemSelected(MenuItem item)
    {
    }

    public void resetState()
    {
    }

    /**
     * Called on every page when the main tab at index is selected.
     */
    public void onTabChanged(int index)
    {
    }

    public void onTabReselected(int position)
    {
    }

    /**
     * False while the page is busy with something Back should cancel first (e.g. a selection).
     */
    public boolean canSwipe()
    {
        return true;
    }

    public boolean isFirstPage()
    {
        return true;
    }

    public void returnToFirstPage()
    {
    }
}
