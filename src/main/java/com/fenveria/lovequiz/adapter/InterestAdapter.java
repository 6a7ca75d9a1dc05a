/*
 * Fills a RecyclerView of interest tiles and tracks which adapter positions the user has selected.
 * Binding a row reads its large image from the shared disk cache when a file of that name exists.
 * Otherwise it downloads the image through ApiClient, caches it and applies it on the UI thread,
 * but only if the holder still shows the same item. Clicking toggles the row's position, mirrors
 * the state onto the item and any visible holder, and reports the count and items to the listener.
 * List changes post their notify calls to the UI thread.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.InterestsItem;
import com.fenveria.lovequiz.viewholders.ProfileEditInterestsViewHolder;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

public class InterestAdapter extends RecyclerView.Adapter
{
    public interface OnSelectionChangedListener
    {
        void onSelectionChanged(int count, ArrayList<InterestsItem> items);
    }

    private ApiClient httpClient = ApiClient.getInstance();
    private RecyclerView recyclerView;
    private ArrayList<InterestsItem> items = new ArrayList<>();
    /**
     * Package-visible so InterestCacheCallback and ApplyBitmapOrPlaceholder can reach the UI
     * thread and resources through the adapter.
     */
    Context context;
    Activity activity;
    private BitmapCache bitmapCache = BitmapCache.getInstance();
    /**
     * Holds adapter positions in click order rather than items, so each entry only means something
     * while the list order stays the same.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    private OnSelectionChangedListener listener;

    public InterestAdapter(Context context)
    {
        this.context = context;
        // The context must be an Activity, or this cast throws ClassCastException; the activity is
        // needed for every runOnUiThread call.
        this.activity = (Activity)context;
    }

    /**
     * Flips one position: a selected position is unmarked and removed by value, otherwise it is
     * marked and appended. The listener then gets the full count and item list.
     */
    private void toggleSelection(int pos)
    {
        if(selectedPositions.contains(pos))
        {
            setSelected(pos, false);
            // Integer.valueOf selects remove(Object) rather than remove(int index); with pos 3, a
            // bare int would drop whatever entry sits at index 3.
            selectedPositions.remove(Integer.valueOf(pos));
        }
        else
        {
            setSelected(pos, true);
            selectedPositions.add(pos);
        }
        if(listener != null)
        {
            listener.onSelectionChanged(selectedPositions.size(), selectedItems(selectedPositions));
        }
    }

    /**
     * Empties the selection and reports a zero count before unchecking every item and any holder
     * on screen.
     */
    public void clearSelection()
    {
        selectedPositions.clear();
        if(listener != null)
        {
            listener.onSelectionChanged(selectedPositions.size(), selectedItems(selectedPositions));
        }
        for(int i = 0; i < items.size(); i++)
        {
            setSelected(i, false);
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    private interface InterestBitmapReceiver
    {
        void onBitmapLoaded(Bitmap bm);
    }

    private ArrayList<InterestsItem> selectedItems(ArrayList<Integer> selectedPositions)
    {
        ArrayList<InterestsItem> selectedItems = new ArrayList<>();
        for(int i = 0; i < selectedPositions.size(); i++)
        {
            int position = selectedPositions.get(i);
            InterestsItem item = items.get(position);
            if(item != null)
            {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public void setListener(OnSelectionChangedListener listener)
    {
        this.listener = listener;
    }

    /**
     * A null or empty list is ignored, so this never empties the adapter; otherwise the contents
     * are replaced and a full refresh is posted.
     */
    public void setItems(ArrayList<InterestsItem> items)
    {
        if(items == null || items.size() == 0)
        {
            return;
        }
        this.items.clear();
        this.items.addAll(items);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Each item is found by equals and removed with its index at that moment, so later removals
     * use indexes already shifted by earlier ones. The selection is then cleared and reported as
     * empty.
     */
    public void removeItems(ArrayList<InterestsItem> itemsToRemove)
    {
        for(int i = 0; i < itemsToRemove.size(); i++)
        {
            final InterestsItem item = itemsToRemove.get(i);
            final int position = indexOfItem(item);
            items.remove(position);
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyItemRemoved(position);
                }
            });
        }
        selectedPositions.clear();
        if(listener != null)
        {
            listener.onSelectionChanged(selectedPositions.size(), selectedItems(selectedPositions));
        }
    }

    private boolean isSelected(int pos)
    {
        return selectedPositions.contains(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
        return new ProfileEditInterestsViewHolder(layoutInflater.inflate(R.layout.profile_edit_interest_display_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        final InterestsItem interestsItem = items.get(viewHolder.getAdapterPosition());

        final ProfileEditInterestsViewHolder holder = (ProfileEditInterestsViewHolder)viewHolder;

        final String imageUrl = interestsItem.getLargeImageUrl();
        final String imageName = interestsItem.getLargeImageName();

        holder.setCheckMarkVisible(isSelected(viewHolder.getAdapterPosition()));

        // The image name is the cache key. A miss downloads from the large image URL; a hit reads
        // from disk through InterestCacheCallback.
        if(!bitmapCache.containsFile(imageName))
        {
            loadBitmap(imageUrl, new InterestBitmapReceiver()
            {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap)
                {
                    // Saving before the UI step means the next bind of this name takes the cache
                    // path.
                    bitmapCache.saveToDisk(imageName, bitmap);
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The holder may have been recycled for another row during the
                            // download, so the bitmap is applied only if its current position
                            // still holds this same item instance.
                            int current = holder.getAdapterPosition();
                            if(current != RecyclerView.NO_POSITION && current < items.size() && items.get(current) == interestsItem)
                            {
                                holder.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            });
        }
        else
        {
            bitmapCache.load(imageName, new InterestCacheCallback(this, holder));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Uses the holder's live position at click time, because positions captured at
                // bind time shift after removals.
                toggleSelection(holder.getAdapterPosition());
                holder.setCheckMarkVisible(isSelected(holder.getAdapterPosition()));
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so setSelected can look up on-screen holders; selection changes therefore need the
        // adapter attached first.
        this.recyclerView = recyclerView;
    }

    private int indexOfItem(InterestsItem item)
    {
        for(int i = 0; i < this.items.size(); i++)
        {
            InterestsItem interestsItem = this.items.get(i);
            if(interestsItem.equals(item))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Writes the checked flag onto the model item and updates the check mark of a holder currently
     * laid out for that position. Off-screen rows take their state from selectedPositions at their
     * next bind.
     */
    private void setSelected(int pos, boolean selected)
    {
        InterestsItem item = items.get(pos);
        if(item !=null)
        {
            item.setChecked(selected);
        }
        ProfileEditInterestsViewHolder viewHolder = (ProfileEditInterestsViewHolder) recyclerView.findViewHolderForAdapterPosition(pos);
        if(viewHolder != null)
        {
            viewHolder.setCheckMarkVisible(selected);
        }
    }

    /**
     * Downloads the URL through the shared ApiClient and decodes the body into a Bitmap for the
     * receiver. A null URL does nothing, and errors end without calling the receiver.
     */
    private void loadBitmap(String url, final InterestBitmapReceiver receiver)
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
                    try
                    {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        receiver.onBitmapLoaded(bitmap);
                    }
                    finally
                    {
                        // The response and its stream are closed even when decoding or the
                        // receiver throws.
                        response.close();
                        is.close();
                    }
                }
                catch (Exception e)
                {

                }
            }

            @Override
            public void onError(Exception e)
            {

            }
        });
    }
}
