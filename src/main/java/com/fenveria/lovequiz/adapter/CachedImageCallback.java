/*
 * Receives an avatar read back from the disk cache and hands it to a CachedImageRunnable on the
 * activity's UI thread, since Android views may only be changed there.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.viewholders.TeaserViewHolder;

class CachedImageCallback implements BitmapCache.BitmapCallback
{
    final TeaserViewHolder holder;
    final MatchListAdapter adapter;
    CachedImageCallback(MatchListAdapter adapter, TeaserViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoaded(Bitmap bitmap) {
        this.adapter.activity4.runOnUiThread(new CachedImageRunnable(this, bitmap));
    }
}
