/*
 * Gets a bitmap loaded from the disk cache for one interest row and posts ApplyBitmapOrPlaceholder
 * to the activity's UI thread, where it is set on the held view holder.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;

import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.viewholders.ProfileEditInterestsViewHolder;

class InterestCacheCallback implements BitmapCache.BitmapCallback
{
    final InterestAdapter adapter;
    final ProfileEditInterestsViewHolder holder;

    InterestCacheCallback(InterestAdapter adapter, ProfileEditInterestsViewHolder holder)
    {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onLoaded(final Bitmap bitmap)
    {
        adapter.activity.runOnUiThread(new ApplyBitmapOrPlaceholder(this, bitmap));
    }
}
