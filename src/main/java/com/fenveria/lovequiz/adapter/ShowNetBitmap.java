/*
 * Does the same UI-thread work for a downloaded page: sets the bitmap, fades it in and adds the
 * page view that instantiateItem left unattached.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;
import android.view.animation.AlphaAnimation;

class ShowNetBitmap implements Runnable {
    final NetBitmapCallback callback;
    final Bitmap bitmap;

    ShowNetBitmap(NetBitmapCallback callback, Bitmap bitmap)
    {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run()
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(250);

        callback.photoView.setImageBitmap(bitmap);
        callback.photoView.startAnimation(alphaAnimation);
        // Because the page is added here, it stays out of the pager until its bitmap arrives.
        callback.container.addView(callback.view);
    }
}
