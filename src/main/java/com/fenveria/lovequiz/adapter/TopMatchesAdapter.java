/*
 * Feeds a RecyclerView of top matches built on BaseRecyclerAdapter, mixing three row kinds: User
 * rows, placeholder rows and a view more row. The constructor seeds five placeholders and
 * registers the row kinds; later setItems calls append, and the diff callbacks decide which rows
 * count as the same. Binding a user row shows its match percentage and loads the avatar from
 * BitmapCache or through ApiClient. The bitmap is applied on the UI thread only if the holder
 * still shows that user. A click opens the user's profile, with a shared-element transition when
 * the preference allows; the view more row opens MatchListActivity.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.MatchListActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.viewholders.ClickableItemHolder;
import com.fenveria.lovequiz.viewholders.MatchItemHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

public class TopMatchesAdapter
        extends BaseRecyclerAdapter
        implements BaseRecyclerAdapter.ItemCallback {

    /**
     * Only success is reported; loadBitmap never calls back on failure.
     */
    private interface TopMatchesBitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private Context context;
    private Activity activity;
    private BitmapCache imageCache;
    private Preferences preferences;
    private Transitions.ActivityTransition transitionHelper;
    private LinearLayoutManager layoutManager;
    private ApiClient apiClient;

    /**
     * Marker types with no state, so registerItemType can tell the row kinds apart by class.
     */
    private class ViewMoreItem {}
    private class PlaceholderItem {}

    public TopMatchesAdapter(Context context) {
        super(context);

        apiClient = ApiClient.getInstance();
        imageCache = BitmapCache.getInstance();
        preferences = Preferences.getInstance();

        this.context = context;
        activity = (Activity) context;

        // Five placeholder rows are present from construction, before any user data is set.
        this.replaceAll(createPlaceholders());

        transitionHelper = Transitions.newTransition(
                activity, ProfileOthersActivity.class);

        // Each row kind is registered by class; hasItemOfType and matchesClass later choose the
        // layout and the binder from these.
        registerItemType(ItemType.create(User.class));
        registerItemType(ItemType.create(ViewMoreItem.class));
        registerItemType(ItemType.create(PlaceholderItem.class));
        setLoadingMore(true, true);
        setItemCallback(this);
        // A ViewMoreItem instance is handed over as the loading item, and bindViewMoreItem makes
        // its row open MatchListActivity.
        setLoadingItem(new ViewMoreItem());
    }

    private ArrayList<Object> createPlaceholders() {
        ArrayList<Object> placeholders = new ArrayList<>();
        for (int i = 0; i < 5; i++)
            placeholders.add(new PlaceholderItem());
        return placeholders;
    }

    @Override
    public void onChangesApplied(boolean applicationTaken) {}

    @Override
    public boolean areItemsTheSame(Object beforeItem, Object afterItem) {
        // Any two Users count as the same item, whichever users they are. A placeholder or view
        // more item never matches anything, even another of its own kind.
        return beforeItem instanceof User && afterItem instanceof User;
    }

    @Override
    public boolean areContentsTheSame(Object beforeItem, Object afterItem) {
        // Only pairs of Users are compared, through isSimilarTo; every other pair reports changed
        // content.
        if (beforeItem instanceof User && afterItem instanceof User)
            return ((User) beforeItem).isSimilarTo((User) afterItem);
        return false;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // setRecycleChildrenOnDetach makes the layout manager recycle its children when the
        // RecyclerView is detached from its window. Other layout managers are left untouched, and
        // layoutManager is not set for them.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setRecycleChildrenOnDetach(true);
        }
    }

    /**
     * The flag is ignored; items are always appended and never replaced.
     */
    public void setItems(ArrayList<Object> items, boolean ignoredFlag) {
        appendItems(items);
    }

    @Override
    public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Placeholders reuse the user row layout and holder, so they take the same space as real
        // matches; an unregistered type yields null.
        if (hasItemOfType(viewType, User.class))
            return new MatchItemHolder(inflater.inflate(R.layout.qagame_row_top_matches_item, parent, false), inflater.getContext());
        else if (hasItemOfType(viewType, ViewMoreItem.class))
            return new ClickableItemHolder(inflater.inflate(R.layout.qagame_row_top_matches_view_more, parent, false));
        else if (hasItemOfType(viewType, PlaceholderItem.class))
            return new MatchItemHolder(inflater.inflate(R.layout.qagame_row_top_matches_item, parent, false), inflater.getContext());
        return null;
    }

    @Override
    public void bindItemView(BaseViewHolder vh, int position, ItemType itemType) {
        // Placeholder rows are never bound and keep the layout as it was inflated.
        if (itemType != null) {
            if (itemType.matchesClass(User.class) && vh instanceof MatchItemHolder)
                bindUserItem((MatchItemHolder) vh, position);
            if (itemType.matchesClass(ViewMoreItem.class) && vh instanceof ClickableItemHolder)
                bindViewMoreItem((ClickableItemHolder) vh, position);
        }
    }

    private void bindUserItem(final MatchItemHolder holder, int position) {
        // Unlike OnboardingAdapter, this reads the item by the position argument.
        final User item = (User) this.getItem(position);
        final String localPath;

        // Cleared before loading so a recycled row doesn't show the previous user's avatar.
        holder.clearImage();

        // Set before the avatar work starts, so the percentage shows while the image is still
        // loading.
        holder.setMatchFactor(item.getMatchPercentage());

        if (item.isVerified()) { // if verified -> load the sized avatar
            // As in OnboardingAdapter, a sized URL is cached under avatar@pathId, and the null
            // fallback uses the 205 web path under avatar@id.
            String sizedAvatarUrl = MediaUrls.buildSizedUrl(item.getPathId(), 6);
            localPath = String.format(Locale.getDefault(), "avatar@%s", item.getPathId());
            if (sizedAvatarUrl == null) { // fallback to the 205px web path, cached under the user id
                sizedAvatarUrl = item.getWebPath205();
                String fallbackCacheEntryKey = String.format(Locale.getDefault(),
                        "avatar@%d", item.getId());
                if (!imageCache.containsFile(fallbackCacheEntryKey)) {
                    loadBitmap(sizedAvatarUrl, new TopMatchesBitmapCallback() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap) {
                            // Saved to disk even if the row has since been rebound, so the next
                            // bind of this user reads it from cache.
                            imageCache.saveToDisk(fallbackCacheEntryKey, bitmap);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Applied only while the holder still shows this exact User
                                    // object.
                                    if (isStillBound(holder, item))
                                        holder.setAvatarBitmap(bitmap);
                                }
                            });
                        }
                    });
                } else {
                    imageCache.load(fallbackCacheEntryKey, new BitmapCache.BitmapCallback() {
                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isStillBound(holder, item))
                                        holder.setAvatarBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            } else {
                if (!imageCache.containsFile(localPath)) {
                    // A copy for the anonymous class; localPath is also final, so either one could
                    // be captured.
                    final String localPathCopy = localPath;
                    loadBitmap(sizedAvatarUrl, new TopMatchesBitmapCallback() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap) {
                            imageCache.saveToDisk(localPathCopy, bitmap);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isStillBound(holder, item))
                                        holder.setAvatarBitmap(bitmap);
                                }
                            });
                        }
                    });
                } else {
                    imageCache.load(localPath, new BitmapCache.BitmapCallback() {
                        @Override
                        public void onLoaded(final Bitmap bitmap) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isStillBound(holder, item))
                                        holder.setAvatarBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            }
        } else {
            // Unverified users get a gender placeholder with no download; other gender values set
            // nothing.
            switch (item.getGender()) {
                case MALE:
                    holder.setAvatarDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    break;
                case FEMALE:
                    holder.setAvatarDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    break;
            }
        }

        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // use_transitions defaults to true when it is unset.
                if (preferences.getBoolean("use_transitions", true)) {
                    // No new transition is built while transitionHelper reports that one has
                    // started.
                    if (!transitionHelper.isStarted()) {
                        getItem(holder.getAdapterPosition());
                        Transitions.PropertyList transitionProperties = new Transitions.PropertyList();
                        transitionProperties.add(new Transitions.TransitionProperty(
                                holder.getImageView(),
                                "userImage",
                                Transitions.TransitionKey.IMAGE_RADIUS,
                                600, 600));
                        transitionProperties.add(new Transitions.TransitionProperty(
                                holder.getMatchFactorBadge(),
                                "userMatchFactor",
                                Transitions.TransitionKey.BADGE));
                        transitionHelper.setProperties(transitionProperties);
                        // The user goes in the user_item extra in both branches, so
                        // ProfileOthersActivity gets the same data with or without a transition.
                        transitionHelper.getIntent().putExtra("user_item", (User) getItem(holder.getAdapterPosition()));
                        transitionHelper.start();
                    }
                } else {
                    Intent intent = new Intent(activity, ProfileOthersActivity.class);
                    intent.putExtra("user_item", (User) getItem(holder.getAdapterPosition()));
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Compares by identity and treats NO_POSITION as unbound. An avatar that arrives after the row
     * was recycled, removed or given a different User object is dropped.
     */
    private boolean isStillBound(MatchItemHolder holder, User item) {
        int position = holder.getAdapterPosition();
        return position != RecyclerView.NO_POSITION && getItem(position) == item;
    }

    /**
     * Decodes the body into a Bitmap for the callback, which may receive null for data that can't
     * be decoded. Exceptions and fetch errors are only printed, so on failure the row keeps its
     * cleared image.
     */
    private void loadBitmap(String url, final TopMatchesBitmapCallback callback) {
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
                e.printStackTrace();
            }
        });
    }

    /**
     * Every view more row opens MatchListActivity; the position plays no part.
     */
    private void bindViewMoreItem(final ClickableItemHolder holder, final int position) {
        holder.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MatchListActivity.class);
                activity.startActivity(intent);
            }
        });
    }
}
