/*
 * Shows search results as InterestsItem rows, loads each row's large image over the network and
 * adds a tapped item to the user's profile. bindItemView tags each row with its image url.
 * loadImage fetches and decodes the image through ApiClient and saves it to BitmapCache, then
 * posts it to the UI thread, which shows it only if the row still carries that url. A tap sends
 * the item's media id to VCARD_SAVE_PROFILE as an addition to the cell named by cellKey, which
 * setCellKey sets.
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
import android.widget.Toast;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.InterestsItem;
import com.fenveria.lovequiz.util.Lists;
import com.fenveria.lovequiz.viewholders.InterestSearchViewHolder;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favorite Adapter of the Profile Self Edit
 * for insert actions
 */
public class MediaAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemCallback {
    /**
     * Key of the profile cell that addToProfile adds items to; null until setCellKey is called.
     */
    private String cellKey;
    private ApiClient apiClient = ApiClient.getInstance();
    BitmapCache imageCache = BitmapCache.getInstance();
    Context context;
    /**
     * The context cast to Activity in the constructor and used to post image results to the UI
     * thread; a non-Activity context makes the constructor throw ClassCastException.
     */
    Activity activity;

    public MediaAdapter(Context context) {
        super(context);
        this.context = context;
        activity = (Activity)context;
        registerItemType(ItemType.create(InterestsItem.class));
        // Registers the adapter as its own item callback, which supplies areItemsTheSame,
        // areContentsTheSame and onChangesApplied.
        setItemCallback(this);
    }

    public void updateItemsWithDiff(ArrayList<InterestsItem> items) {
        setItems(Lists.copyOf(items));
    }

    public void clear() {
        clearItems();
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        if (oldItem instanceof InterestsItem && (newItem instanceof InterestsItem)) {
            return ((InterestsItem)oldItem).getMediaId().equals(((InterestsItem)newItem).getMediaId());
        }
        return false;
    }

    public void setCellKey(String key) {
        this.cellKey = key;
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        // Any two InterestsItem rows count as the same item; whether they match is then decided by
        // media id in areContentsTheSame.
        return (oldItem instanceof InterestsItem && newItem instanceof InterestsItem);
    }

    @Override
    public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int typeId) {
        if (hasItemOfType(typeId, InterestsItem.class)) {
            return new InterestSearchViewHolder(inflater.inflate(R.layout.profile_edit_interest_search_item, parent, false));
        }
        return null;
    }

    @Override
    public void bindItemView(BaseViewHolder holder, int position, ItemType type) {
        if (type != null && type.matchesClass(InterestsItem.class)) {
            final Object item = getItem(position);
            if (item != null) {
                final InterestsItem interest = (InterestsItem)item;
                final InterestSearchViewHolder interestHolder = (InterestSearchViewHolder)holder;
                final String url = interest.getLargeImageUrl();
                // The tag records which url the row was bound for. The image callback compares it
                // so that a recycled row does not show an image loaded for its previous item.
                interestHolder.itemView.setTag(url);
                if (url == null) {
                    interestHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.bitmap_placeholder_gray));
                }
                final String imageName = interest.getLargeImageName();
                // Titles over 100 characters are cut to their first 100 and end in "...", so a
                // 150-character title shows as 103 characters.
                if (interest.getTitle().length() > 100) {
                    interestHolder.setValue(String.format("%s...", interest.getTitle().substring(0, 100)));
                } else {
                    interestHolder.setValue(interest.getTitle());
                }
                // With a null url no callback runs and the placeholder set above stays.
                loadImage(url, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(final Bitmap bitmap) {
                        // A non-null bitmap is saved under imageName before the size check
                        // below. This runs on whatever thread delivers the response.
                        if (bitmap != null) {
                            imageCache.saveToDisk(imageName, bitmap);
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // url is non-null here because loadImage only calls back for a
                                // non-null url.
                                if (!url.equals(interestHolder.itemView.getTag())) {
                                    return;
                                }
                                // images that failed to decode or are too small get the placeholder
                                if (bitmap != null && bitmap.getWidth() >= 10 && bitmap.getHeight() >= 10) {
                                    interestHolder.setImageBitmap(bitmap);
                                } else {
                                    interestHolder.setImageDrawable(context.getResources().getDrawable(R.drawable.bitmap_placeholder_gray));
                                }
                            }
                        });
                    }
                });
                // The added indicator appears as soon as the request is started, without waiting
                // for the server's answer.
                interestHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addToProfile(interest);
                        interestHolder.showAddedIndicator();
                    }
                });
            }
        }
    }


    /**
     * Fetches url and decodes the body into a Bitmap that is passed to the callback; with a null
     * url it returns at once and never calls back.
     */
    private void loadImage(String url, final BitmapCallback callback) {
        if (url == null) {
            return;
        }
        apiClient.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream stream = response.body().byteStream();
                    // decodeStream returns null for data it cannot decode, so the callback can
                    // receive null. The callback runs before the stream and response are closed.
                    // Any exception, including one thrown from the callback, is logged and the
                    // callback gets null so the row shows the placeholder.
                    callback.onBitmapLoaded(BitmapFactory.decodeStream(stream));
                    stream.close();
                } catch (Exception e) {
                    Log.e("MediaAdapter", "image load failed", e);
                    callback.onBitmapLoaded(null);
                } finally {
                    // The response is closed in every case, after the callback has run.
                    response.close();
                }
            }

            @Override
            public void onError(Exception e) {

            }
        });

    }

    @Override
    public void onChangesApplied(boolean animations) {

    }

    /**
     * Builds {"cells":[{"key":cellKey,"value":{"add":[mediaId]}}]} and sends it asynchronously;
     * only a response that reports success shows a toast with the item title. A JSONException
     * while building is logged and nothing is sent.
     */
    private void addToProfile(final InterestsItem item) {
        try {
            JSONArray cells = new JSONArray();
            JSONArray elements = new JSONArray();
            JSONObject keyValue = new JSONObject();
            elements.put(item.getMediaId());
            keyValue.put("add", elements);
            cells.put(buildCellJson(cellKey, keyValue));
            ApiParams params  = new ApiParams();
            params.addParam("cells", cells);
            apiClient.sendAsync(ApiEndpoint.VCARD_SAVE_PROFILE, params, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(ApiResponse response) {
                    if (response.isSuccess()) {
                        Toast.makeText(context, String.format("%s hinzugefügt", item.getTitle()), Toast.LENGTH_SHORT ).show();
                    }
                }

                @Override
                public void onError(Exception error) {

                }

                @Override
                public void onTimeout(Exception exception) {

                }
            });
        } catch (JSONException e) {
            Log.e("FavoriteSearch", e.getMessage(), e);
        }
    }

    /**
     * Wraps a key and a value as one cell object. A null value or the empty string is stored as
     * JSONObject.NULL, so "value" is always present.
     */
    private JSONObject buildCellJson(String key, Object value) throws JSONException {
        JSONObject cellObj = new JSONObject();
        cellObj.put("key", key);
        if (value != null && !"".equals(value)) {
            cellObj.put("value", value);
        } else {
            cellObj.put("value", JSONObject.NULL);
        }
        return cellObj;
    }

    /**
     * Receives the decoded image, or null when decoding failed or an exception was caught, on the
     * thread that delivered the response.
     */
    interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

  }
