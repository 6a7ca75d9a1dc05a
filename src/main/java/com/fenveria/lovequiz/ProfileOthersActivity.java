package com.fenveria.lovequiz;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.fenveria.lovequiz.CustomViews.EnhancedViewPager;
import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.adapter.ProfilePagerAdapter;
import com.fenveria.lovequiz.main.ProfilePagerController;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * Another member's profile: a profile tab and a Q&A tab under a collapsing header. The member
 * comes in the "user_item" extra; the pages load the profile themselves. Senders may pass a
 * shared-element transition under "values", which is played here.
 */
public class ProfileOthersActivity extends BaseActivity {
    /**
     * Matches the 350 ms the sending side keeps its transition marked as started.
     */
    private static final int TRANSITION_DURATION = 350;

    private ProfilePagerController pagerController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a transition with values (see Transitions.ActivityTransition) changes the shared
        // element animation; otherwise the platform default is used.
        Transitions.ActivityTransition transition = Transitions.ActivityTransition.create(this);
        if (transition.hasValues()) {
            getWindow().setSharedElementEnterTransition(
                    AnimationPresets.createTransitionSet(TRANSITION_DURATION, transition, false));
            getWindow().setSharedElementReturnTransition(
                    AnimationPresets.createTransitionSet(TRANSITION_DURATION, transition, true));
        }

        setContentView(R.layout.activity_profile_others);

        // The profile page puts its own title view (name and picture) into the action bar.
        try {
            Toolbar toolbar = findViewById(R.id.profile_others_toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        Intent intent = getIntent();
        User user = intent.getParcelableExtra("user_item");

        EnhancedViewPager viewPager = findViewById(R.id.view_pager_profile_others);
        TabLayout tabLayout = findViewById(R.id.profile_others_tabs);
        AppBarLayout appBarLayout = findViewById(R.id.profile_others_app_bar);

        this.pagerController = new ProfilePagerController(this, getFragmentManager(), viewPager, tabLayout,
                appBarLayout, user, intent);
        this.pagerController.setUp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.pagerController.dispatchActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the Q&A tab to the profile tab.
        if (!this.pagerController.isOnFirstPage()) {
            this.pagerController.resetScroll();
            return;
        }

        // Opened as the task's root (from a link), back leads to the main screen.
        if (ScreenRouter.isRootTask(this)) {
            ScreenRouter.restartToMain(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The pages of this screen; the profile page passes the Q&A score to the Q&A page through it.
     */
    public ProfilePagerAdapter getPagerAdapter() {
        return this.pagerController.getPagerAdapter();
    }

    /**
     * Shows the name (or an error text) where the member's name goes in the action bar. May be
     * called from a network thread.
     */
    public void setProfileName(final String name) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar == null) {
                    return;
                }

                View customView = actionBar.getCustomView();
                TextView titleView = customView != null
                        ? (TextView) customView.findViewById(R.id.profile_others_actionbar_title) : null;
                if (titleView != null) {
                    titleView.setText(name);
                } else {
                    actionBar.setTitle(name);
                }
            }
        });
    }

    /**
     * The profile page postpones the enter transition until its header is bound; the transition
     * starts once the shared view is about to be drawn.
     */
    public void scheduleStartPostponedTransition(final View sharedElement) {
        sharedElement.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                startPostponedEnterTransition();
                return true;
            }
        });
    }
}
