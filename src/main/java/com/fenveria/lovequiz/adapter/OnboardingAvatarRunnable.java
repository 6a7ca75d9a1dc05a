/*
 * Sets a downloaded avatar bitmap on the callback's row; AvatarLoadCallback posts it to the UI
 * thread.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

class OnboardingAvatarRunnable implements Runnable {

    final AvatarLoadCallback callback;
    final Bitmap bitmap;

    OnboardingAvatarRunnable(AvatarLoadCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        callback.holder.setAvatarBitmap(bitmap);
    }
}
