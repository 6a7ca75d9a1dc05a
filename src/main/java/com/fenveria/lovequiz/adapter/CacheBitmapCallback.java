/*
 * Takes a bitmap read from the disk cache for one photo-viewer page and posts ShowCachedBitmap to
 * the UI thread to draw it and attach the page. Failures switch the page to its error layout.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;
import com.fenveria.lovequiz.cache.BitmapCache;

class CacheBitmapCallback implements BitmapCache.BitmapCallback
{
    final PhotoViewerAdapter adapter;
    final View view;
    final PhotoView photoView;
    final ViewGroup container;

    CacheBitmapCallback(PhotoViewerAdapter adapter, View view, PhotoView photoView, ViewGroup container)
    {
        this.adapter = adapter;
        this.view = view;
        this.photoView = photoView;
        this.container = container;
    }

    @Override
    public void onLoaded(final Bitmap bitmap)
    {
        try
        {
            if(bitmap == null)
            {
                adapter.showError(view);
            }

            adapter.activity.runOnUiThread(new ShowCachedBitmap(this, bitmap));
        }
        catch (Exception e)
        {
            // Exceptions are logged under the adapter's tag, and the page falls back to its error
            // layout.
            Log.e(adapter.tag, e.getMessage(), e);
            adapter.showError(view);
        }
    }
}
