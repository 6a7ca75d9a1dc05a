/*
 * Walks a user through a fixed series of onboarding fragment pages that are moved only by goNext,
 * goBack and the fetch callbacks, since swiping is turned off. Each completed page's answer
 * parameters are stored at that page's index and handed on to the following page. Reaching
 * position 3 merges all stored answers into one request for temporary matches, whose users are
 * later given to the overview page. currentPosition is the one cursor shared by navigation, the
 * network callbacks and tracking. initPages must run before any navigation; until then
 * showExitDialog does nothing.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenveria.lovequiz.CustomViews.EnhancedViewPager;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SplashView;
import com.fenveria.lovequiz.adapter.QuizPagerAdapter;
import com.fenveria.lovequiz.transition.Interpolators;
import com.fenveria.lovequiz.api.ApiCall;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.fragment.OnboardingUserOverviewFragment;
import com.fenveria.lovequiz.fragment.QaLoaderFragment;
import com.fenveria.lovequiz.callback.CancelListener;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;

public class OnboardingController implements View.OnClickListener, DialogInterface.OnClickListener, CancelListener, ViewPager.OnPageChangeListener
{
	private EnhancedViewPager pager;
	private Button nextButton;

	private Context context;
	private Activity activity;

	private QuizPagerAdapter pagerAdapter;

	private AlertDialog exitDialog;

	private BaseFragment3 currentPage;

	private ApiClient apiClient = ApiClient.getInstance();
	private FirebaseAnalytics analytics = LoveQuiz.getAnalytics();

	/**
	 * The page the user is on, and also the index in answers where that page's answer will be
	 * stored.
	 */
	private int currentPosition = 0;

	/**
	 * Index i holds the answer parameters page i gave, so the list length equals the number of
	 * pages completed.
	 */
	private ArrayList<ApiParams> answers = new ArrayList<>();
	/**
	 * Keyed by position in the last response. A later, shorter response overwrites only the lower
	 * keys and leaves higher ones in place.
	 */
	private SparseArray<User> matchUsers = new SparseArray<>();

	/**
	 * ctx must be the Activity that contains the pager, the next button and the onboarding
	 * container.
	 */
	public OnboardingController(Context ctx)
	{
		context = ctx;
		activity = (Activity) context;

		pager = (EnhancedViewPager) activity.findViewById(R.id.view_pager_onboarding);
		nextButton = (Button) activity.findViewById(R.id.onboarding_button_next);
		nextButton.setOnClickListener(this);

		// With swiping off, the visible page changes only through setCurrentItem calls here, which
		// keeps it in step with currentPosition.
		pager.setPagingEnabled(false);
		pager.setScrollBehavior(Interpolators.getInterpolator());

		Snackbar.make(activity.findViewById(R.id.onboarding_container), "", Snackbar.LENGTH_LONG);
	}

	/**
	 * Removes profileImage.jpg from the app's external files directory, if present. Any exception
	 * is swallowed, so exiting continues even when deletion fails.
	 */
	private void deleteProfileImage()
	{
		try
		{
			File imageFile = new File(context.getExternalFilesDir(null), "profileImage.jpg");

			if(imageFile.exists())
			{
				imageFile.delete();
			}
		}
		catch(Exception e)
		{	}
	}

	/**
	 * Every non-null stored answer is merged into a single parameter set for the match request.
	 */
	private void fetchTempMatches()
	{
		ApiParams params = new ApiParams();

		for(int i = 0; i < answers.size(); i++)
		{
			ApiParams answer = answers.get(i);

			if(answer != null)
			{
				params.putAll(answer);
			}
		}

		apiClient.sendAsync(ApiEndpoint.QA_GAME_GET_TEMP_MATCHES, params, new ApiClient.ApiCallback()
		{
			@Override
			public void onSuccess(ApiResponse response)
			{
				JsonNode body = response.getBody();
				JsonNode users = body.get("users");

				for(int i = 0; i < users.size(); i++)
				{
					matchUsers.put(i, new User(users.get(i)));
				}

				// tell the current page that the matches are loaded
				pagerAdapter.getFragment(currentPosition).onMatchesLoaded();

				// Moves the cursor past the loader page without moving the pager; the pager is
				// moved later in onCancel.
				currentPosition++;
			}

			@Override
			public void onError(Exception e)
			{
				onTempMatchesFailed();
			}

			@Override
			public void onTimeout(Exception e)
			{

			}
		}).setListener(new ApiCall.Listener()
		{
			// Also calls onTempMatchesFailed on completion. That method acts only while the cursor
			// is still 3 when its runnable runs, which is not the case once onSuccess has advanced
			// it.
			@Override
			public void onComplete()
			{
				onTempMatchesFailed();
			}

			@Override
			public void onProgress(int retryNo)
			{

			}
		});
	}

	/**
	 * Going from cursor 3 to 2, this drops answers[2], shows the next button again and returns the
	 * pager to page 2. Pressing next there re-adds the answer, reaches 3 again and sends a new
	 * request.
	 */
	private void onTempMatchesFailed()
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if(currentPosition != 3) return;
				// return to the last question page so the request can be sent again
				currentPosition--;
				answers.remove(currentPosition);
				nextButton.setVisibility(View.VISIBLE);
				pager.setCurrentItem(currentPosition);
			}
		});
	}

	/**
	 * Asks the page to submit, and only a complete page stores its answer and advances the cursor.
	 * An incomplete page stays where it is, because setCurrentItem is called with the unchanged
	 * position.
	 */
	public void goNext()
	{
		BaseFragment3 currentPage = pagerAdapter.getFragment(currentPosition);

		if(currentPage != null)
		{
			currentPage.submit();

			if(currentPage.isComplete())
			{
				updateAnswer(currentPage, currentPosition, false);
				currentPosition++;
			}
		}

		pager.setCurrentItem(currentPosition);

		// Position 3 holds the loader page; from there the next button stays hidden until a failed
		// fetch brings it back.
		if(currentPosition == 3)
		{
			// hide NEXT button
			nextButton.setVisibility(View.GONE);

			// start the loader of the page at this position
			BaseFragment3 fragment = pagerAdapter.getFragment(3);

			if(fragment instanceof QaLoaderFragment)
			{
				((QaLoaderFragment) fragment).playIfIdle();
			}

			fetchTempMatches();
		}
	}

	/**
	 * Going back from page 2 to page 1 removes answers[1], the answer page 1 gave, so it can be
	 * given again. The page itself decides through canGoBack whether leaving is allowed.
	 */
	public void goBack()
	{
		BaseFragment3 currentPage = pagerAdapter.getFragment(currentPosition);

		if(currentPage != null && currentPage.canGoBack())
		{
			currentPosition--;
			updateAnswer(currentPage, currentPosition, true);
		}

		pager.setCurrentItem(currentPosition);
	}

	/**
	 * Opens only after initPages has built the dialog, and never stacks a second show on a visible
	 * dialog.
	 */
	public void showExitDialog()
	{
		if(exitDialog != null && !exitDialog.isShowing())
		{
			exitDialog.show();
		}
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.onboarding_button_next)
		{
			goNext();
		}
	}

	/**
	 * Adding at fromPosition requires answers.size() to be at least fromPosition, or the list
	 * throws IndexOutOfBoundsException. This holds while only goNext stores answers, each at the
	 * next free index. The following page receives the whole list, not just the new answer.
	 */
	private void updateAnswer(BaseFragment3 fromFragment, int fromPosition, boolean undo)
	{
		if(undo)
		{
			answers.remove(fromPosition);
		}
		else
		{
			ApiParams params = fromFragment.getAnswer();

			answers.add(fromPosition, params);

			int toPosition = fromPosition + 1;

			if(toPosition > pagerAdapter.getCount())
			{
				return;
			}

			BaseFragment3 nextPage = pagerAdapter.getFragment(toPosition);

			// send answers to next fragment
			nextPage.setAnswers(answers);
		}
	}

	public BaseFragment3 getCurrentPage()
	{
		return pagerAdapter.getFragment(currentPosition);
	}

	/**
	 * Both dialog buttons report to onClick(DialogInterface, int). The first screen track runs at
	 * cursor 0, which logs no onboarding step event.
	 */
	public void initPages()
	{
		pagerAdapter = new QuizPagerAdapter(activity.getFragmentManager(), this);

		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(this);

		exitDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.common_dialog_button_exit))
				.setMessage(context.getResources().getString(R.string.onboarding_exit_dialog_description))
				.setPositiveButton(context.getResources().getString(R.string.common_dialog_button_exit), this)
				.setNegativeButton(context.getResources().getString(R.string.common_dialog_button_resume), this)
				.create();

		trackScreen("OnboardingBaseData");
	}

	public boolean hasPreviousPage()
	{
		return (currentPosition >= 1);
	}

	public boolean isFirstPage()
	{
		return (currentPosition == 0);
	}

	@Override
	public void onPageScrolled(int i, float v, int i1)
	{

	}

	@Override
	public void onPageScrollStateChanged(int i)
	{

	}

	/**
	 * The page is read from currentPosition, not from index, so tracking follows the cursor.
	 */
	@Override
	public void onPageSelected(int index)
	{
		currentPage = getCurrentPage();

		// tracking
		trackScreen(null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(dialog.equals(exitDialog))
		{
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				// delete profile image
				deleteProfileImage();

				exitDialog.dismiss();

				// show splash screen
				Intent intentSplash = new Intent(activity, SplashView.class);
				activity.startActivity(intentSplash);

				activity.finish();
				// Finishes this activity and those below it with the same affinity, leaving the
				// started splash screen.
				activity.finishAffinity();
				// No enter animation; the closing screen fades out.
				activity.overridePendingTransition(0, R.anim.fade_out);
			}

			if(which == DialogInterface.BUTTON_NEGATIVE)
			{
				exitDialog.dismiss();
			}
		}
	}

	/**
	 * Casts the current page to OnboardingUserOverviewFragment, so this must only run while the
	 * cursor is on that page, as it is after a successful match fetch. That page gets the fetched
	 * users and all answers before the pager is moved to it.
	 */
	@Override
	public void onCancel()
	{
		BaseFragment3 currentPage = pagerAdapter.getFragment(currentPosition);

		if(currentPage != null)
		{
			((OnboardingUserOverviewFragment)currentPage).updateUsers(matchUsers);
			currentPage.setAnswers(answers);
		}

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				pager.setCurrentItem(currentPosition);
			}
		});
	}

	/**
	 * A null name sends the current page's own screen name, and nothing while currentPage is
	 * null; a given name is always sent. The step is tracked in either case.
	 */
	private void trackScreen(String screenName)
	{
		if(screenName == null && analytics != null && currentPage != null)
		{
			Tracker.trackScreen(activity, currentPage.getScreenName());
		}

		if(screenName != null && analytics != null)
		{
			Tracker.trackScreen(activity, screenName);
		}

		trackOnboardingStep(currentPosition);
	}

	/**
	 * Steps 1 to 4 map to gender, age and place, finish, and overview events. Step 0 and any other
	 * value send nothing.
	 */
	private void trackOnboardingStep(int step)
	{
		switch(step)
		{
			case 1:
				// user chooses his gender
				Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_GENDER);
				break;
			case 2:
				// user age and location
				Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_AGE_PLACE);
				break;
			case 3:
				// finish
				Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_FINISH);
				break;
			case 4:
				// overview
				Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_OVERVIEW);
				break;
		}
	}
}
