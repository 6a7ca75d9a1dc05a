/*
 * Drives the RecyclerView for the user's own profile screen by flattening a UserProfile into one
 * list of mixed row objects: the user row first, then each section header followed by its fields.
 * getItemViewType maps each object's class (and a field's type id) to an int. onCreateViewHolder
 * and onBindViewHolder use that same int to pick the holder and the bind method. Binding the main
 * row loads the avatar and background bitmaps from the disk cache or the network and posts them
 * back on the UI thread. Taps open edit screens, the photo viewer or MainActivity actions through
 * the hosting fragment and request codes 1894, 1889 and 1881.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.LoveQuiz;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.PhotoViewer;
import com.fenveria.lovequiz.ProfileSelfEditActivity;
import com.fenveria.lovequiz.ProfileSelfEditInterestsActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.PhotoViewerImage;
import com.fenveria.lovequiz.model.UserItem;
import com.fenveria.lovequiz.model.UserProfile;
import com.fenveria.lovequiz.viewholders.AchievementViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileImagesViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileRowViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileTextOnlyViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileViewHeaderViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileViewImageContainerViewHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

/**
 * Besides adapting rows, this class is the click target for the main row's choose-image button and
 * the listener for both image sub-adapters, so every tap inside the list is routed back through
 * here.
 */
public class ProfileViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, ProfileImageAdapter.ProfileImageListener, ProfileImageListAdapter.ProfileListener {

    private final String tag = ProfileViewAdapter.class.getSimpleName();

    /**
     * The context and the activity are the same object; the constructor casts ctx to Activity, so
     * the adapter must be built with an Activity, and several handlers further assume it is a
     * MainActivity.
     */
    private Context                 context;
    private Activity                activity;
    /**
     * Flat row model rebuilt by setProfile; the row type of each position is decided only by the
     * class of the object stored here.
     */
    private ArrayList<Object>       items   = new ArrayList<>();
    private ApiClient               api;
    private Fragment                fragment;
    private RecyclerView.SmoothScroller smoothScroller;
    private LayoutInflater          inflater;
    private UserProfile             profile;
    /**
     * Shared bitmap cache; entries are looked up by string key, e.g. "avatar@" plus the user's
     * path id.
     */
    private BitmapCache             imageCache = BitmapCache.getInstance();
    /**
     * Cleared at the end of every bindMainRow call, so by the time the avatar's click listener can
     * run it always reads false.
     */
    private boolean                 initialLoad = true;
    /**
     * Captured when the adapter is attached; the achievement scroll in bindMainRow reads its
     * layout manager.
     */
    private RecyclerView            rv;

    public ProfileViewAdapter(Context ctx, Fragment frag)
    {
        this.context = ctx;
        this.activity = (Activity)ctx;
        this.api = ApiClient.getInstance();
        this.fragment = frag;

        this.smoothScroller = new LinearSmoothScroller(this.context)
        {
            // align the target row with the top of the list
            @Override
            protected int getVerticalSnapPreference()
            {
                return -1;
            }
        };

        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public void onClick(View view)
    {
        // Only the choose-image view is handled here; bindMainRow registers this adapter through
        // setChooseClickListener.
        if (view.getId() == R.id.profile_view_row_choose_image) {
            ((MainActivity)this.activity).showPictureOptions();
        }
    }

    /**
     * Maps the user's online code to a status drawable: 0 offline, 1 online, 2 was online; any
     * other code gives null, so no status icon is set.
     */
    private Drawable getStatusIcon(int online)
    {
        switch (online) {
            case 0:
                return this.context.getResources().getDrawable(R.drawable.user_status_offline);
            case 1:
                return this.context.getResources().getDrawable(R.drawable.user_status_online);
            case 2:
                return this.context.getResources().getDrawable(R.drawable.user_status_was_online);
            default:
                return null;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // The result must match the switch cases in onCreateViewHolder and onBindViewHolder; a new
        // row kind needs all three updated together.
        Object item = this.items.get(position);

        if (item instanceof UserProfile.User) {
            return 1;
        }
        else if (item instanceof UserProfile.ImagesSection) {
            // The ImagesSection test comes before the ProfileSection test, so an images section
            // reaches type 3 even if it is also a ProfileSection.
            return 3;
        }
        else if (item instanceof UserProfile.ProfileSection) {
            return 2;
        }
        else if (item instanceof UserProfile.ProfileField) {
            // A field's type id picks its layout: 1 is a title and value row (4), 2 is a text-only
            // row (5), 3 is an image container row (6).
            int  id = ((UserProfile.ProfileField)item).getTypeId();

            switch (id) {
                case 1:
                    return 4;
                case 2:
                    return 5;
                case 3:
                    return 6;
            }
        }

        // Anything unmatched, including a field with an unknown type id, falls to 0 and is shown
        // as a blank EmptyViewHolder view.
        return 0;
    }

    @Override
    public int getItemCount()
    {
        return this.items.size();
    }

    public void refreshItem(final int position)
    {
        // Posted to the UI thread so callers on background threads can ask for a row refresh.
        this.activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProfileViewAdapter.this.notifyItemChanged(position);
            }
        });
    }

    private Drawable getPremiumBadge(boolean isPremiumUser)
    {
        if (isPremiumUser) {
            return this.context.getResources().getDrawable(R.drawable.ic_list_item_match_user_premium);
        }

        return null;
    }

    /**
     * Rebuilds the row list from scratch. With a user, section A of two fields and section B of
     * one field, positions are 0 user, 1 A, 2 and 3 A's fields, 4 B, 5 B's field. When silent is
     * true, no notification is sent and the caller must notify the adapter itself.
     */
    public void setProfile(UserProfile profile, boolean silent)
    {
        this.items.clear();
        this.profile = profile;
        this.items.add(profile.getUser());

        for (UserProfile.ProfileSection section : profile.getSectionList()) {

            // Placeholder sections contribute neither a header nor fields.
            if (section instanceof UserProfile.PlaceholderSection) {
                continue;
            }

            this.items.add(section);
            this.items.addAll(section.getFields());
        }

        if (!silent) {
            this.activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ProfileViewAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }
    
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup root, int type) {

        RecyclerView.ViewHolder vh;
        View v;

        switch(type) {

            // default shares the case 0 branch, so an unexpected type yields a plain empty View
            // rather than an unassigned holder.
            default:
            case 0:
                v = new View(this.context);
                vh = new EmptyViewHolder(v);
                break;

            case 1:
                v = this.inflater.inflate(R.layout.profile_view_row_main_self, root, false);
                vh = new AchievementViewHolder(v, root.getContext());
                break;

            case 2:
                v = this.inflater.inflate(R.layout.profile_view_row_header, root, false);
                vh = new ProfileViewHeaderViewHolder(v);
                break;

            case 3:
                v = this.inflater.inflate(R.layout.profile_view_row_profile_images, root, false);
                vh = new ProfileImagesViewHolder(v, root.getContext());
                break;

            case 4:
                v = this.inflater.inflate(R.layout.profile_view_text_value_row, root, false);
                vh = new ProfileRowViewHolder(v);
                break;

            case 5:
                v = this.inflater.inflate(R.layout.profile_view_text_only_row, root, false);
                vh = new ProfileTextOnlyViewHolder(v);
                break;

            case 6:
                v = this.inflater.inflate(R.layout.profile_view_row_images_self, root, false);
                vh = new ProfileViewImageContainerViewHolder(v, root.getContext());
                break;
        }

        return vh;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv)
    {
        this.rv = rv;
    }

    /**
     * Notifies every field row whose key equals fieldKey, not only the first; fieldKey must be
     * non-null because equals is called on it.
     */
    public void refreshField(String fieldKey)
    {
        for (int i = 0; i < this.items.size(); i++) {

            final Object item = this.items.get(i);

            if (item != null && item instanceof UserProfile.ProfileField) {

                final UserProfile.ProfileField field = (UserProfile.ProfileField)item;

                if (fieldKey.equals(field.getKey())) {

                    Log.e(this.tag, field.getKey());

                    final int position = i;

                    this.activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ProfileViewAdapter.this.notifyItemChanged(position);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        // Dispatches on the holder's own view type, so each cast matches the holder that
        // onCreateViewHolder built; type 0 rows bind nothing.
        switch (vh.getItemViewType()) {

            case 1:
                this.bindMainRow((AchievementViewHolder) vh, position);
                break;

            case 2:
                this.bindHeaderRow((ProfileViewHeaderViewHolder)vh, position);
                break;

            case 3:
                this.bindImagesRow((ProfileImagesViewHolder)vh, position);
                break;

            case 4:
                this.bindTextValueRow((ProfileRowViewHolder)vh, position);
                break;

            case 5:
                this.bindTextOnlyRow((ProfileTextOnlyViewHolder)vh, position);
                break;

            case 6:
                this.bindInterestsRow((ProfileViewImageContainerViewHolder)vh, position);
                break;
        }
    }

    /**
     * Fills the top row: name, "age, city", status and premium icons, an optional achievement
     * teaser, the avatar or a gender placeholder, and the header background. Bitmaps arrive
     * asynchronously and are applied on the UI thread.
     */
    private void bindMainRow(final AchievementViewHolder vh, int position)
    {
        Object item = this.items.get(position);
        UserProfile.ProfileBackground background = this.profile.getProfileBackground();
        final UserProfile.ImagesSection imagesSection = this.profile.getImagesSection();

        if (item instanceof UserProfile.User) {
            
            final UserProfile.User user = (UserProfile.User)item;
            vh.getContainer();

            vh.setLoaderVisible(this.profile.isImageLoading());
            vh.setUsername(user.getUsername());
            vh.setLocation(String.format(Locale.getDefault(), "%d, %s", user.getAge(), user.getCity()));
            vh.setStatusBackground(this.getStatusIcon(user.getOnline()));
            vh.setStatusImage(this.getPremiumBadge(user.isPremium()));
            vh.setChooseClickListener(this);
            // The old image is cleared first because holders are recycled; otherwise a placeholder
            // or stale avatar would stay until the new bitmap arrives.
            vh.clearProfileImage();
            
            ((MainActivity)this.activity).applyStatus(user.isVerified(), (background != null), imagesSection.getCoverImage());

            if (this.profile.hasAchievements()) {
                
                vh.setAchievementsVisible(true);

                // One achievement is drawn and kept by the listener, so the button acts on the
                // same achievement that bindAchievement displays.
                final UserProfile.Achievement achievement = this.profile.getRandomAchievement();

                vh.bindAchievement(achievement);

                vh.setButtonClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        if ("imagesSection".equals(achievement.getSectionKey())) {

                            // findSectionIndex returns 0 when no section matches; position 0 is
                            // always the user row, so idx > 0 means the section was found.
                            int idx = ProfileViewAdapter.this.findSectionIndex(achievement.getSectionKey());

                            if (idx > 0) {
                                // The shared scroller snaps to the top of the list, so the images
                                // section header ends up at the top of the screen; rv is set in
                                // onAttachedToRecyclerView.
                                ProfileViewAdapter.this.smoothScroller.setTargetPosition(idx);
                                RecyclerView.LayoutManager lm = ProfileViewAdapter.this.rv.getLayoutManager();

                                if (lm != null) {
                                    lm.startSmoothScroll(ProfileViewAdapter.this.smoothScroller);
                                }
                            }
                        }
                        else {

                            Intent intent = new Intent(ProfileViewAdapter.this.context, ProfileSelfEditActivity.class);
                            intent.putExtra("section", achievement.getSectionKey());
                            ProfileViewAdapter.this.activity.startActivityFromFragment(ProfileViewAdapter.this.fragment, intent, 1894);
                        }
                    }
                });
            }
            else {
                vh.setAchievementsVisible(false);
            }

            if (user.isVerified()) {

                UserItem cachedProfile = LoveQuiz.getUserProfile();

                if (cachedProfile != null) {
                    cachedProfile.setPremium(true);
                }

                // Size code 6 is asked for first; when buildSizedUrl returns null, the user's 205
                // web path is used instead.
                String mediaUrl = MediaUrls.buildSizedUrl(user.getPathId(), 6);

                if (mediaUrl == null) {
                    mediaUrl = user.getWebPath205();
                }

                final String key = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());

                // On a cache miss the bitmap is fetched over the network and written to disk; on a
                // hit it is read back through the cache. Both paths apply the result on the UI
                // thread, since their callbacks are not assumed to run there.
                if (!this.imageCache.containsFile(key)) {

                    this.fetchAvatarBitmap(mediaUrl, new BitmapCallback()
                    {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap)
                        {
                            ProfileViewAdapter.this.imageCache.saveToDisk(key, bitmap);

                            ProfileViewAdapter.this.activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    vh.setProfileImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
                else {

                    this.imageCache.load(key, new BitmapCache.BitmapCallback()
                    {
                        @Override
                        public void onLoaded(final Bitmap bitmap)
                        {
                            ProfileViewAdapter.this.activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    vh.setProfileImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }

                vh.getProfileImage().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ArrayList<PhotoViewerImage> viewerImages = ProfileViewAdapter.this.toPhotoList(ProfileViewAdapter.this.profile.getImagesSection());

                        // The viewer opens only when the profile has at least one image;
                        // toPhotoList never returns null, so the size check decides.
                        if (viewerImages != null && viewerImages.size() > 0 && !ProfileViewAdapter.this.initialLoad) {

                            Intent intent = new Intent(ProfileViewAdapter.this.activity, PhotoViewer.class);
                            intent.putParcelableArrayListExtra("images", viewerImages);
                            intent.putExtra("id", ProfileViewAdapter.this.profile.getUser().getMediaId());
                            intent.putExtra("ownProfile", true);
                            ProfileViewAdapter.this.activity.startActivityForResult(intent, 1881);
                        }
                    }
                });
            }
            else {

                UserItem cachedProfile = LoveQuiz.getUserProfile();

                if (cachedProfile != null) {
                    cachedProfile.setPremium(false);
                }

                // Gender 1 gets the male placeholder and 2 the female one; any other value leaves
                // the image cleared.
                switch (user.getGender()) {

                    case 1:
                        vh.setProfileImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;

                    case 2:
                        vh.setProfileImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                }
            }

            if (background != null) {

                // The cache key comes from the background's image name for variant 2, while the
                // download uses the 1200 path.
                final String key = background.getImageName(2);

                // When a background exists but has no 1200 path, the header image is left as it
                // was rather than reset.
                if (background.getPath1200() != null) {

                    if (!this.imageCache.containsFile(key)) {

                        this.fetchImageBitmap(background.getPath1200(), new BitmapCallback()
                        {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap)
                            {
                                ProfileViewAdapter.this.imageCache.saveToDisk(key, bitmap);

                                ProfileViewAdapter.this.activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        vh.setHeaderImage(bitmap);
                                    }
                                });
                            }
                        });
                    }
                    else {

                        this.imageCache.load(key, new BitmapCache.BitmapCallback()
                        {
                            @Override
                            public void onLoaded(final Bitmap bitmap)
                            {
                                ProfileViewAdapter.this.activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        vh.setHeaderImage(bitmap);
                                    }
                                });
                            }
                        });
                    }
                }
            }
            else {
                // No background at all clears the header image.
                vh.setHeaderImage(null);
            }
        }

        this.initialLoad = false;
    }

    /**
     * A null URL returns without calling the callback. If decoding fails, BitmapFactory gives null
     * and the callback receives null. Any thrown exception is only printed, and the finally block
     * closes the response.
     */
    private void fetchAvatarBitmap(String w205, final BitmapCallback callback)
    {
        if (w205 == null) {
            return;
        }

        this.api.fetch(w205, new ApiClient.ResponseHandler()
        {
            @Override
            public void onResponse(Response response)
            {
                try {
                    InputStream is = response.body().byteStream();
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    callback.onBitmapLoaded(bmp);
                    response.close();
                    is.close();
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    response.close();
                }
            }

            @Override
            public void onError(final Exception ex)
            {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Returns the list position of the first section whose key equals key, or 0 when there is
     * none.
     */
    private int findSectionIndex(String key)
    {
        int index = 0;

        for (int i = 0; i < this.items.size(); i++) {

            final Object item = this.items.get(i);

            if (item != null && item instanceof UserProfile.ProfileSection) {

                final UserProfile.ProfileSection section = (UserProfile.ProfileSection)item;

                if (section.getKey().equals(key)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * Every section header shows an edit button that opens the section editor with the section key
     * and request code 1894.
     */
    private void bindHeaderRow(ProfileViewHeaderViewHolder vh, int position)
    {
        Object item = this.items.get(position);

        if (item instanceof UserProfile.ProfileSection) {

            final UserProfile.ProfileSection section = (UserProfile.ProfileSection)item;
            vh.setTitle(section.getName());
            vh.setEditVisible(true);
            vh.setEditClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(ProfileViewAdapter.this.context, ProfileSelfEditActivity.class);
                    intent.putExtra("section", section.getKey());
                    ProfileViewAdapter.this.activity.startActivityFromFragment(ProfileViewAdapter.this.fragment, intent, 1894);
                }
            });
        }
    }

    /**
     * Same flow as fetchAvatarBitmap without the null URL check, so the URL must be non-null here.
     */
    private void fetchImageBitmap(final String w1200, final BitmapCallback callback)
    {
        this.api.fetch(w1200, new ApiClient.ResponseHandler()
        {
            @Override
            public void onResponse(Response response)
            {
                try {
                    InputStream is = response.body().byteStream();
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    callback.onBitmapLoaded(bmp);
                    response.close();
                    is.close();
                }
                catch (final Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    response.close();
                }
            }

            @Override
            public void onError(final Exception ex)
            {
                ex.printStackTrace();
            }
        });
    }

    private void bindImagesRow(ProfileImagesViewHolder vh, int position)
    {
        Object item = this.items.get(position);

        if (item instanceof UserProfile.ImagesSection) {

            UserProfile.ImagesSection section = (UserProfile.ImagesSection)item;
            ArrayList<UserProfile.ImagesSection.Image> images = section.getImages();

            vh.setTitle(section.getName());
            vh.setImages(images, true);
            // Registering this adapter routes image and add taps back to onImageClick(Image, int)
            // and onAddClick().
            vh.setCallback(this);
        }
    }

    /**
     * Converts images one for one in the same order, so a tapped index can be passed straight to
     * the viewer; an empty section gives an empty list.
     */
    private ArrayList<PhotoViewerImage> toPhotoList(UserProfile.ImagesSection section)
    {
        ArrayList<PhotoViewerImage> images = new ArrayList<>();
        ArrayList<UserProfile.ImagesSection.Image> source = section.getImages();

        for (int i = 0; i < source.size(); i++) {
            images.add(PhotoViewerImage.fromPhotoRecord(source.get(i)));
        }

        return images;
    }

    @Override
    public void onImageClick(UserProfile.ImagesSection.Image image, int position)
    {
        Intent intent = new Intent(this.context, PhotoViewer.class);
        intent.putParcelableArrayListExtra("images", this.toPhotoList(this.profile.getImagesSection()));
        // The viewer opens at the tapped index; it gets the full list so it can page through all
        // own photos.
        intent.putExtra("index", position);
        intent.putExtra("id", this.profile.getUser().getMediaId());
        intent.putExtra("ownProfile", true);

        this.activity.startActivityForResult(intent, 1881);
    }

    @Override
    public void onAddClick()
    {
        ((MainActivity)this.activity).requestPicture();
    }

    /**
     * Taps inside an image-container field row; a null parent field means the tap is ignored.
     * Otherwise the interests editor opens with the row position, the field name and the field
     * key.
     */
    @Override
    public void onImageClick(UserProfile.ImagesField.ImageItem imageItem, int position)
    {
        UserProfile.ProfileField field = imageItem.getParent();

        if (field != null) {

            Intent intent = new Intent(this.activity, ProfileSelfEditInterestsActivity.class);
            intent.putExtra("position", position);
            intent.putExtra("title", field.getName());
            intent.putExtra("type", field.getKey());

            this.activity.startActivityFromFragment(this.fragment, intent, 1889);
        }
    }

    @Override
    public void onAddClick(int position, UserProfile.ImagesField field)
    {
        // Opens the same interests editor as an item tap with request code 1889, but takes the
        // field directly rather than from an item's parent.
        Intent intent = new Intent(this.activity, ProfileSelfEditInterestsActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("title", field.getName());
        intent.putExtra("type", field.getKey());

        this.activity.startActivityFromFragment(this.fragment, intent, 1889);
    }

    private void bindInterestsRow(ProfileViewImageContainerViewHolder vh, final int position)
    {
        Object item = this.items.get(position);

        if (item instanceof UserProfile.ImagesField) {
            UserProfile.ImagesField field = (UserProfile.ImagesField)item;
            vh.setTitle(field.getName());
            vh.setImages(field, true);
            // The row's adapter position is handed to the holder so that later callbacks can
            // report which row they came from.
            vh.setListener(this, position);

        }
    }

    /**
     * Fills a title and value row and makes it open the field editor with request code 1894,
     * unless the row is not selectable.
     */
    private void bindTextValueRow(final ProfileRowViewHolder vh, final int position)
    {
        Object item = this.items.get(position);

        if (item instanceof UserProfile.ProfileField) {

            final UserProfile.ProfileField field = (UserProfile.ProfileField)item;

            vh.setTitle(field.getName());
            vh.setValue(field.getValue());
            vh.setSelectable(true);

            // The zodiac row is display-only; the click handler checks isSelectable, so its taps
            // do nothing.
            if ("ZODIAC".equals(field.getKey())) {
                vh.setSelectable(false);
            }

            // Both null and empty values show the "Keine Angabe" placeholder.
            if (field.getValue() == null || field.getValue().equals("")) {
                vh.setValue("Keine Angabe");
            }

            // The icon is reset before the lookup so a recycled holder does not keep another
            // field's icon.
            vh.setIcon(null);

            // field.getSection() may be null here; such a field gets no icon.
            UserProfile.ProfileSection section = field.getSection();
            if (section != null && "appearanceSection".equals(section.getKey())) {

                // Icons exist only for the keys A2Q1 to A2Q7 of the appearance section; other keys
                // keep no icon. A string switch needs a non-null key.
                switch (field.getKey()) {
                    case "A2Q1":
                        vh.setIcon(this.context.getResources().getDrawable(R.drawable.ic_profile_height));
                        break;
                    case "A2Q2":
                        vh.setIcon(this.context.getResources().getDrawable(R.drawable.ic_profile_figure));
                        break;
                    case "A2Q3":
                        vh.setIcon(this.context.getResources().getDrawable(R.drawable.ic_profile_eye_color));
                        break;
                    case "A2Q4":
                        vh.setIcon(this.context.getResources().getDrawable(R.drawable.ic_profile_hair_color));
                        break;
                    case "A2Q5":
                        vh.setIcon(this.context.getResources().getDrawable(R.drawable.ic_profile_beard));
                        break;
                    case "A2Q6":
                        vh.setIcon(this.context.getResources().getDrawable(R.drawable.ic_profile_clothing_style));
                        break;
                    case "A2Q7":
                        vh.setIcon(this.context.getResources().getDrawable(R.drawable.ic_profile_body_ornaments));
                        break;
                }
            }

            vh.getRoot().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Selectability is read when the tap happens, after the ZODIAC check has set
                    // it during binding.
                    if (vh.isSelectable()) {

                        Intent intent = new Intent(ProfileViewAdapter.this.context, ProfileSelfEditActivity.class);
                        intent.putExtra("key", field.getKey());
                        intent.putExtra("title", field.getName());
                        intent.putExtra("position", position);
                        ProfileViewAdapter.this.activity.startActivityFromFragment(ProfileViewAdapter.this.fragment, intent, 1894);
                    }
                }
            });
        }
    }

    /**
     * Unlike the text and value row, only a null value shows the placeholder; an empty string is
     * shown as is, and taps always open the editor.
     */
    private void bindTextOnlyRow(final ProfileTextOnlyViewHolder vh, final int position)
    {
        Object item = this.items.get(position);

        if (item instanceof UserProfile.ProfileField) {

            final UserProfile.ProfileField field = (UserProfile.ProfileField)item;

            vh.setText(field.getValue());
            vh.setSelectable(true);

            if (field.getValue() == null) {
                vh.setText("Keine Angabe");
            }

            vh.getRoot().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(ProfileViewAdapter.this.context, ProfileSelfEditActivity.class);
                    intent.putExtra("key", field.getKey());
                    intent.putExtra("title", field.getName());
                    intent.putExtra("position", position);
                    ProfileViewAdapter.this.activity.startActivityFromFragment(ProfileViewAdapter.this.fragment, intent, 1894);
                }
            });
        }
    }

    /**
     * Network fetch results for fetchAvatarBitmap and fetchImageBitmap; it may be called off the
     * UI thread and may be given null.
     */
    private interface BitmapCallback
    {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Holder for view type 0: an unlayouted empty View with nothing bound.
     */
    private class EmptyViewHolder extends RecyclerView.ViewHolder
    {
        public EmptyViewHolder(View root)
        {
            super(root);
        }
    }
}
