package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

/**
 * Runs on the UI thread. It sets the cached avatar and raises lastBoundPosition when this holder's
 * getAdapterPosition() is higher, never lowering it.
 */
class ImageLoadPostRunnable implements Runnable {
    final Bitmap bitmap;
    final ImageLoadCallback callback;

    ImageLoadPostRunnable(ImageLoadCallback callback,
                          Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        callback.holder.setProfileBitmap(bitmap);

        if(callback.holder.getAdapterPosition() > callback.adapter.lastBoundPosition) {
            callback.adapter.lastBoundPosition = callback.holder.getAdapterPosition();
        }
    }
}
