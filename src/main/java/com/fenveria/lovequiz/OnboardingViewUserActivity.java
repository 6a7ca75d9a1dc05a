package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.ui.OnboardingPresenter;

/**
 * Sample profiles matching the onboarding answers ("items", "data", "total" extras), paged by
 * OnboardingPresenter, with a register button over them.
 */
public class OnboardingViewUserActivity extends BaseActivity {
    private OnboardingPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_view_user);

        Toolbar toolbar = findViewById(R.id.onboarding_view_user_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        presenter = new OnboardingPresenter(this, toolbar, getSupportActionBar());
        presenter.setupPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
