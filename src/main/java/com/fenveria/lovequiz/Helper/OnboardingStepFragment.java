package com.fenveria.lovequiz.Helper;

import android.app.Fragment;

import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.ui.OnboardingPagerController;

import java.util.ArrayList;

/**
 * A step of the registration pager. OnboardingPagerController keeps one ApiParams per step: when a
 * step is left it takes that step's params (getStepParams) and hands the list of all earlier
 * params to the next step (setAnswers), whose setRequestParams or applyAnswers merges them. The
 * last step sends the merged params with its own input to the server.
 *
 * BaseFragment3 extends this for the onboarding quiz pages, so every page of either pager is a
 * step. All hooks have defaults, so a step overrides only what it uses.
 */
public abstract class OnboardingStepFragment extends Fragment
{
    private OnboardingPagerController navigator;

    public OnboardingStepFragment()
    {
    }

    public void setPagerController(OnboardingPagerController navigator)
    {
        this.navigator = navigator;
    }

    /**
     * Returns the registration controller, or null for a page outside the registration pager.
     */
    public OnboardingPagerController getNavigator()
    {
        return navigator;
    }

    public void validateInput()
    {
        showErrors();
    }

    public boolean isInputValid()
    {
        return isComplete();
    }

    public boolean canGoBack()
    {
        return isSkippable();
    }

    public ApiParams getStepParams()
    {
        return buildRegistrationParams();
    }

    /**
     * Hands the params of all earlier steps (in step order, entries may be null) to this step.
     */
    public void setAnswers(ArrayList<ApiParams> answers)
    {
        applyAnswers(answers);
        setRequestParams(answers);
    }

    public abstract String getScreenName();

    public abstract boolean isComplete();

    public abstract ApiParams getAnswers();

    public boolean isSkippable()
    {
        return false;
    }

    public void showErrors()
    {
    }

    public void applyAnswers(ArrayList<ApiParams> answers)
    {
    }

    public void onShown()
    {
    }

    public void onHidden()
    {
    }

    public void onStepShown()
    {
    }

    public void onStepHidden()
    {
    }

    public boolean isLastStep()
    {
        return false;
    }

    public ApiParams buildRegistrationParams()
    {
        return getAnswers();
    }

    public void setRequestParams(ArrayList<ApiParams> answers)
    {
    }
}
