/*
 * Sets up an onboarding pager of profiles passed in through the launching Intent, and keeps the
 * toolbar and a contact overlay in step with the selected page. The constructor reads the "total",
 * "items" and "data" extras, builds the adapter and a two-layer TransitionDrawable for the
 * toolbar, and registers this object for page changes and register-button clicks. setupPager must
 * be called after that to attach the adapter. The state field records which layer the transition
 * shows, so onPageSelected starts or reverses it only when the new page needs the other layer. The
 * register button forwards the same "data" payload to RegisterActivity.
 */
package com.fenveria.lovequiz.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.RegisterActivity;
import com.fenveria.lovequiz.adapter.ProfilePagerAdapter3;
import com.fenveria.lovequiz.analytics.Tracker;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.model.User;

import java.util.ArrayList;

public class OnboardingPresenter implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private Activity activity;
    private Context context;
    private Intent intent;
    private int total;
    private ViewPager viewPager;
    private ProfilePagerAdapter3 pagerAdapter;
    private ActionBar actionBar;
    private Toolbar toolbar;
    private Button registerButton;
    private View contactOverlay;

    private Drawable[] gradientLayers;
    private TransitionDrawable transition;

    /**
     * TRANSPARENT means the transition rests on layer 0, the black gradient, and FILLED means it
     * has moved to layer 1, the solid colorPrimary. Every start, reverse or reset call in this
     * class updates this field along with it.
     */
    private TransitionState state;
    private ApiParams payload;

    private enum TransitionState {
        TRANSPARENT, FILLED
    }

    /**
     * Needs the constructor's adapter and transition. Sets the starting state from page 0 only;
     * later pages are handled in onPageSelected.
     */
    public void setupPager() {
        viewPager.setAdapter(pagerAdapter);
        actionBar.setTitle(pagerAdapter.getPageTitle(0));

        final Object first = pagerAdapter.getItem(0);
        // A null or non-User first item falls to the else branch, so the toolbar starts filled.
        User profile = first instanceof User ? (User) first : null;
        {
            if (profile != null && profile.hasProfileBackground()) {
                // resetTransition snaps back to layer 0 with no animation, for a first profile
                // that has its own background.
                transition.resetTransition();
                state = TransitionState.TRANSPARENT;
            } else {
                transition.startTransition(250);
                state = TransitionState.FILLED;
            }
        }
    }

    public OnboardingPresenter(Context context, Toolbar toolbar, ActionBar bar) {

        LoveQuiz.getAnalytics();

        this.context = context;
        this.activity = (Activity) context;
        this.intent = activity.getIntent();

        if (intent != null) {
            if (intent.hasExtra("total")) {
                // Stays 0 when the extra is absent, and the value is passed on to the adapter.
                total = intent.getIntExtra("total", 0);
            }
        }

        // The "items" extra is required here, because size() is called on it straight away.
        ArrayList profiles = activity.getIntent().getParcelableArrayListExtra("items");
        int num_profiles = profiles.size();

        // The adapter and onClick share this parsed payload, and onClick serializes it again as
        // the "data" extra for RegisterActivity.
        payload = ApiParams.fromJson(activity.getIntent().getStringExtra("data"));

        viewPager = (ViewPager) activity.findViewById(R.id.onboarding_view_user_pager);
        pagerAdapter = new ProfilePagerAdapter3(this.context, profiles, payload, total);

        viewPager.addOnPageChangeListener(this);

        this.toolbar = toolbar;
        this.actionBar = bar;
        // Order matters: TransitionDrawable shows layer 0 at rest and crossfades to layer 1 on
        // startTransition, which is what the TRANSPARENT and FILLED states assume.
        this.gradientLayers = new Drawable[2];
        this.gradientLayers[0] = context.getResources().getDrawable(R.drawable.action_bar_black_gradient_background);
        this.gradientLayers[1] = new ColorDrawable(context.getResources().getColor(R.color.colorPrimary));
        this.transition = new TransitionDrawable(gradientLayers);

        this.toolbar.setBackground(transition);

        contactOverlay = activity.findViewById(R.id.onboarding_contact_overlay);
        registerButton = activity.findViewById(R.id.onboarding_contact_register);
        registerButton.setOnClickListener(this);

        Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_PROFILE);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        Tracker.trackEvent(Tracker.TrackingEvent.ONBOARDING_PROFILE);

        if (actionBar != null) {
            actionBar.setTitle(pagerAdapter.getPageTitle(i));
        }

        final Object item = pagerAdapter.getItem(i);
        if (item instanceof User) {

            final User profile = (User) pagerAdapter.getItem(i);
            if (profile != null) {
                if (profile.hasProfileBackground()) {
                    if (state == TransitionState.FILLED) {
                        // reverseTransition runs from the filled layer back to the gradient over
                        // 250 ms.
                        transition.reverseTransition(250);
                        state = TransitionState.TRANSPARENT;
                    }
                } else {
                    if (state == TransitionState.TRANSPARENT) {
                        transition.startTransition(250);
                        state = TransitionState.FILLED;
                    }
                }
            }

            // A new fade starts whenever the overlay is not yet at its target alpha, taking over
            // from any fade still running.
            if (contactOverlay.getAlpha() < 1f) {
                contactOverlay.animate().alpha(1f).setDuration(250).start();
            }
        } else {
            // Pages whose item is not a User always get the filled toolbar and have the contact
            // overlay faded out.
            if (state == TransitionState.TRANSPARENT) {
                transition.startTransition(250);
                state = TransitionState.FILLED;
            }

            if (contactOverlay.getAlpha() > 0f) {
                contactOverlay.animate().alpha(0f).setDuration(250).start();
            }
        }
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();

        // The register button is the only view given this listener here, but the id is still
        // checked before launching.
        if (id == R.id.onboarding_contact_register) {
            Intent registerIntent = new Intent(activity, RegisterActivity.class);
            registerIntent.putExtra("data", payload.toJsonString());
            activity.startActivity(registerIntent);
        }
    }
}
