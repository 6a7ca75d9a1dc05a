package com.fenveria.lovequiz;

import android.os.Bundle;
import android.view.View;

import com.fenveria.lovequiz.Helper.BaseActivity;
import com.fenveria.lovequiz.util.ScreenRouter;

/**
 * Thank-you screen after the server has confirmed a purchase. Going on (or back) leads to a fresh
 * main screen, so the premium screen is not shown again.
 */
public class PremiumPurchased extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_purchased);

        findViewById(R.id.premium_purchased_continue).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.premium_purchased_continue) {
            ScreenRouter.restartToMain(this);
        }
    }

    @Override
    public void onBackPressed() {
        ScreenRouter.restartToMain(this);
    }
}
