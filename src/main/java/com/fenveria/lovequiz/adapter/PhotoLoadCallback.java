/*
 * Hands a cached bitmap for a ProfileImageListAdapter row to the UI thread, where
 * PlaceholderRunnable puts it on the holder.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.viewholders.ProfileImageViewHolder;

class PhotoLoadCallback implements BitmapCache.BitmapCallback {
    /**
     * Package-private so PlaceholderRunnable can reach the holder and the adapter's context.
     */
    final ProfileImageListAdapter adapter;
    final ProfileImageViewHolder holder;

    PhotoLoadCallback(ProfileImageListAdapter adapter, ProfileImageViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoaded(final Bitmap bitmap) {
        adapter.activity.runOnUiThread(new PlaceholderRunnable(this, bitmap));
    }
}
