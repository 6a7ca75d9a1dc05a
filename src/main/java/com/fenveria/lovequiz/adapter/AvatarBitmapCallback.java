/*
 * Receives a downloaded avatar, saves it to the adapter's disk cache under avatarKey, then posts
 * an AvatarBitmapRunnable to the UI thread, which shows it only while the holder is still tagged
 * with item.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.viewholders.TeaserViewHolder;

class AvatarBitmapCallback implements MatchListAdapter.BitmapCallback
{
    final TeaserViewHolder holder;
    final MatchListAdapter adapter;
    final String avatarKey;
    final User item;
    AvatarBitmapCallback(MatchListAdapter adapter, String avatarKey, TeaserViewHolder holder, User item) {
        this.adapter = adapter;
        this.avatarKey = avatarKey;
        this.holder = holder;
        this.item = item;
    }

    @Override
    public void onLoaded(Bitmap bp) {
        adapter.avatarCache.saveToDisk(avatarKey, bp);
        adapter.activity4.runOnUiThread(new AvatarBitmapRunnable(this, bp));
    }
}
