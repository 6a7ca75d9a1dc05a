/*
 * Supplies a pager with three fragment pages: photo quiz, matches and likes, whose titles come
 * from string resources. Each getItem call creates a new fragment instance, and
 * FragmentStatePagerAdapter saves and restores their state. Positions outside 0–2 would get an
 * empty title and an empty DummyFragment, but getCount keeps the pager within 0–2.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import androidx.legacy.app.FragmentStatePagerAdapter;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.fragment.PhotoMatchFragment;
import com.fenveria.lovequiz.fragment.PhotoMatchLikesFragment;
import com.fenveria.lovequiz.fragment.PhotoMatchMatchesFragment;

public class PhotoPagerAdapter extends FragmentStatePagerAdapter {

	private Context context;

	public PhotoPagerAdapter(final Context context, final FragmentManager fm) {
		super(fm);
		this.context = context;
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		switch (position) {
			default:
				return "";
			case 0:
				return context.getResources().getString(R.string.photo_match_screen_page_title_photo_quiz);
			case 1:
				return context.getResources().getString(R.string.photo_match_screen_page_title_photo_match);
			case 2:
				return context.getResources().getString(R.string.photo_match_screen_page_title_photo_likes);
		}
	}

	@Override
	public Fragment getItem(final int position) {
		Fragment fragment;

		switch (position) {
			default:
				fragment = new DummyFragment();
				break;
			case 0:
				fragment = PhotoMatchFragment.newInstance();
				break;
			case 1:
				fragment = PhotoMatchMatchesFragment.newInstance();
				break;
			case 2:
				fragment = PhotoMatchLikesFragment.newInstance();
				break;
		}

		return fragment;
	}

	@Override
	public int getCount() {
		// Must match the cases handled in getItem and getPageTitle.
		return 3;
	}

	/**
	 * Public, static and without constructor arguments, as the framework requires to recreate a
	 * fragment after its state is restored.
	 */
	public static class DummyFragment extends Fragment {

	}
}
