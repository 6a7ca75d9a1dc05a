/*
 * Fills a RecyclerView with matched users plus a view-more row. Each User row shows the name, the
 * match percentage on a badge drawable chosen by percentage band, premium and online icons, and
 * the location. Verified users get an avatar from the disk cache or over the network, and the
 * callback classes bring the bitmap back to the UI thread; unverified users get a gender
 * placeholder. The root view's tag records the bound user, so a late network avatar is not shown
 * on a recycled row. Tapping an avatar opens that user's profile, animated or not depending on the
 * use_transitions preference, and the view-more row opens the search list.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.SearchListActivity;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.transition.Transitions.PropertyList;
import com.fenveria.lovequiz.transition.Transitions.TransitionKey;
import com.fenveria.lovequiz.transition.Transitions.TransitionProperty;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.Recycler.BaseRecyclerAdapter;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;
import com.fenveria.lovequiz.Recycler.ItemType;
import com.fenveria.lovequiz.Recycler.StableIdItem;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.viewholders.PlainViewHolder;
import com.fenveria.lovequiz.viewholders.TeaserViewHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import okhttp3.Response;

/**
 * Registered as its own item callback in the constructor, so the base adapter gets its equality
 * checks and change notice from this class.
 */
public class MatchListAdapter extends BaseRecyclerAdapter implements BaseRecyclerAdapter.ItemCallback
{
    private ApiClient apiClient;
    private Context context4;
    /**
     * Package-visible, like avatarCache and lastAnimatedPosition, because the avatar callback and
     * runnable classes read them directly.
     */
    Activity activity4;
    private Preferences preferences = Preferences.getInstance();
    private Transitions.ActivityTransition transitionHelper;
    BitmapCache avatarCache;
    /**
     * Highest adapter position whose image has been set. It starts at -1 so that position 0 counts
     * as new, and it is written both during binding and by the image runnables.
     */
    int lastAnimatedPosition = -1;
    /**
     * Registers the three row types, installs the view-more row as the loading item, and prepares
     * one transition to the profile screen that every avatar click reuses. context must be an
     * Activity, or the cast throws ClassCastException.
     */
    public MatchListAdapter(Context context, RecyclerView recyclerView, LinearLayout linearLayout)
    {
        super(context);
        this.context4 = context;
        this.activity4 = (Activity) context;
        avatarCache = BitmapCache.getInstance();
        this.apiClient = ApiClient.getInstance();
        transitionHelper = Transitions.newTransition(activity4, ProfileOthersActivity.class);
        registerItemType(ItemType.create((User.class)));
        registerItemType(ItemType.create((ViewMoreItem.class)));
        registerItemType(ItemType.create((UnusedItemType.class)));
        setItemCallback(this);
        setLoadingItem(new ViewMoreItem());
        requestScrollTo(1);
    }
    /**
     * Maps online status 0, 1 and 2 to the offline, online and was-online icons; any other value
     * gives null.
     */
    private Drawable statusDrawable(int onlineStatus) {
        switch (onlineStatus) {
            default: return null;
            case 0: return this.context4.getResources().getDrawable(R.drawable.user_status_offline);
            case 1: return this.context4.getResources().getDrawable(R.drawable.user_status_online);
            case 2: return this.context4.getResources().getDrawable(R.drawable.user_status_was_online);
        }
    }
    /**
     * nextInt(3, 10) excludes 10, so placeholders have 3 to 9 dots.
     */
    private String getRandomPlaceholderName() {
        StringBuilder builder = new StringBuilder();
        int length = ThreadLocalRandom.current().nextInt(3, 10);
        for (int i = 0; i < length; i++) {
            builder.append(".");
        }
        return builder.toString();
    }
    public boolean isEmpty() {
        return getItemCount() == 0;
    }
    private Drawable premiumDrawable(boolean isPremium) {
        if (isPremium) {
            return this.context4.getResources().getDrawable(R.drawable.ic_list_item_match_user_premium);
        }
        return null;
    }
    /**
     * Passes the whole list to setItems; synchronized, so two callers on this adapter cannot
     * replace the list at the same time.
     */
    public synchronized void updateItemsWithDiff(ArrayList<Object> newItems) {
        setItems(newItems);
    }
    /**
     * Two rows count as the same item only when both are Users with matching ids; any other pair,
     * even two view-more rows, counts as different.
     */
    @Override
    public boolean areItemsTheSame(Object itemA, Object itemB) {
        if (itemA instanceof User && itemB instanceof User) {
            User userA = (User) itemA;
            User userB = (User) itemB;
            if (userA.getId() == userB.getId()) {
                return true;
            }
        }
        return false;
    }
    /**
     * Users are compared with isSimilarTo; any non-User pair reports changed contents.
     */
    @Override
    public boolean areContentsTheSame(Object itemA, Object itemB) {
        if (itemA instanceof User && itemB instanceof User) {
            User userA = (User) itemA;
            User userB = (User) itemB;
            return userA.isSimilarTo(userB);
        }
        return false;
    }
    // Placeholder rows show a random run of dots instead of a name
    private void bindLoadingItem(final TeaserViewHolder vh, int position) {
        String randomUserName = getRandomPlaceholderName();
        vh.setUsername(randomUserName);
    }
    /**
     * Picks the layout by registered type. The placeholder type reuses the user row layout, and an
     * unknown view type yields null.
     */
    @Override
    public BaseViewHolder inflateItemView(LayoutInflater inflater, ViewGroup parent, int viewType) {
        if (hasItemOfType(viewType, User.class)) {
            return new TeaserViewHolder(inflater.inflate(R.layout.view_holder_teaser_row, parent, false));
        }
        if (hasItemOfType(viewType, ViewMoreItem.class)) {
            return new PlainViewHolder(inflater.inflate(R.layout.view_holder_teaser_row_view_more, parent, false));
        }
        if (hasItemOfType(viewType, UnusedItemType.class)) {
            return new TeaserViewHolder(inflater.inflate(R.layout.view_holder_teaser_row, parent, false));
        }
        return null;
    }
    /**
     * Binds only when the holder class fits the type, so a mismatched pair is left unbound; a null
     * item type binds nothing.
     */
    @Override
    public void bindItemView(BaseViewHolder holder, int position, ItemType itemType) {
        if (itemType != null) {
            if (itemType.matchesClass(User.class) && holder instanceof TeaserViewHolder) {
                bindTeaser((TeaserViewHolder) holder, position);
            }
            if (itemType.matchesClass(UnusedItemType.class) && holder instanceof TeaserViewHolder) {
                bindLoadingItem((TeaserViewHolder) holder, position);
            }
            if (itemType.matchesClass(ViewMoreItem.class) && holder instanceof PlainViewHolder) {
                bindViewMore((PlainViewHolder) holder, position);
            }
        }
    }
    /**
     * Sets each view field, starting from a cleared image, because a recycled holder would
     * otherwise keep the previous user's state.
     */
    private void bindTeaser(final TeaserViewHolder holder, int position) {
        final User item = (User) getItem(position);
        // Marks the user this holder shows, for avatars that arrive late.
        holder.getRoot().setTag(item);
        holder.clearImage();
        holder.setUsername(item.getUsername());
        holder.setMatchFactor(item.getMatchPercentage());
        holder.setBadgeBackground(getMatchFactorDrawable(item.getMatchPercentage()));
        holder.setStatusImageDrawable(premiumDrawable(item.isPremium()));
        holder.setStatusBackground(statusDrawable(item.getOnline()));
        holder.setLocation(item.getZip());
        if (item.isVerified()) {
            // The cache key follows the sized URL: pathId abc gives avatar@abc. When no sized URL
            // exists, the web path and a key built from the user id, such as avatar@42, are used
            // instead.
            String path = String.format(Locale.getDefault(), "avatar@%s", item.getPathId());
            String url = MediaUrls.buildSizedUrl(item.getPathId(), 6);

            if (url == null) {
                url = item.getWebPath205();
                path = String.format(Locale.getDefault(), "avatar@%d", item.getId());
            }
            // A cache hit reads from disk. A miss fetches over the network, and its callback saves
            // the file and checks the tag before showing the image.
            if (!avatarCache.containsFile(path)) {
                loadAvatar(url, new AvatarBitmapCallback(this, path, holder, item));
            } else {
                avatarCache.load(path, new CachedImageCallback(this, holder));
            }
        } else {
            // Genders other than MALE and FEMALE leave the image cleared. The position is updated
            // here directly because no asynchronous load follows.
            switch (item.getGender()) {
                case MALE: holder.setImageDrawable(context4.getResources().getDrawable(R.drawable.ic_no_image_male)); break;
                case FEMALE: holder.setImageDrawable(context4.getResources().getDrawable(R.drawable.ic_no_image_female)); break;
            }
            if (position > lastAnimatedPosition) {
                lastAnimatedPosition = position;
            }
        }
        final CircularImageView image = holder.getImage();
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read at the holder's current position at click time, so a row that
                // moved since binding still opens the right profile. With transitions on, a click
                // is ignored while the helper reports it has started.
                if (preferences.getBoolean("use_transitions", true)) {
                    if (!transitionHelper.isStarted()) {
                        User user = (User) getItem(holder.getAdapterPosition());
                        PropertyList properties = new PropertyList();
                        properties.add(new TransitionProperty(image, "userImage", TransitionKey.IMAGE_RADIUS, 300, 600));
                        properties.add(new TransitionProperty(holder.getBadge(), "userMatchFactor", TransitionKey.BADGE));
                        properties.add(new TransitionProperty(holder.getStatusIcon(), "userOnlineStatus"));
                        transitionHelper.setProperties(properties);
                        transitionHelper.getIntent().putExtra("user_item", user);
                        transitionHelper.start();
                    }
                } else {
                    User user = (User) getItem(holder.getAdapterPosition());
                    Intent intent = new Intent(activity4, ProfileOthersActivity.class);
                    intent.putExtra("user_item", user);
                    activity4.startActivity(intent);
                }
            }
        });
        // Fades the row in on every bind.
        holder.getRoot().startAnimation(AnimationPresets.fadeInAnimationSet());
    }
    @Override
    public void onChangesApplied(boolean changed) {

    }
    /**
     * The whole row is the click target, and it opens the search list without passing any data.
     */
    private void bindViewMore(PlainViewHolder holder, int position) {
        View textView = holder.getRoot();
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity4, SearchListActivity.class);
                activity4.startActivity(intent);
            }
        });
    }
    /**
     * Later bands override earlier ones, so the highest match wins: 55 keeps the base badge, 65
     * gets the 60 badge and 75 the 70 badge, while exactly 60 or 70 stays in the lower band.
     */
    private Drawable getMatchFactorDrawable(double matchPercentage) {
        Drawable drawable = this.context4.getResources().getDrawable(R.drawable.teaser_item_match_factor);
        if (matchPercentage > 60.0D) {
            drawable = this.context4.getResources().getDrawable(R.drawable.teaser_item_match_factor_60);
        }
        if (matchPercentage > 70.0D) {
            drawable = this.context4.getResources().getDrawable(R.drawable.teaser_item_match_factor_70);
        }
        return drawable;
    }
    /**
     * Decodes the response body inside the fetch handler and passes the bitmap on. On a thrown
     * exception or a fetch error, the trace is printed and the callback is not called, so the row
     * keeps its cleared image.
     */
    private void loadAvatar(String url, final BitmapCallback callback) {
        apiClient.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The stream is closed only if decoding succeeds.
                    InputStream inputStream = response.body().byteStream();
                    Bitmap bmp1 = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                    callback.onLoaded(bmp1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Closes the response whether decoding succeeded or threw.
                    response.close();
                }
            }
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }
    private class ViewMoreItem extends StableIdItem {
        @Override
        public String getStableId() {
            return "MatchListViewMore";
        }
    }
    private class UnusedItemType {

    }
    /**
     * Implemented by AvatarBitmapCallback to receive the decoded network avatar.
     */
    interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }
}
