package com.fenveria.lovequiz.Helper;

/**
 * A page of another user's profile. It is a BaseFragment, so ProfilePagerController passes
 * activity results on to it.
 */
public abstract class BaseProfileFragment extends BaseFragment
{
    public BaseProfileFragment()
    {
    }

    /**
     * Loads the page's data again.
     */
    public abstract void refresh();

    public abstract String getScreenName();
}
