/*
 * Shows another user's profile as a RecyclerView list: the first row is the user header, and the
 * rows after it are profile sections and fields. It also wires that header to the bookmark,
 * photo-vote, smiley, report and ignore requests. The constructor seeds the list with one preload
 * User, or a SupportUserItem for system users, which is rendered right away; setProfile later puts
 * the full UserProfile at position 0, appends sections and fields, and refills row 0 in place.
 * getItemViewType, onCreateViewHolder and onBindViewHolder share one set of integer view types and
 * must stay in step. Images are fetched through ApiClient, kept in BitmapCache under string keys
 * and applied on the UI thread.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fenveria.lovequiz.CustomViews.MatchFactorBadge;
import com.fenveria.lovequiz.Helper.AuthHelper;
import com.fenveria.lovequiz.Helper.CommonOverlayDialog;
import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.MainActivity;
import com.fenveria.lovequiz.PhotoViewer;
import com.fenveria.lovequiz.PremiumTeaserActivity;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.EnhancedRecyclerView;
import com.fenveria.lovequiz.SettingDetailActivity;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiException;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.ApiResponse;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.PhotoViewerImage;
import com.fenveria.lovequiz.model.SettingsItem;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.model.UserProfile;
import com.fenveria.lovequiz.util.CustomToast;
import com.fenveria.lovequiz.viewholders.ProfileImagesViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileRowViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileTextOnlyViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileViewAbuseViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileViewHeaderViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileViewHolder;
import com.fenveria.lovequiz.viewholders.ProfileViewImageContainerViewHolder;
import com.fenveria.lovequiz.viewholders.SupportViewHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.Response;

/**
 * Implements ProfileImageListener so that image rows report taps on an image, and on the add
 * button, back to this adapter.
 */
public class ProfileOthersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ProfileImageAdapter.ProfileImageListener {

    private final String TAG = ProfileOthersAdapter.class.getSimpleName();

    /**
     * onHeaderBound is called each time a header row, normal or system, is bound. onProfileLoaded
     * receives the full profile from bindMainRow() and bindSystemUserImage, before any of its
     * images are loaded.
     */
    public interface ProfileListener {
        void onHeaderBound();

        void onProfileLoaded(UserProfile profileData);
    }

    /**
     * Receives the bitmap decoded by loadAvatar or loadImage. It may be null when BitmapFactory
     * cannot decode the body, and it is not called at all when the request fails. It runs on
     * whatever thread ApiClient delivers responses on, so every implementation here posts its view
     * updates with runOnUiThread.
     */
    private interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    private Activity mActivity;

    private Context mContext;
    /**
     * The preload user passed to the constructor. Its id is the target of every bookmark, vote,
     * smiley, report and ignore request, and its username names the user in the ignore dialog and
     * in the success toasts.
     */
    private User mProfileData;
    /**
     * The full profile, null until setProfile runs. The photo viewer, the abuse row and the
     * photo-vote error message read from it.
     */
    private UserProfile mProfile;

    /**
     * Mixed list of row objects, one per adapter position. Whenever the list is not empty,
     * position 0 holds the header object: a User, a SupportUserItem or a UserProfile.User. The
     * class of each object decides its layout in getItemViewType.
     */
    private ArrayList<Object> mItems = new ArrayList<>();
    /**
     * The list passed to the constructor, used to look up the header holder at position 0.
     * mRecyclerView and mLayoutManager below stay null until onAttachedToRecyclerView runs.
     */
    private EnhancedRecyclerView mRecycler;
    private ApiClient mApiClient;
    private BitmapCache mImageCache;
    private LinearLayoutManager mLayoutManager;
    private LayoutInflater mLayoutInflater;
    private View mActionBarView;
    private TextView mActionBarTitle;
    private ImageView mActionBarImage;
    private ProfileListener mListener;
    /**
     * True until a header row has been bound. The avatar click listeners open the photo viewer
     * only after it turns false and mProfile is present.
     */
    private boolean mNeedsBind;
    /**
     * Set when a preload or system header has started showing an avatar, so that bindMainRow()
     * does not fetch and set the avatar a second time.
     */
    private boolean hasAvatar;
    /**
     * The spinner, text field and reason adapter all belong to the single report dialog view built
     * by createReportView. sendReport reads the current selection and text from them.
     */
    private Spinner mSpinner;
    private EditText mEditText;
    private AlertDialog mAbuseDialog;
    private AlertDialog mIgnoreDialog;
    private AlertDialog mReportDialog;
    /**
     * The activity's pager; a tap on the match badge in the header switches it to page 1.
     */
    private ViewPager mViewPager;
    /**
     * Holds the last holder made by onCreateViewHolder.
     */
    private RecyclerView.ViewHolder mViewHolder;
    private ArrayAdapter<String> mReasonAdapter;
    private RecyclerView mRecyclerView;
    private CommonOverlayDialog mPhotoQuizDialog;
    private CommonOverlayDialog mPremiumDialog;
    private float mScrollFraction;
    private float mScrollOffset;
    private float mHeaderHeight;

    /**
     * Requires a Context that is a ProfileOthersActivity. It is cast to Activity, its support
     * action bar gets the inflated custom view, and its layout supplies the view pager. A null
     * profileData leaves the list empty, so no row shows until setProfile runs.
     */
    public ProfileOthersAdapter(Context context, EnhancedRecyclerView recycler, User profileData) {
        AuthHelper.getInstance();
        // Shared bitmap cache; its file keys decide whether a header or avatar image is read from
        // disk or downloaded.
        mImageCache = BitmapCache.getInstance();
        mNeedsBind = true;
        hasAvatar = false;
        //Scroll observer tracking the scroll fraction of the header row
        new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mScrollOffset = mScrollOffset + dy;
                if (mLayoutManager != null && mRecyclerView != null) {
                    RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForLayoutPosition(0);
                    if ((viewHolder) != null) {
                        mHeaderHeight = viewHolder.itemView.getHeight();
                    }
                    mScrollFraction = ((mScrollOffset * 100f /mHeaderHeight /100));
                    if (mScrollFraction > 1) {
                        mScrollFraction = 1;
                    }
                }
            }
        };

        mContext = context;
        mActivity = ((Activity) mContext);
        if (mContext == null) {
            return;
        }
        mRecycler = recycler;
        mProfileData = profileData;
        if (mProfileData != null) {
            // System users are wrapped in SupportUserItem so they get view type 10 and the
            // system-user layout. Others are added as the plain User for view type 1.
            if (mProfileData.isSystemUser()) {
                mItems.add(new SupportUserItem(profileData));
            }
            else {
                mItems.add(mProfileData);
            }
        }

        mActivity.findViewById(R.id.profile_others_root);
        mApiClient = ApiClient.getInstance();
        Preferences.getInstance();
        mLayoutInflater = LayoutInflater.from(context);
        mViewPager = (ViewPager) mActivity.findViewById(R.id.view_pager_profile_others);

        // The custom action bar view holds a title and a small image, which the header binds fill
        // with the username and the avatar.
        mActionBarView = LayoutInflater.from(mContext).inflate(R.layout.profile_others_action_bar, null);
        mActionBarTitle = mActionBarView.findViewById(R.id.profile_others_actionbar_title);
        mActionBarImage = mActionBarView.findViewById(R.id.profile_others_actionbar_image);
        ActionBar actionBar = ((ProfileOthersActivity) mActivity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setCustomView(mActionBarView);
        }

        // The photo quiz overlay gets only its header and button text here; its message is set per
        // error type before each show in favoriteCheckListener.
        mPhotoQuizDialog = new CommonOverlayDialog(mContext);
        mPhotoQuizDialog.setHeader(CommonOverlayDialog.OverlayHeader.PHOTO_FLIRT);
        mPhotoQuizDialog.setButtonText(mContext.getResources().getString(R.string.common_dialog_button_okay));

        // Shown when adding a bookmark fails with MAX_BOOKMARKS_EXCEEDED. Its button closes it and
        // opens the premium teaser screen.
        mPremiumDialog = new CommonOverlayDialog(mContext);
        mPremiumDialog.setHeader(CommonOverlayDialog.OverlayHeader.PREMIUM);
        mPremiumDialog.setTitle(mContext.getResources().getString(R.string.no_more_favorites_dialog_title));
        mPremiumDialog.setMessage(mContext.getResources().getString(R.string.no_more_favorites_dialog_description));
        mPremiumDialog.setButtonText(mContext.getResources().getString(R.string.no_more_favorites_dialog_button));
        mPremiumDialog.setButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPremiumDialog.dismiss();
                Intent premiumIntent = new Intent(mActivity, PremiumTeaserActivity.class);
                mActivity.startActivity(premiumIntent);
            }
        });
        mPremiumDialog.setCloseButtonText("Schließen");

        // Both dialogs are built once, here, after mProfileData is set, because createIgnoreDialog
        // takes the username from it. mProfile is still null at this point, so the ignore dialog
        // always uses the preload username; with a null profileData no ignore dialog exists.
        createReportDialog();
        createIgnoreDialog();
    }


    /**
     * Empties the list and posts a full refresh to the UI thread. Afterwards there is no position
     * 0, so bindMainRow() and showMatchFactor find no header until rows are added again.
     */
    public void resetItems() {
        mItems.clear();
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * The tests run top to bottom and the first match wins, so their order decides the type of any
     * object that matches more than one. The numbers must match the cases in onCreateViewHolder
     * and onBindViewHolder. Example: a ProfileField with typeId 2 yields 5, a text-only row. A
     * field with typeId 4 falls through to 0, which gets an EmptyViewHolder and no binding.
     */
    @Override
    public int getItemViewType(int position) {
        Object object = mItems.get(position);
        if (object instanceof SupportUserItem) {
            return 10; //SupportBenutzerViewHolder
        }
        if (object instanceof User) {
            return 1; //MainViewHolder
        }
        if (object instanceof UserProfile.User) {
            return 1; //MainViewHolder
        }
        if (object instanceof UserProfile.ImagesSection) {
            return 3; //ImageHeaderViewHolder
        }
        if (object instanceof UserProfile.PlaceholderSection) {
            return 7; //Abuse ViewHolder
        }
        if (object instanceof UserProfile.ProfileSection) {
            return 2; //ProfileViewHeaderViewHolder
        }
        if (object instanceof UserProfile.ProfileField) {
            switch (((UserProfile.ProfileField) object).getTypeId()) {
                case 1:
                    return 4; //ProfileRowViewHolder
                case 2:
                    return 5; //ProfileTextOnlyViewHolder
                case 3:
                    return 6; //ProfileViewImageContainerViewHolder
            }
        }
        return 0; //Unknown item type
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setListener(ProfileListener listener) {
        mListener = listener;
    }

    /**
     * Stores the profile before either branch, because bindSystemUserImage and the posted runnable
     * both read mProfile. A system user keeps the existing single row and only gets the header
     * image and the listener call. For any other user the list is rebuilt on the UI thread.
     */
    public void setProfile(final UserProfile profile) {
        mProfile = profile;
        UserProfile.User user = profile.getUser();
        if (profile.getUser().isSystemUser()) {
            bindSystemUserImage();
        }
        else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list changes on the UI thread with its notification, so no layout pass
                    // sees the new items before it is told of them.
                    mItems.clear();
                    mItems.add(user);
                    for (UserProfile.ProfileSection section : profile.getSectionList()) {
                        mItems.add(section);
                        mItems.addAll(section.getFields());
                    }
                    // Position 0 changes from the preload User to UserProfile.User, and both have
                    // view type 1. Only positions 1 onward are announced as inserted, so the
                    // existing header holder stays on screen and bindMainRow() refills it.
                    // Example: two sections with three and two fields give 1 + 2 + 5 = 8 items,
                    // announced as 7 inserted rows starting at position 1.
                    ProfileOthersAdapter.this.notifyItemRangeInserted(1, mItems.size() - 1);
                    ProfileOthersAdapter.this.bindMainRow();
                }
            });
        }
    }

    /**
     * Fills the header from the full profile. It works only when the holder at position 0 is
     * already laid out and is a ProfileViewHolder; otherwise nothing happens and mNeedsBind keeps
     * its value. The listener receives the profile, and the preload user's match data is updated
     * from it, before the row is filled.
     */
    private void bindMainRow() {
        RecyclerView.ViewHolder viewHolder = mRecycler.findViewHolderForAdapterPosition(0);
        if (viewHolder != null && viewHolder instanceof ProfileViewHolder) {
            final ProfileViewHolder mainHolder = (ProfileViewHolder) viewHolder;
            final UserProfile.User user = mProfile.getUser();

            final UserProfile.Relation relation = mProfile.getRelation();
            final UserProfile.ProfileBackground background = mProfile.getProfileBackground();
            if (mListener != null) {
                mListener.onProfileLoaded(mProfile);
            }

            mProfileData.updateMatch(mProfile);

            // The full location line holds the age, the city and the distance. It replaces the
            // age-and-zip line written by the preload bind.
            mainHolder.setLocation(String.format(Locale.getDefault(), mContext.getResources().
                    getString(R.string.profile_others_main_age_city_line_full), user.getAge(),
                    user.getCity(), relation.getDistance()));
            // Both buttons use an inverted state: checked means not bookmarked, or not voted.
            // favoriteCheckListener sends the add or vote request when a button turns unchecked.
            // The states are set before the listener is attached below.
            mainHolder.setFavoriteChecked(!relation.isBookmarked());
            mainHolder.setLikeChecked(!relation.isPhotoFlirtVoted());
            // The smiley button stays enabled only while no smiley has been sent, matching
            // smileyClickListener, which disables it after sending.
            mainHolder.setSmileyEnabled(!relation.isSmileySent());
            mainHolder.setStatusBackground(statusDrawable(user.getOnline()));
            mainHolder.setMatchFactor(relation.getMatchPercentage());
            // The match factor is set, the badge pulse is started, and the factor is then pushed to
            // the badge view through showMatchFactor.
            mainHolder.startMatchFactorPulse();
            showMatchFactor(relation.getMatchPercentage());
            mainHolder.setCheckedChangeListener(favoriteCheckListener);
            mainHolder.setSmileyClickListener(smileyClickListener);
            mainHolder.enableActionButtons();
            mainHolder.showSupportProfile(user.isSystemUser());

            mainHolder.setBadgeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(1);
                }
            });

            // The background needs a 1200 path, and its cache key comes from getImageName(2). A
            // key not yet on disk is downloaded, saved under that key and shown; a cached key is
            // loaded from BitmapCache instead. Either way the bitmap reaches the holder on the UI
            // thread.
            if (background != null) {
                final String imageName = background.getImageName(2);
                if (background.getPath1200() != null) {
                    if (!mImageCache.containsFile(imageName)) {
                        loadImage(background.getPath1200(), new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                mImageCache.saveToDisk(imageName, bitmap);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainHolder.setHeaderImage(bitmap);
                                    }
                                });
                            }
                        });
                    } else {
                        mImageCache.load(imageName, new BitmapCache.BitmapCallback() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainHolder.setHeaderImage(bitmap);
                                    }
                                });
                            }
                        });
                    }
                }
            }
            // Loads the avatar only for verified users with a path id, and only when no preload
            // bind has set one. It tries the sized URL from MediaUrls first, keyed
            // "avatar@<pathId>". When that URL is null it uses the 205 web path with a key built
            // from the preload user's numeric id, e.g. "avatar@42" for id 42.
            if (user.isVerified() && user.getPathId() != null && !hasAvatar) {
                String webPath = MediaUrls.buildSizedUrl(user.getPathId(), 6);
                String imageName = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());
                if (webPath == null) {
                    webPath = user.getWebPath205();
                    imageName = String.format(Locale.getDefault(), "avatar@%d", mProfileData.getId());
                }
                if (imageName != null) {
                    // Resetting both translations undoes the 41dp left shift that the preload bind
                    // applies to users without an avatar.
                    mActionBarImage.setTranslationX(0);
                    mActionBarTitle.setTranslationX(0);
                    if (!mImageCache.containsFile(imageName)) {
                        final String filename = imageName;
                        loadAvatar(webPath, new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                mImageCache.saveToDisk(filename, bitmap);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainHolder.setProfileImageBitmap(bitmap);
                                        mActionBarImage.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        });
                    }
                    else {
                        mImageCache.load(imageName, new BitmapCache.BitmapCallback() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mainHolder.setProfileImageBitmap(bitmap);
                                        mActionBarImage.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        });
                    }
                }
                // Opens the photo viewer with the profile's images and media id, but only after a
                // bind has finished and the profile is loaded. With no images section,
                // buildPhotoList returns null and nothing opens.
                mainHolder.setProfileClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!mNeedsBind && mProfile != null) {
                            ArrayList<PhotoViewerImage> images = buildPhotoList(mProfile.getImagesSection());
                            if (images != null) {
                                Intent detailIntent = new Intent(mActivity, PhotoViewer.class);
                                detailIntent.putParcelableArrayListExtra("images", images);
                                detailIntent.putExtra("id", mProfile.getUser().getMediaId());
                                mActivity.startActivity(detailIntent);
                            }
                        }
                    }
                });
            }
            mainHolder.getProfileImage();
            // Marks the header as bound, which lets the profile image click open the photo viewer.
            mNeedsBind = false;
        }


    }

    /**
     * Converts each image record, in order, into a PhotoViewerImage. It returns null for a null
     * section, which the header click checks, and an empty list for a section without images.
     * Example: a section of three images gives three viewer entries at the same indices, which
     * matches the index passed by onImageClick.
     */
    private ArrayList<PhotoViewerImage> buildPhotoList(UserProfile.ImagesSection section) {
        if (section != null) {
            ArrayList<PhotoViewerImage> items = new ArrayList<>();
            ArrayList<UserProfile.ImagesSection.Image> images = section.getImages();
            if (images != null) {
                for (int i = 0; i < images.size(); i++) {
                    items.add(PhotoViewerImage.fromPhotoRecord(images.get(i)));
                }
            }
            return items;
        }
        return null;
    }

    //System users only get their header image updated once the profile is loaded
    private void bindSystemUserImage() {
        // Reads the holder at position 0 and mProfile, so setProfile must assign the profile
        // before calling this. It then follows the same disk-or-download path as the normal header
        // background.
        final SupportViewHolder supportHolder = (SupportViewHolder) mRecycler.findViewHolderForAdapterPosition(0);
        final UserProfile.ProfileBackground background = mProfile.getProfileBackground();
        if (mListener != null) {
            mListener.onProfileLoaded(mProfile);
        }
        if (background != null) {
            final String imageName = background.getImageName(2);
            if (background.getPath1200() != null) {
                if (!mImageCache.containsFile(imageName)) {
                    loadImage(background.getPath1200(), new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            mImageCache.saveToDisk(imageName, bitmap);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    supportHolder.setHeaderImage(bitmap);
                                }
                            });
                        }
                    });
                } else {
                    mImageCache.load(imageName, new BitmapCache.BitmapCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    supportHolder.setHeaderImage(bitmap);
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts from an EmptyViewHolder wrapping a bare View, so type 0, or any type without a case,
     * still gets a holder. Each case inflates its layout with parent but without attaching it, as
     * RecyclerView requires.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mViewHolder = new EmptyViewHolder(new View(mContext));
        switch (viewType) {
            case 1:
                mViewHolder = new ProfileViewHolder(mLayoutInflater.inflate(R.layout.profile_view_row_main, parent, false), mContext);
                break;
            case 2:
                mViewHolder = new ProfileViewHeaderViewHolder(mLayoutInflater.inflate(R.layout.profile_view_row_header, parent, false));
                break;
            case 3:
                mViewHolder = new ProfileImagesViewHolder(mLayoutInflater.inflate(R.layout.profile_view_row_profile_images, parent, false), mContext);
                break;
            case 4:
                mViewHolder = new ProfileRowViewHolder(mLayoutInflater.inflate(R.layout.profile_view_text_value_row, parent, false));
                break;
            case 5:
                mViewHolder = new ProfileTextOnlyViewHolder(mLayoutInflater.inflate(R.layout.profile_view_text_only_row, parent, false));
                break;
            case 6:
                mViewHolder = new ProfileViewImageContainerViewHolder(mLayoutInflater.inflate(R.layout.profile_view_row_images, parent, false), mContext);
                break;
            case 7:
                mViewHolder = new ProfileViewAbuseViewHolder(mLayoutInflater.inflate(R.layout.profile_view_row_abuse, parent, false));
                break;
            case 10:
                mViewHolder = new SupportViewHolder(mLayoutInflater.inflate(R.layout.profile_view_row_main_system_user, parent, false));
        }
        return mViewHolder;
    }

    /**
     * The RecyclerView must use a LinearLayoutManager, or this cast throws; showMatchFactor looks
     * up the header view through this manager.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    /**
     * Dispatches on the holder's own view type, and each cast relies on onCreateViewHolder having
     * made the matching class for that type. Type 0 has no case and is left unbound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                bindMainRow((ProfileViewHolder) holder, position);
                break;
            case 2:
                bindHeaderViewHolder((ProfileViewHeaderViewHolder) holder, position);
                break;
            case 3:
                bindImagesViewHolder((ProfileImagesViewHolder) holder, position);
                break;
            case 4:
                bindTextValueViewHolder((ProfileRowViewHolder) holder, position);
                break;
            case 5:
                bindTextOnlyViewHolder((ProfileTextOnlyViewHolder) holder, position);
                break;
            case 6:
                bindImageRowViewHolder((ProfileViewImageContainerViewHolder) holder, position);
                break;
            case 7:
                bindAbuseViewHolder((ProfileViewAbuseViewHolder) holder, position);
                break;
            case 10:
                bindSystemUserViewHolder((SupportViewHolder) holder, position);
                break;
        }
    }

    /**
     * Fills the system-user header from the SupportUserItem at the holder's current adapter
     * position. It starts the activity's postponed transition with the profile image and calls
     * onHeaderBound, which has no null check, so setListener must run before binding. The location
     * line is the fixed support label. The avatar uses the same URL fallback and cache path as the
     * normal header, keyed by the user's own id.
     */
    private void bindSystemUserViewHolder(final SupportViewHolder holder, final int position) {
        ((ProfileOthersActivity) mActivity).scheduleStartPostponedTransition(holder.getProfileImage());
        mListener.onHeaderBound();
        User user = ((SupportUserItem) mItems.get(holder.getAdapterPosition())).getUser();
        mActionBarTitle.setText(user.getUsername());
        holder.setUsername(user.getUsername());
        holder.setLocation("LOVEQuiz Support");
        if (user.isVerified() && user.getPathId() != null) {
            String webPath = MediaUrls.buildSizedUrl(user.getPathId(), 6);
            String imageName = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());
            if (webPath == null) {
                webPath = user.getWebPath205();
                imageName = String.format(Locale.getDefault(), "avatar@%d", user.getId());
            }
            if (imageName != null) {
                hasAvatar = true;
                mActionBarImage.setTranslationX(0);
                mActionBarTitle.setTranslationX(0);
                if (!mImageCache.containsFile(imageName)) {
                    final String filename = imageName;

                    loadAvatar(webPath, new BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            mImageCache.saveToDisk(filename, bitmap);
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.setProfileBitmap(bitmap);
                                    mActionBarImage.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                } else {
                    mImageCache.load(imageName, new BitmapCache.BitmapCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    holder.setProfileBitmap(bitmap);
                                    mActionBarImage.setImageBitmap(bitmap);
                                }
                            });
                        }
                    });
                }
            }
            // A tap on the support area opens the settings detail screen for the support entry,
            // built from the support title and description strings.
            holder.setSupportClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent detailIntent = new Intent(mActivity, SettingDetailActivity.class);
                    detailIntent.putExtra("data", new SettingsItem(mContext.getResources().
                            getString(R.string.settings_screen_item_title_support), mContext.getResources().
                            getString(R.string.settings_screen_item_description_support), SettingsItem.SettingsSection.SUPPORT));
                    mActivity.startActivity(detailIntent);
                }
            });
        }
        mNeedsBind = false;

    }

    /**
     * Downloads url through ApiClient and passes the decoded bitmap to callback. A null url
     * returns at once without a callback, which covers users whose sized URL and 205 path are both
     * missing. Request errors and decode exceptions are only printed. The response is closed in
     * finally in every case.
     */
    private void loadAvatar(final String url, final BitmapCallback callback) {
        if (url == null) {
            return;
        }
        mApiClient.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream in = response.body().byteStream();
                    callback.onBitmapLoaded(BitmapFactory.decodeStream(in));
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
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
     * Does the same download and decode as loadAvatar, but without the null check. Its callers
     * pass only a non-null 1200 background path.
     */
    private void loadImage(final String url, final BitmapCallback callback) {
        mApiClient.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream in = response.body().byteStream();
                    callback.onBitmapLoaded(BitmapFactory.decodeStream(in));
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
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

    private void bindHeaderViewHolder(ProfileViewHeaderViewHolder holder, int position) {
        Object item = mItems.get(position);
        // Every section header is shown with its edit icon hidden.
        if (item instanceof UserProfile.ProfileSection) {
            holder.setTitle(((UserProfile.ProfileSection) item).getName());
            holder.setEditVisible(false);
        }
    }

    /**
     * Shows the field name and value, or "Keine Angabe" when the value is null. The icon is
     * cleared first because holders are recycled: a holder that last showed the height icon would
     * otherwise keep it on a row without one. Only fields of the section keyed "appearanceSection"
     * get icons, chosen by field key A2Q1 to A2Q7. Any other key stays without an icon.
     */
    private void bindTextValueViewHolder(ProfileRowViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (item instanceof UserProfile.ProfileField) {
            UserProfile.ProfileField field = (UserProfile.ProfileField) item;
            holder.setTitle(field.getName());
            holder.setValue(field.getValue() == null ? "Keine Angabe" : field.getValue());
            holder.setIcon(null);
            UserProfile.ProfileSection section = field.getSection();
            if (section != null && "appearanceSection".equals(section.getKey())) {
                switch (field.getKey()) {
                    case "A2Q1":
                        holder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_profile_height));
                        break;
                    case "A2Q2":
                        holder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_profile_figure));
                        break;
                    case "A2Q3":
                        holder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_profile_eye_color));
                        break;
                    case "A2Q4":
                        holder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_profile_hair_color));
                        break;
                    case "A2Q5":
                        holder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_profile_beard));
                        break;
                    case "A2Q6":
                        holder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_profile_clothing_style));
                        break;
                    case "A2Q7":
                        holder.setIcon(mContext.getResources().getDrawable(R.drawable.ic_profile_body_ornaments));
                        break;
                }
            }
        }
    }

    /**
     * Uses the same "Keine Angabe" fallback when the field has no value.
     */
    private void bindTextOnlyViewHolder(ProfileTextOnlyViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (item instanceof UserProfile.ProfileField) {
            UserProfile.ProfileField field = (UserProfile.ProfileField) item;
            holder.setText(field.getValue() == null ? "Keine Angabe" : field.getValue());
        }
    }

    /**
     * Registers this adapter as the holder's callback, so a tap on one of the section's images
     * arrives in onImageClick.
     */
    private void bindImagesViewHolder(ProfileImagesViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (item instanceof UserProfile.ImagesSection) {
            UserProfile.ImagesSection field = (UserProfile.ImagesSection) item;
            ArrayList<UserProfile.ImagesSection.Image> images = field.getImages();
            holder.setTitle(field.getName());
            holder.setImages(images, false);
            holder.setCallback(this);
        }
    }

    /**
     * Binds only when the item is an ImagesField; for any other object with view type 6, the
     * holder is left as it was.
     */
    private void bindImageRowViewHolder(ProfileViewImageContainerViewHolder holder, int position) {
        Object item = mItems.get(position);
        if (item instanceof UserProfile.ImagesField) {
            UserProfile.ImagesField images = (UserProfile.ImagesField) item;
            holder.setTitle(images.getName());
            holder.setImages(images, false);
        }
    }

    /**
     * Reads the username from mProfile. The rows after position 0 are added only by setProfile, so
     * the profile is set whenever this row exists. A tap opens the abuse dialog for that user.
     */
    private void bindAbuseViewHolder(ProfileViewAbuseViewHolder holder, int position) {
        Object object = mItems.get(position);
        if (object instanceof UserProfile.PlaceholderSection) {
            holder.setName(mProfile.getUser().getUsername());
            holder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAbuseDialog(mProfile.getUser().getUsername());
                }
            });
        }
    }

    /**
     * Maps online states 0, 1 and 2 to the offline, online and was-online drawables; any other
     * value gives null.
     */
    private Drawable statusDrawable(int status) {
        switch (status) {
            case 0:
                return mContext.getResources().getDrawable(R.drawable.user_status_offline);
            case 1:
                return mContext.getResources().getDrawable(R.drawable.user_status_online);
            case 2:
                return mContext.getResources().getDrawable(R.drawable.user_status_was_online);
            default:
                return null;
        }
    }

    /**
     * Returns the premium icon for premium users and null otherwise; the preload bind passes the
     * result to setStatusImage.
     */
    private Drawable premiumDrawable(boolean isPremium) {
        if (isPremium) {
            return mContext.getResources().getDrawable(R.drawable.ic_list_item_match_user_premium);
        } else {
            return null;
        }
    }

    /**
     * Builds a new dialog on each call. The positive button opens the shared report dialog. The
     * negative button opens the ignore dialog, which exists only when the constructor had a
     * username, and does not show it a second time while it is already open.
     */
    private void showAbuseDialog(String name) {
        mAbuseDialog = new AlertDialog.Builder(mContext).
                setTitle(mContext.getResources().getString(R.string.abuse_dialog_title)).
                setMessage(String.format(mContext.getResources().getString(R.string.abuse_dialog_message), name)).
                setPositiveButton(mContext.getResources().getString(R.string.abuse_dialog_abuse), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mReportDialog.show();
                    }
                }).
                setNegativeButton(mContext.getResources().getString(R.string.common_dialog_button_ignore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mIgnoreDialog != null) {
                            if (!mIgnoreDialog.isShowing()) {
                                mIgnoreDialog.show();
                            }
                        }
                    }
                }).
                create();
        mAbuseDialog.show();
    }

    /**
     * Built once and reused, so the chosen reason and the typed text stay in the view between
     * openings. Because it is not cancelable, only its buttons close it; send calls sendReport.
     */
    private void createReportDialog() {
        mReportDialog = new AlertDialog.Builder(mContext).
                setTitle(mContext.getResources().getString(R.string.common_dialog_title_report_user)).
                setPositiveButton(mContext.getResources().getString(R.string.common_dialog_button_send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReport();
                    }
                }).
                setNegativeButton(mContext.getResources().getString(R.string.common_dialog_button_cancel), null).
                setCancelable(false).
                setView(createReportView()).
                create();
    }

    /**
     * Inflates the dialog layout, fills the spinner with the reasons from the string-array
     * resource, and keeps the spinner, text field and adapter in fields for sendReport.
     */
    private ViewGroup createReportView() {
        String[] reasonArray = mContext.getResources().getStringArray(R.array.common_dialog_report_user_reason);
        ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.dialog_abuse, null);
        mSpinner = (Spinner) root.findViewById(R.id.dialog_abuse_reason);
        mEditText = (EditText) root.findViewById(R.id.dialog_abuse_description);
        mReasonAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, Arrays.asList(reasonArray));
        mReasonAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(mReasonAdapter);
        return root;
    }

    /**
     * Takes the username from the preload user, or else from the full profile; with neither,
     * mIgnoreDialog stays null. The name fills two placeholders in the message. Confirming calls
     * ignoreUser.
     */
    private void createIgnoreDialog() {
        String name = null;
        if (mProfileData != null) {
            name = mProfileData.getUsername();
        } else if (mProfile != null) {
            name = mProfile.getUser().getUsername();
        }
        if (name == null) {
            return;
        }
        mIgnoreDialog = new AlertDialog.Builder(mContext).
                setTitle(mContext.getResources().getString(R.string.common_dialog_title_ignore_user)).
                setMessage(String.format(mContext.getResources().getString(R.string.abuse_dialog_ignore_message), name, name)).
                setPositiveButton(mContext.getResources().getString(R.string.common_dialog_button_ignore), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ignoreUser();
                    }
                }).
                setNegativeButton(mContext.getResources().getString(R.string.common_dialog_button_cancel), null).
                create();
    }

    /**
     * Sends the preload user's id to the ignore endpoint and, on success, shows a toast naming
     * that user. Errors and timeouts are dropped without feedback.
     */
    private void ignoreUser() {
        ApiParams params = new ApiParams();
        params.addParam("user_id", mProfileData.getId());
        mApiClient.sendAsync(ApiEndpoint.USER_IGNORE, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                CustomToast.Builder builder = new CustomToast.Builder(mContext);
                builder.setStyle(1);
                builder.setMessage(String.format(mContext.getResources().getString(R.string.ignore_list_user_added), mProfileData.getUsername()));
                builder.setDuration(1);
                builder.build().show();
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onTimeout(Exception e) {

            }
        });
    }

    /**
     * Sends the user id, the reason text at the spinner's selected position and the free-text
     * details. On success a toast names the user; errors and timeouts are dropped.
     */
    private void sendReport() {
        ApiParams params = new ApiParams();
        params.addParam("user_id", mProfileData.getId());
        params.addParam("reason", mReasonAdapter.getItem(mSpinner.getSelectedItemPosition()));
        params.addParam("details", mEditText.getText().toString());
        mApiClient.sendAsync(ApiEndpoint.USER_REPORT, params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                CustomToast.Builder builder = new CustomToast.Builder(mContext);
                builder.setStyle(1);
                builder.setMessage(String.format(mContext.getResources().getString(R.string.report_user_successful), mProfileData.getUsername()));
                builder.setDuration(1);
                builder.build().show();
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onTimeout(Exception e) {

            }
        });
    }

    /**
     * Opens the photo viewer at the tapped index, with every image of the profile's images section
     * and the profile's media id.
     */
    @Override
    public void onImageClick(UserProfile.ImagesSection.Image image, int index) {
        Intent detailIntent = new Intent(mContext, PhotoViewer.class);
        detailIntent.putParcelableArrayListExtra("images", buildPhotoList(mProfile.getImagesSection()));
        detailIntent.putExtra("index", index);
        detailIntent.putExtra("id", mProfile.getUser().getMediaId());
        mActivity.startActivity(detailIntent);
    }

    @Override
    public void onAddClick() {
        ((MainActivity) mActivity).requestPicture();
    }

    /**
     * Wrapper whose only role is to give system users view type 10; getItemViewType tests for it
     * before it tests for User.
     */
    private class SupportUserItem {
        private User user;

        public User getUser() {
            return user;
        }

        private SupportUserItem(User user) {
            this.user = user;
        }
    }

    /**
     * Holder for type 0 or any unknown type; onBindViewHolder never binds it.
     */
    private static class EmptyViewHolder extends RecyclerView.ViewHolder {
        private EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Shared by the header's favorite and like buttons, which are told apart by view id. For each
     * button, turning unchecked sends the add or vote request with error handling, and turning
     * checked sends a removal without waiting for a reply. A failed request resets the button to
     * checked on the UI thread, so it shows the state from before the tap. Timeouts change
     * nothing.
     */
    private CompoundButton.OnCheckedChangeListener favoriteCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.profile_view_row_button_favorite) {
                if (!isChecked) {
                    ApiParams params = new ApiParams();
                    params.addParam("user_id", mProfileData.getId());
                    mApiClient.sendAsync(ApiEndpoint.BOOKMARK_ADD, params, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                        }

                        @Override
                        public void onError(Exception e) {
                            if (e instanceof ApiException) {
                                ApiException ae = (ApiException) e;
                                // MAX_BOOKMARKS_EXCEEDED shows the premium overlay and reverts the
                                // button. BOOKMARK_IS_MYSELF only reverts it. Any other error type
                                // leaves the button unchecked.
                                if (ae.getType() == ApiException.ApiErrorType.MAX_BOOKMARKS_EXCEEDED) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPremiumDialog.show();
                                            buttonView.setChecked(true);
                                        }
                                    });

                                }
                                if (ae.getType() == ApiException.ApiErrorType.BOOKMARK_IS_MYSELF) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            buttonView.setChecked(true);
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onTimeout(Exception e) {

                        }
                    });
                }
                if (isChecked) {
                    ApiParams params = new ApiParams();
                    params.addParam("user_id", mProfileData.getId());
                    mApiClient.sendFireAndForget(ApiEndpoint.BOOKMARK_REMOVE, params);
                }
            }
            if (id == R.id.profile_view_row_button_like) {
                if (!isChecked) {
                    ApiParams params = new ApiParams();
                    params.addParam("voted_user", mProfileData.getId());
                    // The vote goes to the preload user with the value 0.
                    params.addParam("vote", 0);
                    mApiClient.sendAsync(ApiEndpoint.PHOTO_MATCH_VOTE, params, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {

                        }

                        @Override
                        public void onError(Exception e) {
                            if (e instanceof ApiException) {
                                final ApiException ae = (ApiException) e;
                                // Three error types each set their own message in the photo quiz
                                // overlay and show it; the USER_HAS_NO_IMAGE message names the
                                // user from mProfile. Every ApiException, whether or not it
                                // matched a case, then resets the button to checked.
                                switch (ae.getType()) {
                                    case USER_IS_MYSELF:
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPhotoQuizDialog.setMessage(mContext.getResources().getString(R.string.photo_quiz_image_self_add));
                                                mPhotoQuizDialog.show();
                                            }
                                        });
                                        break;
                                    case MYSELF_HAS_NO_IMAGE:
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPhotoQuizDialog.setMessage(mContext.getResources().getString(R.string.photo_quiz_image_myself_no_image));
                                                mPhotoQuizDialog.show();
                                            }
                                        });
                                        break;
                                    case USER_HAS_NO_IMAGE:
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mPhotoQuizDialog.setMessage(String.format(mContext.getResources().getString(R.string.photo_quiz_image_error_no_image), mProfile.getUser().getUsername()));
                                                mPhotoQuizDialog.show();
                                            }
                                        });
                                        break;
                                }
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonView.setChecked(true);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onTimeout(Exception e) {

                        }
                    });
                }
                if (isChecked) {
                    ApiParams params = new ApiParams();
                    params.addParam("voted_user", mProfileData.getId());
                    mApiClient.sendFireAndForget(ApiEndpoint.PHOTO_MATCH_DELETE_VOTE, params);
                }
            }

        }

    };

    /**
     * Sends a smiley to the preload user without waiting for a reply and disables the button at
     * once, so only one is sent per bind. bindMainRow() sets the enabled state again from
     * relation.isSmileySent().
     */
    private View.OnClickListener smileyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            int id = view.getId();
            final Button smileyButton = (Button) view;
            if (id == R.id.profile_view_row_button_smiley) {
                ApiParams params = new ApiParams();
                params.addParam("greeting_user_id", mProfileData.getId());
                mApiClient.sendFireAndForget(ApiEndpoint.SMILEY_SEND, params);
                smileyButton.setEnabled(false);
            }
        }
    };

    /**
     * Finds the header row's view through the layout manager and passes the value to its badge. It
     * does nothing before onAttachedToRecyclerView or while row 0 is out of view. Any exception,
     * such as a failed cast when the view with that id is not a MatchFactorBadge, is logged.
     */
    private void showMatchFactor(double matchFactor) {
        try {
            if (mLayoutManager != null) {
                View view = mLayoutManager.findViewByPosition(0);

                if (view != null) {
                    MatchFactorBadge factorBadge = (MatchFactorBadge) view.findViewById(R.id.profile_view_row_match_factor);
                    if (factorBadge != null) {
                        factorBadge.setMatchFactor(matchFactor);
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Fills the header from the preload User. Items of another class, such as the UserProfile.User
     * placed by setProfile, are skipped here and filled by bindMainRow() instead. It starts the
     * activity's postponed transition with the profile image and ends by calling onHeaderBound, so
     * setListener must run before the first bind.
     */
    private void bindMainRow(final ProfileViewHolder holder, int position) {
        ((ProfileOthersActivity) mActivity).scheduleStartPostponedTransition(holder.getProfileImage());
        Object item = mItems.get(position);
        if (item instanceof User) {
            User user = (User) item;
            mActionBarTitle.setText(user.getUsername());
            holder.setUsername(user.getUsername());
            // The age and zip line appears only when the age is above zero and a zip is present.
            // For example, age 29 with zip 10115 formats the preload string with those two values;
            // otherwise the location stays unset.
            if (user.getAge() > 0 && user.getZip() != null) {
                holder.setLocation(String.format(Locale.getDefault(), mContext.getResources().getString(R.string.profile_others_main_age_city_line_preload), user.getAge(), user.getZip()));
            }
            holder.setMatchFactor(user.getMatchPercentage());
            holder.setStatusBackground(statusDrawable(user.getOnline()));
            holder.setStatusImage(premiumDrawable(user.isPremium()));
            // Uses the same URL fallback and cache keys as bindMainRow(), keyed by this user's id
            // when the sized URL is missing. Setting hasAvatar makes the later full-profile bind
            // skip reloading the avatar.
            if (user.isVerified() && user.getPathId() != null) {
                String webPath = MediaUrls.buildSizedUrl(user.getPathId(), 6);
                String imageName = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());
                if (webPath == null) {
                    webPath = user.getWebPath205();
                    imageName = String.format(Locale.getDefault(), "avatar@%d", user.getId());
                }
                if (imageName != null) {
                    hasAvatar = true;
                    mActionBarImage.setTranslationX(0);
                    mActionBarTitle.setTranslationX(0);
                    if (!mImageCache.containsFile(imageName)) {
                        final String filename = imageName;
                        loadAvatar(webPath, new BitmapCallback() {
                            @Override
                            public void onBitmapLoaded(Bitmap bitmap) {
                                mImageCache.saveToDisk(filename, bitmap);
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.setProfileImageBitmap(bitmap);
                                        mActionBarImage.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        });
                    }
                    else {
                        mImageCache.load(imageName, new BitmapCache.BitmapCallback() {
                            @Override
                            public void onLoaded(Bitmap bitmap) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.setProfileImageBitmap(bitmap);
                                        mActionBarImage.setImageBitmap(bitmap);
                                    }
                                });
                            }
                        });
                    }
                    holder.setProfileClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mNeedsBind && mProfile != null) {
                                ArrayList<PhotoViewerImage> images = buildPhotoList(mProfile.getImagesSection());
                                if (images != null) {
                                    Intent detailIntent = new Intent(mActivity, PhotoViewer.class);
                                    detailIntent.putParcelableArrayListExtra("images", images);
                                    detailIntent.putExtra("id", mProfile.getUser().getMediaId());
                                    mActivity.startActivity(detailIntent);
                                }
                            }
                        }
                    });
                }
            }
            else {
                // Without an avatar, male and female users get matching placeholder images in both
                // the header and the action bar; other genders get none.
                switch (user.getGender()) {
                    case MALE:
                        holder.setProfileImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_no_image_male));
                        mActionBarImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_no_image_male));
                        break;
                    case FEMALE:
                        holder.setProfileImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_no_image_female));
                        mActionBarImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_no_image_female));
                        break;
                }
                // Shifts both action bar views left by 41dp converted to pixels for the current
                // screen, e.g. 82 px at density 2.0. An avatar bind sets them back to 0.
                mActionBarImage.setTranslationX(-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, mContext.getResources().getDisplayMetrics()));
                mActionBarTitle.setTranslationX(-TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 41, mContext.getResources().getDisplayMetrics()));
            }
            mListener.onHeaderBound();
            // Marks the header as bound, which lets the profile image click open the photo viewer
            // once the full profile is present.
            mNeedsBind = false;
        }
    }

}
