package com.fenveria.lovequiz.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

import com.fenveria.lovequiz.R;
import com.google.android.material.tabs.TabLayout;

/**
 * Turns a TabLayout set up with a ViewPager into a page indicator: one dot per page, the current
 * one in the primary colour. Call it again after each setupWithViewPager, which recreates the tabs.
 */
public class TabLayoutStyler {

    private static final int DOT_SIZE_DP = 8;

    public static void applyStyle(TabLayout tabLayout) {
        Context context = tabLayout.getContext();
        int dotSize = Math.round(DOT_SIZE_DP * context.getResources().getDisplayMetrics().density);

        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabIconTint(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{ContextCompat.getColor(context, R.color.colorPrimary),
                        ContextCompat.getColor(context, R.color.light_gray)}));

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab == null) {
                continue;
            }
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xFFFFFFFF);
            dot.setSize(dotSize, dotSize);
            tab.setText(null);
            tab.setIcon(dot);
        }
    }
}
