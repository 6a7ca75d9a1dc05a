/*
 * Onboarding loader screen that plays one Lottie file in three progress segments: an intro, a
 * looping middle part and an outro. playIfIdle starts playback once the view exists. onFinished
 * only raises finishRequested, which the middle loop checks at each loop boundary before switching
 * to the outro. When the outro ends, the registered CancelListener is called. The screen returns
 * no answers and is never complete or skippable.
 */
package com.fenveria.lovequiz.fragment;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.fenveria.lovequiz.Helper.BaseFragment3;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.callback.CancelListener;

import java.util.ArrayList;

public class QaLoaderFragment extends BaseFragment3 implements View.OnClickListener {
    private LottieAnimationView animationView;
    private boolean finishRequested = false;
    private CancelListener listener;

    public static QaLoaderFragment newInstance() {
        return new QaLoaderFragment();
    }

    // Plays the intro segment once, then loops the middle segment until finish is requested,
    // then plays the outro segment and notifies the listener.
    private void playLoopAnimation() {
        this.animationView.setAnimation("onboardingLoader.json");
        this.animationView.setMinProgress(0.000f);
        // The intro covers progress 0 to 0.051667. A repeat count of 1 provides the repeat event
        // at the end of the first pass, where the next segment is installed.
        this.animationView.setMaxProgress(0.051667f);
        this.animationView.setRepeatCount(1);

        this.animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

                // Old listeners are removed before each new one is added, so handlers from an
                // earlier segment do not run again.
                animationView.removeAllAnimatorListeners();
                // The middle segment starts where the intro ended and loops until finishRequested
                // is seen.
                animationView.setMinAndMaxProgress(0.051667f, 0.768f);
                animationView.setRepeatCount(LottieDrawable.INFINITE);

                animationView.addAnimatorListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        // The flag is checked only when a loop pass completes, so the outro starts
                        // after the current pass rather than immediately.
                        if(finishRequested) {
                            animationView.removeAllAnimatorListeners();
                            // The outro runs from 0.768 to the end of the file.
                            animationView.setMinAndMaxProgress(0.768f, 1.000f);
                            animationView.setRepeatCount(1);

                            animationView.addAnimatorListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // onAnimationEnd fires only after the outro's run, including
                                    // its one repeat, has finished. The listener may be null if
                                    // setListener was never called.
                                    if(listener != null) {
                                        listener.onCancel();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        }
                    }
                });
            }
        });

        this.animationView.playAnimation();
    }

    @Override
    public void onFinished() {
        // If this is called before or during the intro, the middle segment still plays one full
        // pass before the outro.
        this.finishRequested = true;
    }

    public void playIfIdle() {
        // Does nothing before onCreateView or while playing. After the outro ends, a new call
        // starts over with finishRequested still true, so the sequence goes straight to the outro
        // after one middle pass.
        if(this.animationView != null && !this.animationView.isAnimating()) {
            this.playLoopAnimation();
        }
    }

    @Override
    public boolean isSkippable() {
        return false;
    }

    @Override
    public boolean isComplete() {
        // Returning false keeps the flow on this screen until the listener moves it on.
        return false;
    }

    @Override
    public ApiParams getAnswers() {
        return null;
    }

    @Override
    public void showErrors() {

    }

    @Override
    public String getScreenName() {
        return "OnboardingQALoader";
    }

    @Override
    public void applyAnswers(ArrayList<ApiParams> list) {

    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        Activity activity = (Activity) c;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutContent = inflater.inflate(R.layout.fragment_onboarding_qaloader, container, false);

        this.animationView = layoutContent.findViewById(R.id.onboarding_qa_loader);

        return layoutContent;
    }

    public void setListener(CancelListener listener) {
        // Can be set at any time before the outro ends, because the field is read only when
        // onAnimationEnd fires.
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
    }
}
