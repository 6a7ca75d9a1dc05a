/*
 * Runs on the UI thread to put a cached interest image into its row's view holder.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.R;

class ApplyBitmapOrPlaceholder implements Runnable {
    final InterestCacheCallback callback;
    final Bitmap bitmap;

    ApplyBitmapOrPlaceholder(InterestCacheCallback callback, Bitmap bitmap)
    {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run()
    {
        // Either side under 10 pixels, as in an 8x200 bitmap, makes the bitmap count as unusable,
        // so the gray placeholder drawable is shown instead.
        if(bitmap.getWidth() < 10 || bitmap.getHeight() < 10)
        {
            callback.holder.setImageDrawable(callback.adapter.context.getResources().getDrawable(R.drawable.bitmap_placeholder_gray));
        }
        else
        {
            callback.holder.setImageBitmap(bitmap);
        }
    }
}
