package com.fenveria.lovequiz.Helper;

import com.fenveria.lovequiz.api.ApiParams;

import java.util.ArrayList;

/**
 * A page of the onboarding pagers (QuizPagerAdapter, StaticPagerAdapter). OnboardingController
 * submits the current page on Next, moves on once it is complete, stores its answers and hands all
 * answers so far to the next page; the page after the loader also gets them (addUsers) to pass on
 * to the registration.
 */
public abstract class BaseFragment3 extends OnboardingStepFragment
{
    public BaseFragment3()
    {
    }

    /**
     * Next was pressed: moves a question page on and shows what is still missing.
     */
    public void submit()
    {
        advanceQuestion();
        showErrors();
    }

    public ApiParams getAnswer()
    {
        return getAnswers();
    }

    /**
     * The temporary matches have arrived.
     */
    public void onMatchesLoaded()
    {
        onFinished();
    }

    @Override
    public void setAnswers(ArrayList<ApiParams> answers)
    {
        super.setAnswers(answers);
        addUsers(answers);
    }

    @Override
    public boolean isComplete()
    {
        return isFinished();
    }

    @Override
    public ApiParams getAnswers()
    {
        return buildAnswersPayload();
    }

    public void onFinished()
    {
    }

    public void advanceQuestion()
    {
    }

    public boolean isFinished()
    {
        return false;
    }

    public ApiParams buildAnswersPayload()
    {
        return null;
    }

    public void addUsers(ArrayList<ApiParams> answers)
    {
    }

    public void onItemsChanged(ArrayList<ApiParams> answers)
    {
    }

    public boolean isPagingEnabled()
    {
        return false;
    }

    public void onPageHidden()
    {
    }

    public void onLoadStart()
    {
    }

    public void onLoadEnd()
    {
    }

    public boolean isRefreshing()
    {
        return false;
    }

    public boolean isEnabled()
    {
        return false;
    }

    public ApiParams getParams()
    {
        return null;
    }
}
