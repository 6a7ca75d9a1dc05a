/*
 * Builds the fragments for another user's profile pages once, in the constructor, and serves those
 * same instances by position.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;

import androidx.legacy.app.FragmentPagerAdapter;

import com.fenveria.lovequiz.fragment.ProfileOthersQaFragment;
import com.fenveria.lovequiz.fragment.ProfileOthersViewFragment;
import com.fenveria.lovequiz.model.User;

/**
 * Pages for another user's profile. "Profil" is always at 0, and "Lovequiz" is at 1 only when the
 * user is not a system user.
 */
public class ProfilePagerAdapter extends FragmentPagerAdapter {

    /**
     * Keyed by page position; its size is the page count, which is 1 for a system user and 2
     * otherwise.
     */
    private SparseArray<Fragment> fragments = new SparseArray<>();

    public ProfilePagerAdapter(FragmentManager fm, User user) {
        super(fm);

        fragments.put(0, ProfileOthersViewFragment.newInstance(user));
        if (!user.isSystemUser()) {
            fragments.put(1, ProfileOthersQaFragment.newInstance(user));
        }
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null for a position with no stored fragment.
        return fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        switch (position) {
            case 0: return "Profil";
            case 1: return "Lovequiz";
            // Any position other than 0 or 1 gets an empty title.
            default: return "";
        }
    }
}
