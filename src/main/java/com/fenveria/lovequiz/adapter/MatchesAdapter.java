/*
 * Shows matched users in a grid built on BaseRecyclerAdapter, optionally with a filter annotation
 * at index 0 and a footer button. bindItemView dispatches each registered ItemType to bindMatch,
 * bindExtra or bindFilterAnnotation. For users with verified images, bindMatch uses the disk cache
 * if it already holds the image (through ImageLoadCallback) and otherwise fetches it over the
 * network with loadAvatar (through AvatarCallback, which saves the image before display). Those
 * callbacks reach back into activity2, imageCache and lastBoundPosition, which is why these fields
 * are package-private. Tapping a match opens ProfileOthersActivity, either with a shared-element
 * transition or with a plain intent.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.Recycler.PendingItem;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.transition.Transitions.PropertyList;
import com.fenveria.lovequiz.transition.Transitions.TransitionKey;
import com.fenveria.lovequiz.transition.Transitions.TransitionProperty;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.util.Lists;
import com.fenveria.lovequiz.viewholders.ButtonViewHolder;
import com.fenveria.lovequiz.viewholders.FilterAnnotationViewHolder;
import com.fenveria.lovequiz.viewholders.MatchViewHolder;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Locale;

import okhttp3.Response;

public class MatchesAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemSpanSizeLookup, BaseRecyclerAdapter.ItemCallback {
    private Context context2;
    private EnhancedRecyclerView recyclerView2;
    private ApiClient imageLoader;
    private Transitions.ActivityTransition transitionHelper;

    /**
     * Package-private so that AvatarCallback, ImageLoadCallback and their runnables in this
     * package can post to the UI thread and write to the cache.
     */
    Activity activity2;
    BitmapCache imageCache;

    // Highest adapter position whose profile image has been set
    int lastBoundPosition = -1;

    /**
     * setFilterCount and setHasFilter both feed the single check that decides whether the
     * annotation is inserted.
     */
    private int filterCount = 0;
    private boolean hasFilter = false;
    /**
     * Starts true and is cleared after the one insertion. Clicking the annotation resets hasFilter
     * but not this flag, so the annotation is never inserted again.
     */
    private boolean annotationPending = true;
    private OnClickListener filterClickListener = null;
    private Preferences prefs = Preferences.getInstance();

    public MatchesAdapter(Context context, EnhancedRecyclerView recyclerView) {
        super(context);
        context2 = context;
        activity2 = (Activity) context;
        recyclerView2 = recyclerView;

        // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so every side gets 26
        // px and two neighbouring cells end up 52 px apart.
        SpacingDecoration itemDecoration = new SpacingDecoration((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 26, context2.getResources().getDisplayMetrics()));

        recyclerView2.addItemDecoration(itemDecoration);

        recyclerView2.setHasFixedSize(true);
        // Up to 8 off-screen item views are kept without being rebound.
        recyclerView2.setItemViewCacheSize(8);

        imageLoader = ApiClient.getInstance();
        imageCache = BitmapCache.getInstance();

        transitionHelper = Transitions.newTransition(activity2, ProfileOthersActivity.class);

        // Each model class registered here is what inflateItemView and bindItemView later match
        // viewType and ItemType against.
        registerItemType(ItemType.create(User.class));
        registerItemType(ItemType.create(FilterAnnotation.class));
        registerItemType(ItemType.create(ExtraButton.class));

        setItemCallback(this);
        setSpanSizeLookup(this);
        setScrollToTop(true);
        // Stable ids depend on getItemId below, which returns the user id for User items.
        setHasStableIds(true);
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        private SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int spacing = this.spacing;
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            outRect.top = spacing;
        }
    }

    public void setMatches(SparseArray<User> users) {
        // Lists.toList converts the SparseArray into a list that is passed to addItems.
        // replaceMatches passes the same kind of list to setItems instead.
        addItems(Lists.toList(users));
    }

    public void replaceMatches(SparseArray<User> users)
    {
        setItems(Lists.toList(users));
    }

    public void setFilterCount(int filterCount) {
        this.filterCount = filterCount;

        // The annotation is inserted only when all three hold: a filter is active, at least one
        // filter is counted, and it has not yet been inserted. A count of 0 leaves the list
        // untouched.
        if(hasFilter && this.filterCount > 0 && annotationPending)
        {
            setItemAt(new FilterAnnotation(), 0);

            annotationPending = false;
        }
    }

    /**
     * Status 0, 1 and 2 select the offline, online and was-online drawables. Any other value
     * returns null.
     */
    private Drawable statusDrawable(int status) {
        switch (status) {
            case 0:
                return context2.getResources().getDrawable(R.drawable.user_status_offline);
            case 1:
                return context2.getResources().getDrawable(R.drawable.user_status_online);
            case 2:
                return context2.getResources().getDrawable(R.drawable.user_status_was_online);
            default:
                return null;
        }
    }

    /**
     * Non-premium users get null, so no premium image is set for them.
     */
    private Drawable premiumDrawable(boolean isPremium) {
        if (isPremium)
            return context2.getResources().getDrawable(R.drawable.ic_list_item_match_user_premium);
        else
            return null;
    }

    private void bindMatch(final BaseViewHolder viewHolder, int position) {
        Object o = getItem(position);

        // The item is bound only when it is a User and the holder is a MatchViewHolder; otherwise
        // the method does nothing.
        if (o != null && o instanceof User && viewHolder instanceof MatchViewHolder) {
            final MatchViewHolder holder = (MatchViewHolder) viewHolder;
            final User user = (User) o;

            // The image is reset before anything else, so a recycled holder does not keep showing
            // the previous user's picture while the new one loads.
            holder.resetProfileImage();
            holder.setUsername(user.getUsername());
            holder.setLocation(user.getZip());
            holder.setMatchFactor(user.getMatchPercentage());
            holder.setStatusBackground(statusDrawable(user.getOnline()));
            holder.setStatusImage(premiumDrawable(user.isPremium()));
            holder.setNewIndicatorVisible(user.isNew());

            if (user.isVerified()) {
                // A sized URL is built from the path id with size argument 6, and the cache key is
                // derived from the path id. For example, path id "abc" gives the key "avatar@abc".
                String mediaUrl = MediaUrls.buildSizedUrl(user.getPathId(), 6);
                String key = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());

                // Without a sized URL, the URL falls back to getWebPath205 and the key to the
                // numeric id. For example, id 42 gives the key "avatar@42", so the two sources
                // never share a cache entry.
                if (mediaUrl == null) {
                    mediaUrl = user.getWebPath205();
                    key = String.format(Locale.getDefault(), "avatar@%d", user.getId());
                }

                // A cache miss goes to the network, and AvatarCallback writes the result to disk.
                // A hit is read back through ImageLoadCallback and is not rewritten.
                if (!imageCache.containsFile(key)) {
                    loadAvatar(mediaUrl, new AvatarCallback(this, key, holder));
                } else {
                    imageCache.load(key, new ImageLoadCallback(this, holder));
                }
            }
            else {
                // Unverified users get a placeholder chosen by gender. Any other gender value
                // leaves the image in its reset state.
                switch (user.getGender()) {
                    case MALE:
                        holder.setProfileDrawable(context2.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;
                    case FEMALE:
                        holder.setProfileDrawable(context2.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                }

                // Nothing is loaded asynchronously in this branch, so lastBoundPosition is raised
                // right away instead of in a posted runnable.
                if (holder.getAdapterPosition() > lastBoundPosition) {
                    lastBoundPosition = holder.getAdapterPosition();
                }
            }

            holder.getItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored while the list is locked.
                    if (!recyclerView2.isLocked()) {
                        // Transitions are used unless the "use_transitions" preference is
                        // explicitly false.
                        if (prefs.getBoolean("use_transitions", true)) {
                            // If a transition is already running the tap is dropped, which keeps
                            // rapid double taps from starting a second launch.
                            if (!transitionHelper.isStarted()) {
                                PropertyList propertyList = new PropertyList();

                                // Three views are shared with the profile screen under fixed
                                // names: the image, animated with IMAGE_RADIUS, the match-factor
                                // badge, and the online status.
                                propertyList.add(new TransitionProperty(
                                        holder.getItemView().findViewById(R.id.list_item_matches_profile_image),
                                        "userImage",
                                        TransitionKey.IMAGE_RADIUS,
                                        0,
                                        600));

                                propertyList.add(new TransitionProperty(
                                        holder.getItemView().findViewById(R.id.list_item_matches_match_factor),
                                        "userMatchFactor",
                                        TransitionKey.BADGE));

                                propertyList.add(new TransitionProperty(
                                        holder.getItemView().findViewById(R.id.list_item_matches_user_status),
                                        "userOnlineStatus"));

                                transitionHelper.setProperties(propertyList);
                                // Both branches hand over the user under the same "user_item"
                                // extra.
                                transitionHelper.getIntent().putExtra("user_item", user);
                                transitionHelper.start();
                            }
                        } else {
                            Intent i = new Intent(activity2, ProfileOthersActivity.class);
                            i.putExtra("user_item", user);
                            activity2.startActivity(i);
                        }
                    }
                }
            });
        }
    }

    @Override
    public long getItemId(int position) {
        Object o = getItem(position);

        // Users get their own id, so a match keeps its id across updates. Every other item falls
        // back to the base class's id.
        if (o != null && o instanceof User) {
            return ((User)o).getId();
        }
        else {
            return super.getItemId(position);
        }
    }

    public void setFilterClickListener(View.OnClickListener listener)
    {
        filterClickListener = listener;
    }

    private void bindFilterAnnotation(RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof FilterAnnotationViewHolder) {

            final FilterAnnotationViewHolder holder = (FilterAnnotationViewHolder) viewHolder;

            holder.setClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasFilter = false;

                    // filterClickListener is called without a null check, so
                    // setFilterClickListener must be called before the annotation can be clicked.
                    filterClickListener.onClick(v);

                    // The listener is detached before the removal, so the annotation cannot fire a
                    // second time while it is being removed. Every FilterAnnotation item is then
                    // removed.
                    holder.setClickListener(null);

                    removeItemsOfClass(FilterAnnotation.class);
                }
            });
        }
    }

    public void setHasFilter(boolean hasFilter)
    {
        this.hasFilter = hasFilter;
    }

    @Override
    public int getSpanSize(GridLayoutManager layoutManager, Object o, int position) {
        // The annotation and the footer button each fill a full row. Every other item returns -1.
        if(o instanceof FilterAnnotation || o instanceof ExtraButton)
        {
            return layoutManager.getSpanCount();
        }
        else
        {
            return -1;
        }
    }

    @Override
    public BaseViewHolder inflateItemView(LayoutInflater layoutInflater, ViewGroup viewGroup, int viewType) {
        // The layout is chosen by which registered class viewType belongs to. A viewType that
        // matches none of them returns null.
        if (hasItemOfType(viewType, User.class)) {
            return new MatchViewHolder(layoutInflater.inflate(R.layout.list_item_matches, viewGroup, false));
        }
        else if(hasItemOfType(viewType, ExtraButton.class)) {
            return new ButtonViewHolder(layoutInflater.inflate(R.layout.list_item_additional_button, viewGroup, false));
        }
        else if (hasItemOfType(viewType, FilterAnnotation.class)) {
            return new FilterAnnotationViewHolder(layoutInflater.inflate(R.layout.list_item_filter_annotation, viewGroup, false));
        }
        else
        {
            return null;
        }
    }

    @Override
    public void bindItemView(BaseViewHolder baseViewHolder, int position, ItemType type) {
        // These are independent ifs, so each matching type gets bound; a null type binds nothing.
        if (type != null) {
            if (type.matchesClass(User.class)) {
                bindMatch(baseViewHolder, position);
            }
            if(type.matchesClass(ExtraButton.class)) {
                bindExtra(baseViewHolder, position);
            }
            if (type.matchesClass(FilterAnnotation.class)) {
                bindFilterAnnotation(baseViewHolder, position);
            }
        }
    }

    @Override
    public boolean areItemsTheSame(Object item1, Object item2) {
        // Two items count as the same only if both are Users with equal ids. Annotations and
        // buttons never match anything, including themselves.
        return item1 instanceof User && item2 instanceof User && ((User) item1).getId() == ((User) item2).getId();
    }

    @Override
    public boolean areContentsTheSame(Object item1, Object item2) {
        // Both items are cast to User and compared with isSimilarTo.
        return ((User) item1).isSimilarTo(((User) item2));
    }

    @Override
    public void onChangesApplied(boolean hasData) {

    }

    public void setPage(int page) {

    }

    public void addAdditionalButton(String text, OnClickListener listener) {
        // The button is added as a footer item anchored at the end of the list.
        setFooterItem(PendingItem.create(new ExtraButton(text, listener), PendingItem.Anchor.END));
    }

    private void bindExtra(RecyclerView.ViewHolder viewHolder, int position) {
        // The item is read at the holder's current adapter position, and the button is bound only
        // if that item is an ExtraButton and the holder is a ButtonViewHolder.
        Object o = getItem(viewHolder.getAdapterPosition());

        if (o != null && o instanceof ExtraButton && viewHolder instanceof ButtonViewHolder) {
            ExtraButton extraButton = (ExtraButton) o;
            ButtonViewHolder holder = (ButtonViewHolder) viewHolder;

            holder.setButtonText(extraButton.getLabel());
            holder.setButtonClickListener(extraButton.getListener());
        }
    }

    /**
     * Decodes the response body into a Bitmap and hands it to the callback before the stream is
     * closed. If BitmapFactory cannot decode the stream it returns null, and that null is still
     * passed on. Errors are only printed, and the response is closed in every case.
     */
    private void loadAvatar(String url, final BitmapCallback callback) {
        imageLoader.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream inputStream = response.body().byteStream();
                    InputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    Bitmap bitmap = BitmapFactory.decodeStream(bufferedInputStream);

                    callback.onBitmapLoaded(bitmap);

                    bufferedInputStream.close();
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
     * Exposes the footer button's view id so callers can tell which view was clicked.
     */
    public static int getAdditionalButtonId() {
        return R.id.list_item_additional_button;
    }

    public static int getFilterButtonId() {
        return R.id.list_item_filter_annotation_button;
    }

    /**
     * Holds the label and click listener that bindExtra copies into a ButtonViewHolder.
     */
    private class ExtraButton {
        private String label;
        private OnClickListener listener;

        private ExtraButton(String label, OnClickListener listener) {
            this.label = label;
            this.listener = listener;
        }

        private OnClickListener getListener() {
            return listener;
        }

        private String getLabel() {
            return label;
        }
    }

    /**
     * An empty marker type; its presence at index 0 makes bindItemView render the filter
     * annotation row.
     */
    private class FilterAnnotation {

    }

    /**
     * Implemented by AvatarCallback and called from loadAvatar once a bitmap has been decoded from
     * the network.
     */
    interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }
}
