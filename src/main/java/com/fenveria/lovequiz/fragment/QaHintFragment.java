/*
 * Onboarding screen that shows a preparation text chosen from the search gender answered on an
 * earlier step. applyAnswers reads the collected answers and sets hintText, so it needs
 * onCreateView to have run and the context to be attached. The screen returns no answers and
 * counts as complete and skippable at any time.
 */
package com.fenveria.lovequiz.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiParams;

import java.util.ArrayList;

public class QaHintFragment extends BaseFragment3 {
    private TextView hintText;

    private Context context;

    @Override
    public ApiParams getAnswers() {
        return null;
    }

    @Override
    public void showErrors() {

    }

    @Override
    public String getScreenName() {
        return "OnboardingQAHint";
    }

    @Override
    public void onFinished() {

    }

    @Override
    public void applyAnswers(ArrayList<ApiParams> list) {
        // The loop stops at the first SEARCH_GENDER that is 1 or 2. Any other value, such as 0
        // from an unanswered gender step, lets the scan continue. With no match, the layout's own
        // text stays.
        int seachGender = 0;

        for (int i = 0; i < list.size(); i++) {
            ApiParams p = list.get(i);

            if(p.hasParam("SEARCH_GENDER")) {
                seachGender = (int) p.getParam("SEARCH_GENDER");

                // A search gender of 1 selects the onboarding_prepare_text_female string, and 2
                // selects onboarding_prepare_text_male.
                if(seachGender == 1) {
                    this.hintText.setText(this.context.getResources().getString(R.string.onboarding_prepare_text_female));
                    return;
                }

                if(seachGender == 2) {
                    this.hintText.setText(this.context.getResources().getString(R.string.onboarding_prepare_text_male));
                    return;
                }
            }
        }
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        // The context is kept for the string lookups in applyAnswers.
        this.context = c;
        Activity activity = (Activity) c;
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);

        this.context = a;
    }

    public static QaHintFragment newInstance() {
        return new QaHintFragment();
    }

    @Override
    public boolean isSkippable() {
        return true;
    }

    @Override
    public boolean isComplete() {
        // No input is collected, so the screen never blocks the flow.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutContent = inflater.inflate(R.layout.fragment_onboarding_qaprepare, container, false);

        this.hintText = layoutContent.findViewById(R.id.onboarding_prepare_text);

        return layoutContent;
    }

}
