/*
 * Runs on the UI thread to put a cached avatar into the holder, and raises the adapter's
 * lastAnimatedPosition to the holder's position when that position is higher.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

class CachedImageRunnable implements Runnable
{
    final CachedImageCallback callback;
    final Bitmap bitmap;
    CachedImageRunnable(CachedImageCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        callback.holder.setImageBitmap(bitmap);
        if (callback.holder.getAdapterPosition() > callback.adapter.lastAnimatedPosition) {
            callback.adapter.lastAnimatedPosition = callback.holder.getAdapterPosition();
        }
    }
}
