/*
 * Runs on the UI thread and sets either the loaded bitmap or a gray placeholder drawable on the
 * callback's holder.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.R;

class PlaceholderRunnable implements Runnable {
    private PhotoLoadCallback callback;
    private Bitmap bitmap;
    PlaceholderRunnable(PhotoLoadCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Bitmaps smaller than 10x10 are shown as a gray placeholder instead
        if (bitmap.getWidth() >= 10 && bitmap.getHeight() >= 10) {
            callback.holder.setImageBitmap(bitmap);
        } else {
            callback.holder.setImageDrawable(callback.adapter.context.getResources().getDrawable(R.drawable.bitmap_placeholder_gray));
        }
    }
}
