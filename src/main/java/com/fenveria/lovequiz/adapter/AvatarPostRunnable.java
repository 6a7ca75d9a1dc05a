package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

/**
 * Runs on the UI thread. It sets the avatar and raises lastBoundPosition to this holder's
 * getAdapterPosition() when that is higher, never lowering it.
 */
class AvatarPostRunnable implements Runnable {
    final Bitmap bitmap;
    final AvatarCallback callback;

    AvatarPostRunnable(AvatarCallback callback,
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
