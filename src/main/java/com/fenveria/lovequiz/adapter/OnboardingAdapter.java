/*
 * Fills a RecyclerView with onboarding user cards, and each card opens OnboardingViewUserActivity
 * with the clicked user and up to four after it. setItems replaces the list and posts a redraw.
 * Each bind resets the image and then does one of three things: loads the avatar from the shared
 * BitmapCache, downloads it with loadBitmap and AvatarLoadCallback, or shows a gender placeholder
 * for unverified users. Results arrive in callbacks and are applied with the activity's
 * runOnUiThread, so the context must be an Activity.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.OnboardingViewUserActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.viewholders.OnboardingItemHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

public class OnboardingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ApiClient apiClient = ApiClient.getInstance();
    /**
     * Package-visible so that AvatarLoadCallback can save downloaded avatars into it.
     */
    BitmapCache imageCache = BitmapCache.getInstance();

    private ArrayList<Object> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private ApiParams dataSource;
    Context context;
    Activity activity;

    interface OnboardingBitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
        void onFailure();
    }

    public OnboardingAdapter(Context context, RecyclerView recyclerView, ApiParams params) {
        this.context = context;
        // The cast throws ClassCastException if the context isn't an Activity; the activity is
        // needed for runOnUiThread.
        this.activity = (Activity) context;
        this.recyclerView = recyclerView;

        this.inflater = LayoutInflater.from(this.context);
        // COMPLEX_UNIT_PX returns the value unchanged, so the spacing is 20 raw pixels, not scaled
        // by screen density.
        int itemSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                20, context.getResources().getDisplayMetrics());
        this.recyclerView.addItemDecoration(
                new SpacingDecoration(
                        itemSpacing
                ));

        this.dataSource = params;
    }

    /**
     * Returns users from offset up to offset+count (exclusive), clipped to the end of the
     * list. With 12 items, offset 10 and count 5 give positions 10 and 11. Every element must
     * be a User or the cast throws.
     */
    private ArrayList<User> getItemsRange(int offset, int count) {
        int rangeEnd = offset + count;
        ArrayList<User> items = new ArrayList<>();

        if (rangeEnd > this.items.size()) {
            for (int i = offset; i < this.items.size(); i++)
                items.add((User) this.items.get(i));
            return items;
        }

        for (int i = offset; i < rangeEnd; i++)
            items.add((User) this.items.get(i));
        return items;
    }

    /**
     * Every row uses the same view type, so onCreateViewHolder ignores viewTypeId.
     */
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int margin = spacing;
            outRect.left = margin;
            outRect.right = margin;
            outRect.bottom = margin;
            outRect.top = margin;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypeId) {
        return new OnboardingItemHolder(inflater.inflate(R.layout.onboarding_overview_list_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void bindOnboardingItem(final OnboardingItemHolder holder, int position) {
        // Reads the item by the holder's current adapter position rather than by the position
        // argument.
        final User item = (User) items.get(holder.getAdapterPosition());

        // Cleared first so a recycled holder doesn't keep showing the previous user's avatar while
        // this one loads.
        holder.resetImage();

        if (item.isVerified()) {
            // When buildSizedUrl yields a URL, the bitmap is cached under avatar@pathId. When it
            // yields null, the 205 web path is used and cached under avatar@id, so the two sources
            // never share a key.
            String sizedAvatarUrl = MediaUrls.buildSizedUrl(item.getPathId(), 6);
            String localPath = String.format(Locale.getDefault(), "avatar@%s", item.getPathId());
            if (sizedAvatarUrl == null) {
                sizedAvatarUrl = item.getWebPath205();
                String fallbackCacheEntryKey = String.format(Locale.getDefault(),
                        "avatar@%d", item.getId());
                if (!imageCache.containsFile(fallbackCacheEntryKey)) {
                    loadBitmap(sizedAvatarUrl, new AvatarLoadCallback(this, fallbackCacheEntryKey, holder, item));
                } else {
                    imageCache.load(fallbackCacheEntryKey, new BitmapCache.BitmapCallback() {
                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int pos = holder.getAdapterPosition();
                                    // Drops the bitmap if the holder has since been recycled for
                                    // another user or removed, or if the list has shrunk; the user
                                    // is compared by object identity.
                                    if (pos == RecyclerView.NO_POSITION || pos >= items.size() || items.get(pos) != item) return;
                                    holder.setAvatarBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            } else {
                if (!imageCache.containsFile(localPath)) {
                    loadBitmap(sizedAvatarUrl, new AvatarLoadCallback(this, localPath, holder, item));
                } else {
                    imageCache.load(localPath, new BitmapCache.BitmapCallback() {
                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.setAvatarBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            }
        } else {
            // Unverified users get no download. Only MALE and FEMALE have a placeholder; any other
            // gender leaves the reset image.
            switch (item.getGender()) {
                case MALE:
                    holder.setAvatarDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    break;
                case FEMALE:
                    holder.setAvatarDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    break;
            }
        }

        holder.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the clicked user and up to four after it; with 12 users and a click on
                // position 9, the range holds positions 9, 10 and 11.
                ArrayList<User> range = getItemsRange(holder.getAdapterPosition(), 5);
                if (range == null) return;
                Intent intent = new Intent(context, OnboardingViewUserActivity.class);
                intent.putParcelableArrayListExtra("items", range);
                intent.putExtra("data", dataSource.toJsonString());
                // total is the size of the full list, not the size of range.
                intent.putExtra("total", items.size());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindOnboardingItem((OnboardingItemHolder) viewHolder, position);
    }


    /**
     * Reads SparseArray values by key from 0 to size()-1, so the keys are expected to be exactly 0
     * to n-1. Keys outside that range are not read, and a gap adds null.
     */
    public void setItems(final SparseArray<User> items) {
        this.items.clear();
        for (int i = 0; i < items.size(); i++)
            this.items.add(items.get(i));
        // Only the notification is posted to the UI thread; the list itself is changed on the
        // calling thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Decodes the fetched body into a Bitmap and passes it to the callback. BitmapFactory yields
     * null for data it can't decode, and that null reaches the callback too. A thrown exception is
     * only printed and the callback is not called; a fetch error goes to onFailure.
     */
    private void loadBitmap(String url, final OnboardingBitmapCallback callback) {
        apiClient.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {

                try {
                    InputStream in = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    callback.onBitmapLoaded(bitmap);
                    response.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }
        });
    }
}
