/*
 * Shows a growing list of background photos in a RecyclerView and reports taps with the photo and
 * its current position. Each bind tags the item view with its Photo, then takes the bitmap from
 * the shared disk cache by base name. On a miss it downloads getPath1200, caches the result and
 * sets it. Either way, the UI-thread step checks the tag so a recycled view never gets another
 * photo's image. Adds and clears post range notifications to the activity's UI thread.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.Photo;
import com.fenveria.lovequiz.viewholders.ProfileBackgroundHolder;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

public class ProfileBackgroundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface OnBackgroundClickListener
    {
        void onItemClick(Photo photo, int position);
    }

    private ArrayList<Photo> items;
    private Context context;
    private Activity activity;
    private ApiClient httpClient = ApiClient.getInstance();
    private BitmapCache bitmapCache;
    private OnBackgroundClickListener listener;

    public ProfileBackgroundAdapter(Context context)
    {
        Preferences.load();
        bitmapCache = BitmapCache.getInstance();
        items = new ArrayList<>();
        this.context = context;
        // The context must be an Activity for the runOnUiThread calls.
        this.activity = (Activity)context;
    }

    /**
     * The count is read before clearing so the removal notice covers the old range; with 5 items
     * this posts notifyItemRangeRemoved(0, 5).
     */
    public void clear()
    {
        final int count = items.size();
        items.clear();
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyItemRangeRemoved(0, count);
            }
        });
    }

    /**
     * The runnable computes the start from the size at run time, so adding 3 photos to 4 gives
     * notifyItemRangeInserted(4, 3) if nothing else changes the list first.
     */
    public void addItems(final ArrayList<Photo> photos)
    {
        items.addAll(photos);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyItemRangeInserted(items.size() - photos.size(), photos.size());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        return new ProfileBackgroundHolder(inflater.inflate(R.layout.profile_background_preview_item, viewGroup, false));
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public void setListener(OnBackgroundClickListener listener)
    {
        this.listener = listener;
    }

    private interface BackgroundBitmapReceiver
    {
        void onBitmapLoaded(Bitmap bm);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index)
    {
        final ProfileBackgroundHolder holder = (ProfileBackgroundHolder)viewHolder;

        final Photo photo = items.get(holder.getAdapterPosition());

        final String baseName = photo.getBaseName();
        // The tag records which Photo this view currently shows; async loads compare against it
        // before drawing.
        holder.getItemView().setTag(photo);

        // The base name is the cache key: a miss downloads getPath1200 and saves the result, while
        // a hit reads the cached file.
        if(!bitmapCache.containsFile(baseName))
        {
            loadBitmap(photo.getPath1200(), new BackgroundBitmapReceiver()
            {
                @Override
                public void onBitmapLoaded(final Bitmap bm)
                {
                    // Saved before switching threads, so later binds of this photo take the cache
                    // path.
                    bitmapCache.saveToDisk(baseName, bm);

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Identity check against the tag; if the view was rebound to another
                            // photo meanwhile, this late bitmap is dropped.
                            if(holder.getItemView().getTag() == photo)
                            {
                                holder.setBackgroundBitmap(bm);
                            }
                        }
                    });
                }
            });
        }
        else
        {
            bitmapCache.load(baseName, new BitmapCache.BitmapCallback()
            {
                @Override
                public void onLoaded(final Bitmap bitmap)
                {
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Same recycled-view check as on the download path.
                            if(holder.getItemView().getTag() == photo)
                            {
                                holder.setBackgroundBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }

        holder.getItemView().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(listener != null)
                {
                    // Reports the live adapter position at tap time, together with the Photo
                    // captured at bind.
                    listener.onItemClick(photo, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        // Only a LinearLayoutManager is adjusted; setRecycleChildrenOnDetach returns its children
        // to the recycled pool when the RecyclerView detaches from its window.
        if(recyclerView.getLayoutManager() instanceof LinearLayoutManager)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
            layoutManager.setRecycleChildrenOnDetach(true);

        }
    }

    /**
     * Downloads with the shared ApiClient and decodes the body for the receiver, which gets null
     * if decoding fails. The response is closed in finally, and errors reported by ApiClient are
     * only printed.
     */
    private void loadBitmap(String url, final BackgroundBitmapReceiver receiver)
    {
        httpClient.fetch(url, new ApiClient.ResponseHandler()
        {
            @Override
            public void onResponse(Response response)
            {
                try
                {
                    InputStream is = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    receiver.onBitmapLoaded(bitmap);
                    is.close();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    response.close();
                }
            }

            @Override
            public void onError(Exception e)
            {
                e.printStackTrace();
            }
        });
    }
}
