/*
 * Receives an avatar that BitmapCache has read back for one MatchViewHolder and, without saving it
 * again, posts ImageLoadPostRunnable to the adapter's activity so the bitmap is set on the UI
 * thread.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.viewholders.MatchViewHolder;

class ImageLoadCallback implements BitmapCache.BitmapCallback {
    final MatchesAdapter adapter;
    final MatchViewHolder holder;

    ImageLoadCallback(MatchesAdapter adapter, MatchViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        adapter.activity2.runOnUiThread(new ImageLoadPostRunnable(this, bitmap));
    }
}
