package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

class AvatarBitmapRunnable implements Runnable
{
    final AvatarBitmapCallback callback;
    final Bitmap bitmap;
    AvatarBitmapRunnable(AvatarBitmapCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }
    @Override
    public void run() {
        // The bitmap goes to whatever the holder shows at run time.
        callback.holder.setImageBitmap(bitmap);
        // Keeps lastAnimatedPosition at the furthest position that received an image.
        if (callback.holder.getAdapterPosition() > callback.adapter.lastAnimatedPosition) {
            callback.adapter.lastAnimatedPosition = callback.holder.getAdapterPosition();
        }
    }
}
