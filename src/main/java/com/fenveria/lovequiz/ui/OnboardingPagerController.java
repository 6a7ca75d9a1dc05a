/*
 * Steps a non-swipeable pager through onboarding fragments and collects each step's parameters
 * into answers. goNext validates the current fragment and advances only when its input is valid,
 * inserting that step's params at its page index and handing the whole list to the next fragment.
 * goBack steps back when the fragment allows it and drops the entry at the page it returns to.
 * setupPager must run before navigation, refreshProfileStep or permission forwarding, since all of
 * these use pagerAdapter.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.CustomViews.EnhancedViewPager;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.adapter.StaticPagerAdapter;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.Helper.OnboardingStepFragment;
import com.fenveria.lovequiz.fragment.ProfilePhotoFragment;

import java.util.ArrayList;

public class OnboardingPagerController implements ViewPager.OnPageChangeListener
{
	private EnhancedViewPager pager;
	private StaticPagerAdapter pagerAdapter;
	private int currentPage;
	private Activity activity;
	/**
	 * Step parameters by page index. When the intent carries "data", its parsed params start the
	 * list at index 0.
	 */
	private ArrayList<ApiParams> answers;

	public OnboardingPagerController(Context context)
	{
		LoveQuiz.getAnalytics();
		currentPage = 0;
		answers = new ArrayList<>();
		activity = (Activity) context;
		pager = (EnhancedViewPager) activity.findViewById(R.id.view_pager_registration);
		// With swiping off, only goNext and goBack move between pages.
		pager.setPagingEnabled(false);
		pager.setScrollBehavior(Interpolators.getInterpolator());

		if (activity.getIntent().hasExtra("data"))
		{
			answers.add(ApiParams.fromJson(activity.getIntent().getStringExtra("data")));
		}

		// Page 0 is tracked here because the page listener is attached only later, in setupPager.
		Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_PROFILE_PICTURE);
	}

	private void updateStep()
	{
		logStep(currentPage);
	}

	/**
	 * Connects every fragment the adapter returns back to this controller, and gives the first
	 * fragment the shared answers list.
	 */
	public void setupPager()
	{
		pagerAdapter = new StaticPagerAdapter(activity.getFragmentManager());
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(this);

		for (int i = 0; i < pagerAdapter.getCount(); i++)
		{
			OnboardingStepFragment fragment = pagerAdapter.getFragment(i);

			if (fragment != null)
			{
				fragment.setPagerController(this);
			}
		}

		pagerAdapter.getFragment(0).setAnswers(answers);
	}

	public boolean isFirstPage()
	{
		return currentPage == 0;
	}

	/**
	 * Casts page 0 to the photo step, so the adapter must place that fragment first.
	 */
	public void refreshProfileStep()
	{
		ProfilePhotoFragment fragment = (ProfilePhotoFragment) pagerAdapter.getFragment(0);

		if (fragment != null)
		{
			fragment.loadProfileImage();
		}
	}

	/**
	 * The photo step asks for its permissions through the activity, so the activity hands the
	 * answer on here.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		ProfilePhotoFragment fragment = (ProfilePhotoFragment) pagerAdapter.getFragment(0);

		if (fragment != null)
		{
			fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * For example, valid input on page 0 stores the step's params at answers index 0, passes the
	 * list to page 1 and moves to page 1. Invalid input keeps currentPage and re-selects the same
	 * page.
	 */
	public void goNext()
	{
		OnboardingStepFragment f = pagerAdapter.getFragment(currentPage);

		if (f != null)
		{
			f.validateInput();

			if (f.isInputValid())
			{
				updateAnswers(f, currentPage, false);
				currentPage++;
			}
		}

		pager.setCurrentItem(currentPage);
	}

	/**
	 * The decrement comes first, so the removed index is the page being returned to. For example,
	 * going back from page 1 removes answers[0], which page 0 added.
	 */
	public void goBack()
	{
		OnboardingStepFragment f = pagerAdapter.getFragment(currentPage);

		if (f != null)
		{
			if (f.canGoBack())
			{
				currentPage--;
				updateAnswers(f, currentPage, true);
			}
		}

		pager.setCurrentItem(currentPage);
	}

	@Override
	public void onPageScrollStateChanged(int state) { }

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

	@Override
	public void onPageSelected(int position)
	{
		updateStep();
	}

	/**
	 * Only pages 0 and 1 have events, so other indexes log nothing.
	 */
	private void logStep(int index)
	{
		switch (index)
		{
			case 0:
			{
				Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_PROFILE_PICTURE);
			}
			break;

			case 1:
			{
				Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_LAST_STEP);
			}
			break;
		}
	}

	private void updateAnswers(OnboardingStepFragment f, int position, boolean remove)
	{

		if (!remove)
		{
			answers.add(position, f.getStepParams());
			pagerAdapter.getFragment(position + 1).setAnswers(answers);
		}
		else
		{
			answers.remove(position);
		}
	}
}
