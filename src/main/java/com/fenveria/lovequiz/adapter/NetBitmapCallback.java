/*
 * Receives a bitmap downloaded for one photo-viewer page, stores it in the disk cache under the
 * page's key, and posts ShowNetBitmap to the UI thread to draw it and attach the page view.
 */
package com.fenveria.lovequiz.adapter;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.PhotoView;

class NetBitmapCallback implements PhotoViewerAdapter.BitmapLoadListener
{
    final PhotoViewerAdapter adapter;
    final String key;
    final View view;
    final PhotoView photoView;
    final ViewGroup container;

    NetBitmapCallback(PhotoViewerAdapter adapter, String key, View view, PhotoView photoView, ViewGroup container)
    {
        this.adapter = adapter;
        this.key = key;
        this.view = view;
        this.photoView = photoView;
        this.container = container;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap)
    {
        try
        {
            // Saving first means the next instantiateItem for this image finds the cache file and
            // skips the download.
            adapter.bitmapCache.saveToDisk(key, bitmap);

            if(bitmap == null)
            {
                adapter.showError(view);
            }

            adapter.activity.runOnUiThread(new ShowNetBitmap(this, bitmap));
        }
        catch (Exception e)
        {
            Log.e(adapter.tag, e.getMessage(), e);
            adapter.showError(view);
        }
    }

    @Override
    public void onError()
    {

    }
}
