/*
 * Supplies two registration pages to a ViewPager: ProfilePhotoFragment at position 0 and
 * RegistrationBasicFragment at 1. getFragment gives callers the same instances the pager shows.
 * Any other position gets a placeholder.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.fragment.ProfilePhotoFragment;
import com.fenveria.lovequiz.fragment.RegistrationBasicFragment;

import java.util.ArrayList;

/**
 * Both fragments are created once in the constructor, so getItem returns the same instances on every
 * call.
 */
public class StaticPagerAdapter extends FragmentStatePagerAdapter {
	private SparseArray<BaseFragment3> fragments = new SparseArray<>();

	public StaticPagerAdapter(FragmentManager mFragmentManager) {
		super(mFragmentManager);
		fragments.put(0, ProfilePhotoFragment.newInstance());
		fragments.put(1, RegistrationBasicFragment.newInstance());
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = fragments.get(position);

		// Any position other than 0 or 1 gets a new PlaceholderFragment on every call.
		return (fragment != null) ? fragment : new PlaceholderFragment();
	}

	public BaseFragment3 getFragment(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {

		return 2;
	}

	/**
	 * Empty page that is skippable, never complete, supplies no answers and ignores previous
	 * answers.
	 */
	public static class PlaceholderFragment extends BaseFragment3 {

		@Override
		public String getScreenName() {
			return "Placeholder";
		}

		@Override
		public void onFinished() {

		}

		@Override
		public void showErrors() {

		}

		@Override
		public boolean isSkippable() {
			return true;
		}

		@Override
		public boolean isComplete() {
			return false;
		}

		@Override
		public ApiParams getAnswers() {
			return null;
		}

		@Override
		public void applyAnswers(ArrayList<ApiParams> previousAnswers) {

		}
	}
}
