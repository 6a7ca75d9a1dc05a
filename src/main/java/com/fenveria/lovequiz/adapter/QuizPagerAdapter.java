/*
 * Supplies the six onboarding pages to a ViewPager. getItem builds a new fragment for a position
 * on every call and records the latest instance, so getFragment can return it. The loader page
 * also receives the CancelListener given to the constructor.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.callback.CancelListener;
import com.fenveria.lovequiz.fragment.GenderSelectionFragment;
import com.fenveria.lovequiz.fragment.LocationSelectionFragment;
import com.fenveria.lovequiz.fragment.OnboardingQAQuestionsFragment;
import com.fenveria.lovequiz.fragment.OnboardingUserOverviewFragment;
import com.fenveria.lovequiz.fragment.QaHintFragment;
import com.fenveria.lovequiz.fragment.QaLoaderFragment;
import com.fenveria.lovequiz.model.QuizState;

public class QuizPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Maps each position to the most recent fragment getItem built for it; a later call for the
	 * same position replaces the entry.
	 */
	private SparseArray<BaseFragment3> fragments = new SparseArray<>();
	private CancelListener callback;

	public QuizPagerAdapter(FragmentManager mFragmentManager, CancelListener callback) {
		super(mFragmentManager);
		this.callback = callback;
	}

	@Override
	public Fragment getItem(int position) {
		// Positions outside 0 to 5 match no case and return null.
		Fragment fragment = null;

		switch (position) {
			case 0:
				fragment = OnboardingQAQuestionsFragment.newInstance(new QuizState(QuizState.QuizScreen.ONBOARDING));

				fragments.put(position, (BaseFragment3) fragment);
				break;
			case 1:
				fragment = GenderSelectionFragment.newInstance();

				fragments.put(position, (BaseFragment3) fragment);
				break;
			case 2:
				fragment = LocationSelectionFragment.newInstance();

				fragments.put(position, (BaseFragment3) fragment);
				break;
			case 3:
				fragment = QaLoaderFragment.newInstance();
				((QaLoaderFragment) fragment).setListener(callback);

				fragments.put(position, (BaseFragment3) fragment);
				break;
			case 4:
				fragment = OnboardingUserOverviewFragment.newInstance();

				fragments.put(position, (BaseFragment3) fragment);
				break;
			case 5:
				fragment = QaHintFragment.newInstance();

				fragments.put(position, (BaseFragment3) fragment);
				break;
		}

		return fragment;
	}

	/**
	 * Returns null for a position that getItem has not yet been called for.
	 */
	public BaseFragment3 getFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {

		// Must agree with the cases in getItem; a larger count would let getItem return null.
		return 6;
	}
}
