/*
 * Shows a profile's image previews in a RecyclerView, optionally led by an "add image" entry.
 * setItems fills a mixed list of an AddImageMarker and Image objects; getItemViewType maps these
 * to 1 and 2, and onCreateViewHolder builds the matching holder. On bind, an image whose key is
 * already stored is read from BitmapCache; any other image is fetched through ApiClient and saved
 * to the cache. The result is posted to the UI thread, where boundKeys decides whether the holder
 * still wants it. Clicks reach the listener with image indexes that leave out the add entry.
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
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.UserProfile;
import com.fenveria.lovequiz.viewholders.AddProfileImageViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileImageViewHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Response;

public class ProfileImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ProfileImageListener {
        void onImageClick(UserProfile.ImagesSection.Image image, int index);
        void onAddClick();
    }

    /**
     * Stands for the add entry; it carries no data and is recognised only by its type.
     */
    private static class AddImageMarker { }

    private Context context;
    private Activity activity;

    private ProfileImageListener listener;
    private ApiClient api = ApiClient.getInstance();
    private BitmapCache imageCache = BitmapCache.getInstance();

    private ArrayList<Object> items = new ArrayList<>();

    /**
     * Cache key of the image each holder is currently bound to. Only touched on the UI thread.
     */
    private Map<RecyclerView.ViewHolder, String> boundKeys = new WeakHashMap<>();

    /**
     * Highest position bound so far; it starts at 0, so the first row never animates and only rows
     * at new, higher positions do.
     */
    private int lastPosition;
    private boolean hasAddItem;

    public ProfileImageAdapter(Context context) {
        this.context = context;
        activity = (Activity)context;
    }

    public void setItems(ArrayList<UserProfile.ImagesSection.Image> items, boolean hasAddItem) {
        // When present, the add marker is always index 0, and the images follow in the given
        // order.
        this.items.clear();

        if (hasAddItem) {
            this.items.add(new AddImageMarker());
        }

        this.items.addAll(items);
        // Called from the UI thread, runOnUiThread runs the refresh at once; from any other thread
        // it is queued.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });

        this.hasAddItem = hasAddItem;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof UserProfile.ImagesSection.Image) {
            return 1;
        } else if (item instanceof AddImageMarker) {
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
                        R.layout.profile_view_row_profile_image, parent, false));
                break;

            case 2:
                viewHolder = new AddProfileImageViewHolder(inflater.inflate(
                        R.layout.profile_view_row_profile_image_add_image, parent, false));
                break;

            default:
                throw new IllegalStateException();
        }

        return viewHolder;
    }

    public void setListener(ProfileImageListener listener) {
        this.listener = listener;
    }

    private interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    private void loadImage(String url, final BitmapCallback callback) {

        api.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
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

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The holder's current adapter position is used rather than the position argument.
        final Object item = items.get(holder.getAdapterPosition());

        if (item instanceof AddImageMarker) {
            ((AddProfileImageViewHolder)holder).setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ProfileImageAdapter.this.listener != null) {
                        ProfileImageAdapter.this.listener.onAddClick();
                    }
                }
            });
        }

        if (item instanceof UserProfile.ImagesSection.Image) {

            final ProfileImageViewHolder imageViewHolder = (ProfileImageViewHolder)holder;

            final UserProfile.ImagesSection.Image image = (UserProfile.ImagesSection.Image) item;

            String loaderUrl;
            String key;

            // Example: binding positions 0, 1 and 2 animates 1 and 2; binding 1 again later does
            // not, since 1 is not above 2.
            if (holder.getAdapterPosition() > lastPosition) {
                imageViewHolder.setAnimationEnabled(true);
                lastPosition = holder.getAdapterPosition();
            } else {
                imageViewHolder.setAnimationEnabled(false);
            }

            // Images with a path id get a sized URL and a key built from that id; the others use
            // their resolved path and a key from the media id, such as "avatar-preview@42".
            if (image.getPathID() != null) {
                loaderUrl = MediaUrls.buildSizedUrl(image.getPathID(), 3);
                key = String.format(Locale.getDefault(), "avatar-preview@%s", image.getPathID());
            } else {
                loaderUrl = image.getResolvedPath();
                key = String.format(Locale.getDefault(), "avatar-preview@%s", Integer.toString(image.getMediaID()));
            }

            final String finalKey = key;
            // The key is recorded before loading starts, so either callback can compare against it
            // later on the UI thread.
            boundKeys.put(holder, finalKey);
            if (!imageCache.containsFile(key)) {
                loadImage(loaderUrl, new BitmapCallback() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        // Saved from the fetch callback's thread before the UI post, so later
                        // binds of this image take the cache path even if this holder has moved
                        // on.
                        imageCache.saveToDisk(finalKey, bitmap);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A holder that was rebound to another image meanwhile holds a
                                // different key, so this bitmap is skipped.
                                if (finalKey.equals(boundKeys.get(imageViewHolder))) {
                                    imageViewHolder.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            } else {
                imageCache.load(key,
 new BitmapCache.BitmapCallback() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (finalKey.equals(boundKeys.get(imageViewHolder))) {
                                    imageViewHolder.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }

            imageViewHolder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (ProfileImageAdapter.this.listener != null) {
                        // The add entry sits in front of the images, so it is left out of the index
                        ProfileImageAdapter.this.listener.onImageClick(image,
                                hasAddItem ? imageViewHolder.getAdapterPosition() - 1 : imageViewHolder.getAdapterPosition());
                    }
                }
            });

        }
    }
}
