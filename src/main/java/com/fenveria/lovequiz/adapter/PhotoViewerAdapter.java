/*
 * Backs a ViewPager of full-size photos: each page inflates a layout, then fills its PhotoView
 * either from the shared disk cache or by downloading a sized URL through ApiClient. The page view
 * is added to the container only later, by ShowCachedBitmap or ShowNetBitmap on the UI thread,
 * once a bitmap arrives. Items without a path id get a failure layout added at once. Removals post
 * notifyDataSetChanged to the UI thread.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.PhotoViewerImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

public class PhotoViewerAdapter extends PagerAdapter
{
    /**
     * Log tag shared with the two callback classes.
     */
    final String tag = PhotoViewerAdapter.class.getSimpleName();
    private ApiClient httpClient = ApiClient.getInstance();
    private ArrayList<PhotoViewerImage> items;
    Activity activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Package-visible so NetBitmapCallback can save downloads under the page's cache key.
     */
    BitmapCache bitmapCache = BitmapCache.getInstance();

    interface BitmapLoadListener
    {
        void onBitmapLoaded(Bitmap bm);
        void onError();
    }

    /**
     * The context must be an Activity. The items list is kept by reference, so removeById also
     * changes the caller's list.
     */
    public PhotoViewerAdapter(Context context, ViewPager viewer, ArrayList<PhotoViewerImage> items)
    {
        this.context = context;
        this.activity = (Activity)context;
        this.items = items;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private int indexOfId(int id)
    {
        for(int i = 0; i < items.size(); i++)
        {
            PhotoViewerImage image = items.get(i);
            if(image.getMediaId() == id)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the first item with a matching media id and posts a full refresh; an unknown id
     * gives index -1 and changes nothing.
     */
    public void removeById(int id)
    {
        int index = indexOfId(id);
        if(index > -1)
        {
            items.remove(index);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public PhotoViewerImage getItem(int pos)
    {
        return items.get(pos);
    }

    /**
     * Swaps the page's PhotoView for its error block on the UI thread; the view must come from
     * fragment_photo_viewer, which holds both ids.
     */
    void showError(final View view)
    {
        try
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.photo_viewer_error);
                    PhotoView imageView = (PhotoView)view.findViewById(R.id.photo_viewer_image);
                    imageView.setVisibility(View.GONE);
                    linearLayout.setVisibility(View.VISIBLE);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // Pages are keyed by their root view, so every page layout needs a RelativeLayout root, or
        // this cast throws.
        return view == ((RelativeLayout)object);
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position)
    {
        final PhotoViewerImage image = items.get(position);

        View view = inflater.inflate(R.layout.fragment_photo_viewer, container, false);

        final PhotoView imageView = (PhotoView)view.findViewById(R.id.photo_viewer_image);

        // Without a path id there is nothing to fetch, so the failure layout replaces the page and
        // is attached immediately.
        if(image.getPathId() != null)
        {
            String sizedUrl = MediaUrls.buildSizedUrl(image.getPathId(), 8);

            // The cache key is the path id with a fixed prefix, so each image maps to one file
            // whatever its page position.
            final String cacheFilename = String.format(Locale.getDefault(), "avatar-big@%s", image.getPathId());

            // Both branches leave the view unattached here; the callback's UI-thread runnable adds
            // it once the bitmap is ready.
            if(bitmapCache.containsFile(cacheFilename))
            {
                CacheBitmapCallback callback = new CacheBitmapCallback(this, view, imageView, container);
                bitmapCache.load(cacheFilename, callback);

            }
            else
            {
                NetBitmapCallback callback = new NetBitmapCallback(this, cacheFilename, view, imageView, container);
                loadBitmap(sizedUrl, callback);
            }
        }
        else
        {
            view = inflater.inflate(R.layout.photo_viewer_image_failed, container, false);
            container.addView(view);
        }

        // The returned view becomes the page object compared in isViewFromObject and removed in
        // destroyItem, even before it is attached.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((RelativeLayout) object);
    }

    /**
     * Decodes the response body and passes the bitmap, possibly null, to the listener; transport
     * errors go to listener.onError, and the response is closed on every onResponse path.
     */
    private void loadBitmap(final String url, final BitmapLoadListener listener)
    {
        if(url == null) return;

        httpClient.fetch(url, new ApiClient.ResponseHandler()
        {
            @Override
            public void onResponse(Response response)
            {
                try
                {
                    InputStream is = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    listener.onBitmapLoaded(bitmap);
                    is.close();
                }
                catch (Exception e)
                {
                    Log.e(tag, e.getMessage(), e);
                }
                finally
                {
                    response.close();
                }
            }

            @Override
            public void onError(Exception e)
            {
                listener.onError();
                Log.e(tag, e.getMessage(), e);
            }
        });
    }

    // Makes the pager rebuild every page after a data change
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
}
