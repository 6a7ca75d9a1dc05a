/*
 * Takes an avatar bitmap that has just been loaded for one MatchViewHolder, stores it in the
 * adapter's disk cache under cacheKey, and then posts AvatarPostRunnable to the activity's UI
 * thread so the image is shown there.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.viewholders.MatchViewHolder;

class AvatarCallback implements MatchesAdapter.BitmapCallback {
    final MatchesAdapter adapter;
    final String cacheKey;
    final MatchViewHolder holder;

    AvatarCallback(MatchesAdapter adapter, String cacheKey, MatchViewHolder holder) {
        this.adapter = adapter;
        this.cacheKey = cacheKey;
        this.holder = holder;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        adapter.imageCache.saveToDisk(cacheKey, bitmap);
        adapter.activity2.runOnUiThread(new AvatarPostRunnable(this, bitmap));
    }
}
