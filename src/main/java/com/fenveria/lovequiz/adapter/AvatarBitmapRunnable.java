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
        // A holder that was bound to another user in the meantime keeps that user's image.
        if (callback.holder.getRoot().getTag() != callback.item) return;
        callback.holder.setImageBitmap(bitmap);
        // Keeps lastAnimatedPosition at the furthest position that received an image.
        if (callback.holder.getAdapterPosition() > callback.adapter.lastAnimatedPosition) {
            callback.adapter.lastAnimatedPosition = callback.holder.getAdapterPosition();
        }
    }
}
