/*
 * Backs a three-tab profile pager: rows, visitors and quiz. All three fragments are created once
 * in the constructor and stored by index 0 to 2, so getItem always returns the same instance for a
 * position. The titles are fixed German strings. A position outside 0 to 2 gives a null fragment
 * from the SparseArray and an empty title.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;

import androidx.legacy.app.FragmentPagerAdapter;

import com.fenveria.lovequiz.fragment.ProfileSelfQaFragment;
import com.fenveria.lovequiz.fragment.ProfileSelfRowsFragment;
import com.fenveria.lovequiz.fragment.ProfileVisitorsFragment;

public class ProfilePagerAdapter2 extends FragmentPagerAdapter {

    private SparseArray<Fragment> fragments = new SparseArray<>();

    public ProfilePagerAdapter2(FragmentManager fm) {
        super(fm);

        initFragments();
    }

    private void initFragments() {
        fragments.put(0, ProfileSelfRowsFragment.newInstance());
        fragments.put(1, ProfileVisitorsFragment.newInstance());
        fragments.put(2, ProfileSelfQaFragment.newInstance());
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";

        switch (position) {
            case 0:
                title = "Profil";
                break;
            case 1:
                title = "Besucher";
                break;
            case 2:
                title = "LOVEQuiz";
                break;
        }

        return title;
    }
}
