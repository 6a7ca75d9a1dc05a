/*
 * Carries one onboarding avatar download back to its row. A loaded bitmap is stored in the
 * adapter's disk cache under avatarKey and then shown by OnboardingAvatarRunnable. A failure shows
 * a gender placeholder through DefaultAvatarRunnable. Both runnables run on the UI thread.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.adapter.OnboardingAdapter.OnboardingBitmapCallback;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.viewholders.OnboardingItemHolder;

class AvatarLoadCallback implements OnboardingBitmapCallback {

    final OnboardingAdapter adapter;
    final String avatarKey;
    final OnboardingItemHolder holder;
    final User user;

    AvatarLoadCallback(OnboardingAdapter adapter, String avatarKey, OnboardingItemHolder holder, User user) {
        this.adapter = adapter;
        this.avatarKey = avatarKey;
        this.holder = holder;
        this.user = user;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap) {
        // Cached first so that later binds of this user find the key and skip the download.
        adapter.imageCache.saveToDisk(avatarKey, bitmap);
        adapter.activity.runOnUiThread(new OnboardingAvatarRunnable(this, bitmap));
    }

    @Override
    public void onFailure() {
        adapter.activity.runOnUiThread(new DefaultAvatarRunnable(this));
    }
}
