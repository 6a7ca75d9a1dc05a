/*
 * Onboarding step that records the user's own gender and the gender they search for, reading them
 * from two radio groups and coding each as 1 or 2. onCreateView finds both groups and their error
 * fields and registers this fragment as the listener on both groups. onCheckedChanged then writes
 * selfGender and searchGender, and isComplete, getAnswers and showErrors read those two values.
 * Choosing an own gender also preselects the other gender in the search group. showErrors needs
 * the attached context and the created views, so it must run after onAttach and onCreateView.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiParams;

import java.util.ArrayList;

public class GenderSelectionFragment extends BaseFragment3 implements RadioGroup.OnCheckedChangeListener {
    private RadioGroup selfGenderGroup;
    private RadioGroup searchGenderGroup;
    private TextInputLayout selfGenderError;
    private TextInputLayout searchGenderError;

    // 1 = male, 2 = female, 0 = not selected
    private int selfGender;
    private int searchGender;

    private Context context;

    @Override
    public boolean isComplete() {
        // Both values start at 0, so the step stays incomplete until each group has recorded a 1
        // or a 2.
        return this.selfGender > 0 && this.searchGender > 0;
    }

    @Override
    public ApiParams getAnswers() {
        ApiParams answers = new ApiParams();
        // An unselected value is sent as 0. The hint screen later scans these answers for
        // SEARCH_GENDER to choose its text.
        answers.addParam("GENDER", this.selfGender);
        answers.addParam("SEARCH_GENDER", this.searchGender);

        return answers;
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public void showErrors() {
        // Each field's error is set or cleared on its own, so calling this again after a
        // correction removes the old message.
        if(this.selfGender == 0) {
            this.selfGenderError.setError(this.context.getResources().getString(R.string.onboarding_my_gender_error));
        } else {
            this.selfGenderError.setError(null);
        }

        if(this.searchGender == 0) {
            this.searchGenderError.setError(this.context.getResources().getString(R.string.onboarding_search_gender_error));
        } else {
            this.searchGenderError.setError(null);
        }
    }

    @Override
    public String getScreenName() {
        return "OnboardingGenderSelection";
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void applyAnswers(ArrayList<ApiParams> list) {

    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // The context is kept for the resource lookups in showErrors.
        this.context = c;
        Activity activity = (Activity) c;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        this.context = a;
    }

    public static GenderSelectionFragment newInstance() {
        return new GenderSelectionFragment();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both groups share this listener, so the group is told apart by comparing it with the
        // fields stored in onCreateView.
        if(group.equals(selfGenderGroup)) {
            if(checkedId == R.id.onboarding_gender_select_self_male) {
                // clearCheck reports id -1, which matches no branch. The following check() fires
                // this listener again for searchGenderGroup, so searchGender becomes 2 through the
                // branch below before selfGender is set to 1.
                this.searchGenderGroup.clearCheck();

                this.searchGenderGroup.check(R.id.onboarding_gender_select_search_female);

                this.selfGender = 1;
            }

            if(checkedId == R.id.onboarding_gender_select_self_female) {
                this.searchGenderGroup.clearCheck();
                this.searchGenderGroup.check(R.id.onboarding_gender_select_search_male);

                this.selfGender = 2;
            }
        }

        // Only this branch writes searchGender, so a search choice the user makes after the
        // automatic preselection replaces it.
        if(group.equals(searchGenderGroup)) {
            if(checkedId == R.id.onboarding_gender_select_search_male) {
                this.searchGender = 1;
            }

            if(checkedId == R.id.onboarding_gender_select_search_female) {
                this.searchGender = 2;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutContent = inflater.inflate(R.layout.fragment_onboarding_gender_selection, container, false);

        this.selfGenderGroup = layoutContent.findViewById(R.id.onboarding_my_gender);
        this.searchGenderGroup = layoutContent.findViewById(R.id.onboarding_search_gender);

        // The listener is registered only after both fields are assigned, so onCheckedChanged
        // never compares against a null group.
        this.selfGenderGroup.setOnCheckedChangeListener(this);
        this.searchGenderGroup.setOnCheckedChangeListener(this);

        this.selfGenderError = layoutContent.findViewById(R.id.onboarding_gender_select_error);
        this.searchGenderError = layoutContent.findViewById(R.id.onboarding_search_gender_select_error);

        return layoutContent;
    }


}
