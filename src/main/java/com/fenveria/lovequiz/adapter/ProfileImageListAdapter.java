/*
 * Shows the images of a profile field in a RecyclerView, optionally led by an add entry, with the
 * cache keyed by image name. setData keeps the field and lists an AddItemMarker ahead of the
 * field's images; view types 1 and 2 choose the holder. On bind, a cached image is loaded from
 * BitmapCache into a PhotoLoadCallback, which swaps very small bitmaps for a gray placeholder. Any
 * other image is fetched from its medium URL, saved under its name, and set only if the holder
 * still shows the same item. A click on an image reports its index without the add entry; a click
 * on the add entry reports the stored position and field.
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
import com.fenveria.lovequiz.model.UserProfile;
import com.fenveria.lovequiz.viewholders.AddProfileImageViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileImageViewHolder;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

public class ProfileImageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ProfileListener {
        void onImageClick(UserProfile.ImagesField.ImageItem image, int index);
        void onAddClick(int index, UserProfile.ImagesField data);
    }

    private static class AddItemMarker { }

    /**
     * Package-private so PhotoLoadCallback and PlaceholderRunnable can post to the UI thread and
     * read resources.
     */
    Context context;
    Activity activity;
    private ProfileListener listener;
    private ApiClient api = ApiClient.getInstance();
    private BitmapCache imageCache = BitmapCache.getInstance();

    private ArrayList<Object> items = new ArrayList<>();
    /**
     * The field last passed to setData, handed back unchanged when the add entry is clicked.
     */
    private UserProfile.ImagesField data;

    private int lastPosition;
    /**
     * Not an adapter position: an opaque value stored by setListener and passed back in
     * onAddClick.
     */
    private int position;
    private boolean hasAddItem;

    public ProfileImageListAdapter(Context context) {
        this.context = context;
        this.activity = (Activity)context;
    }

    /**
     * data must be non-null, since getImages is called on it. The local list shadows the field.
     */
    public void setData(UserProfile.ImagesField data, boolean hasAddItem) {
        items.clear();

        if (hasAddItem) {
            items.add(new AddItemMarker());
        }

        this.data = data;
        final ArrayList<UserProfile.ImagesField.ImageItem> items = data.getImages();
        this.items.addAll(items);

        // The list was cleared and refilled, so either branch posts a full refresh.
        if (this.items.size() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        this.hasAddItem = hasAddItem;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof UserProfile.ImagesField.ImageItem) {
            return 1;
        } else if (item instanceof AddItemMarker) {
            return 2;
        }

        // Any other object falls back to the base type, which onCreateViewHolder rejects with
        // IllegalStateException.
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder;
        LayoutInflater inflater = LayoutInflater.from(context);

        switch (viewType) {
            case 1:
                    viewHolder = new ProfileImageViewHolder(inflater.inflate(
                            R.layout.profile_view_row_image, parent, false));
                    break;

            case 2:
                    viewHolder = new AddProfileImageViewHolder(inflater.inflate(
                            R.layout.profile_view_row_image_add_image, parent, false));
                    break;

            default:
                    throw new IllegalStateException();
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The holder's current adapter position is used rather than the position argument.
        Object item = this.items.get(holder.getAdapterPosition());

        if (item instanceof AddItemMarker) {
            AddProfileImageViewHolder addHolder = ((AddProfileImageViewHolder)holder);
            addHolder.setClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position and data are read at click time, so the values from the
                        // latest setListener and setData are the ones reported.
                        listener.onAddClick(ProfileImageListAdapter.this.position, data);
                    }
                }
            });
        }

        if (item instanceof UserProfile.ImagesField.ImageItem) {

            final ProfileImageViewHolder imageViewHolder = ((ProfileImageViewHolder)holder);
            final UserProfile.ImagesField.ImageItem image = (UserProfile.ImagesField.ImageItem) item;

            String url = image.getImageUrlMedium();
            // The image name serves as the cache key for both the lookup and the save.
            final String imageName = image.getImageName();

            // Only positions above the highest bound so far animate; lastPosition starts at 0, so
            // the first row does not.
            if (holder.getAdapterPosition() > lastPosition) {
                imageViewHolder.setAnimationEnabled(true);
                lastPosition = holder.getAdapterPosition();
            } else {
                imageViewHolder.setAnimationEnabled(false);
            }


            if (!imageCache.containsFile(imageName)) {

                loadImage(url, new BitmapCallback() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        imageCache.saveToDisk(imageName, bitmap);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int current = imageViewHolder.getAdapterPosition();
                                // The holder may have been detached or rebound, or setData may
                                // have replaced the list, so the bitmap is set only while the
                                // holder still sits on this exact item object, compared by
                                // identity.
                                if (current != RecyclerView.NO_POSITION && current < items.size()
                                        && items.get(current) == image) {
                                    imageViewHolder.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            } else {
                // Cached images go through PhotoLoadCallback, which replaces bitmaps smaller than
                // 10x10 with a gray placeholder.
                imageCache.load(imageName,
 new PhotoLoadCallback(this, imageViewHolder));
            }

            imageViewHolder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The add entry sits in front of the images, so it is left out of the index
                        listener.onImageClick(image, hasAddItem ? imageViewHolder.getAdapterPosition() - 1 : imageViewHolder.getAdapterPosition());
                    }
                }
            });
        }

    }

    public void setListener(int position, ProfileListener listener) {
        // Both are stored together; the listener is read on each click, so it can be changed after
        // rows are bound.
        this.listener = listener;
        this.position = position;
    }

    private interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    private void loadImage(String url, final BitmapCallback callback) {
        api.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The bitmap reaches the callback before the stream is closed; the response is
                    // closed in finally either way, and failures are only printed.
                    InputStream inputStream = response.body().byteStream();
                    Bitmap rawImage = BitmapFactory.decodeStream(inputStream);
                    callback.onLoaded(rawImage);

                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
            }
        });
    }
}
