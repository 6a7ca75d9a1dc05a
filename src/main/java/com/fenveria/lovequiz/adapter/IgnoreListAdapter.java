/*
 * Shows a list of users, each row with name, zip and avatar, backed by an in-memory list that
 * addItems appends to and removeItem shrinks. A row tap stores the row's position in
 * selectedPosition, fills the single shared confirmation dialog and shows it. The dialog's
 * positive button calls back into onClick, which removes the stored position locally and sends the
 * un-ignore request to the server. Avatars come from the bitmap cache when present, otherwise from
 * the network, after which they are saved to disk. Each async avatar result is applied only if the
 * holder still shows the same user. The constructor's context must be an Activity, since UI
 * updates are posted through it.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.Helper.Preferences;
import com.fenveria.lovequiz.ProfileOthersActivity;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiEndpoint;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.User;
import com.fenveria.lovequiz.transition.Transitions;
import com.fenveria.lovequiz.transition.Transitions.ActivityTransition;
import com.fenveria.lovequiz.transition.Transitions.PropertyList;
import com.fenveria.lovequiz.transition.Transitions.TransitionKey;
import com.fenveria.lovequiz.transition.Transitions.TransitionProperty;
import com.fenveria.lovequiz.viewholders.IgnoreListItemViewHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

/**
 * Lists ignored users. Tapping a row asks for confirmation and, on the positive button, removes
 * it from this list and from the ignore list on the server. Tapping the avatar opens that user's
 * profile.
 */
public class IgnoreListAdapter extends RecyclerView.Adapter implements DialogInterface.OnClickListener {

    /**
     * Shared singletons: the client sends the removal and fetches avatars, the cache stores
     * decoded avatars by key, and preferences decide whether avatar taps use an animated
     * transition.
     */
    private ApiClient httpClient = ApiClient.getInstance();
    private BitmapCache imageCache = BitmapCache.getInstance();
    private Preferences preferences = Preferences.getInstance();

    private Activity activity;
    private Context context;
    /**
     * Adapter-owned backing list; positions passed to the notify calls index into it, and both
     * addItems and removeItem change it together with a matching notify.
     */
    private ArrayList<User> items = new ArrayList<>();

    private AlertDialog confirmDialog;
    /**
     * Row position captured at tap time and read when the dialog's positive button fires; a later
     * tap overwrites it before the dialog shows again.
     */
    private int selectedPosition;

    /**
     * Built once and shared by every row; each avatar tap overwrites its properties and its
     * intent's user extra before starting it.
     */
    private ActivityTransition transitionHelper;

    public IgnoreListAdapter(Context context) {
        this.context = context;
        // Throws ClassCastException unless the context is an Activity.
        this.activity = (Activity) this.context;
        // One dialog for all rows, with this adapter as its positive-button listener; its message
        // is replaced on every row tap.
        this.confirmDialog = new AlertDialog.Builder(this.context)
                .setTitle("Wiederrufen")
                .setPositiveButton("Wiederrufen", this)
                .setNegativeButton(context.getResources().getString(R.string.common_dialog_button_cancel), null)
                .create();

        this.transitionHelper = Transitions.newTransition(this.activity, ProfileOthersActivity.class);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The identity check makes sure that only the confirmation dialog's positive button can
        // remove a row.
        if (dialogInterface == this.confirmDialog) {
            if (i == AlertDialog.BUTTON_POSITIVE) {
                removeItem(this.selectedPosition);
            }
        }
    }

    /**
     * The request is fired without waiting for or checking a reply, and the row is removed locally
     * at once.
     */
    private void removeItem(final int position) {
        ApiParams params = new ApiParams();
        // The user id has to be read before the list entry is removed below.
        params.addParam("user_id", this.items.get(position).getId());
        this.httpClient.sendFireAndForget(ApiEndpoint.USER_REMOVE_IGNORE, params);
        this.items.remove(position);
        // The notify is posted through the Activity to the UI thread.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IgnoreListAdapter.this.notifyItemRemoved(position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new IgnoreListItemViewHolder(inflater.inflate(R.layout.list_item_ignore_list, parent, false));
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Appends after the existing rows; start is taken before addAll, so with 3 rows and 2 new
     * users the notify covers start 3, count 2, i.e. positions 3 and 4.
     */
    public void addItems(final ArrayList<User> users) {
        final int start = this.items.size();
        this.items.addAll(users);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                IgnoreListAdapter.this.notifyItemRangeInserted(start, users.size());
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Uses the holder's current adapter position rather than the parameter i.
        int position = holder.getAdapterPosition();
        final User user = this.items.get(position);
        final IgnoreListItemViewHolder viewHolder = (IgnoreListItemViewHolder) holder;
        viewHolder.setUsername(user.getUsername());
        viewHolder.setCity(user.getZip());
        viewHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read at tap time, not at bind time, so rows shifted by earlier
                // removals still point at their own entry.
                IgnoreListAdapter.this.selectedPosition = viewHolder.getAdapterPosition();
                IgnoreListAdapter.this.confirmDialog.setMessage(String.format("Möchtest du %s wirklich nicht weiter ignorieren?", user.getUsername()));
                IgnoreListAdapter.this.confirmDialog.show();
            }
        });

        viewHolder.setAvatarClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference defaults to true, so transitions are used unless switched off;
                // while the shared transition is already started, further taps do nothing.
                if(preferences.getBoolean("use_transitions", true)) {
                    if(!transitionHelper.isStarted()) {
                        PropertyList propertyList = new PropertyList();
                        propertyList.add(new TransitionProperty(viewHolder.getAvatar(),"userImage", TransitionKey.IMAGE_RADIUS, 600, 600));
                        transitionHelper.setProperties(propertyList);
                        transitionHelper.getIntent().putExtra("user_item", user);
                        transitionHelper.start();
                    }
                } else {
                    // Starts the profile without animation, passing the same user extra.
                    Intent intent = new Intent(activity, ProfileOthersActivity.class);
                    intent.putExtra("user_item", user);
                    activity.startActivity(intent);
                }
            }
        });

        // Only verified users get a loaded avatar; all others get a gender placeholder.
        if (user.isVerified()) {
            // The cache key follows the URL source: a sized URL is keyed by path id, and when none
            // can be built the web path is used and the key switches to the numeric user id, e.g.
            // id 42 gives avatar@42.
            String filePath = MediaUrls.buildSizedUrl(user.getPathId(), 6);
            String cacheId = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());

            if (filePath == null) {
                filePath = user.getWebPath205();
                cacheId = String.format(Locale.getDefault(), "avatar@%d", user.getId());
            }

            // Cache miss: fetch from the network, save to disk under the captured key, then show
            // on the UI thread. Cache hit: load from the cache and show.
            if (!this.imageCache.containsFile(cacheId)) {
                final String key = cacheId;
                loadAvatar(filePath, new IgnoreBitmapListener() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        imageCache.saveToDisk(key, bitmap);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The holder may have been recycled for another user while
                                // loading; the identity check keeps a late bitmap off the wrong
                                // row.
                                if (isBoundTo(viewHolder, user)) {
                                    viewHolder.setAvatarBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            } else {
                this.imageCache.load(cacheId, new BitmapCache.BitmapCallback() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isBoundTo(viewHolder, user)) {
                                    viewHolder.setAvatarBitmap(bitmap);
                                }
                            }
                        });
                    }
                });
            }
        } else {
            // Genders other than MALE and FEMALE leave the avatar view unchanged.
            switch (user.getGender()) {
                case MALE:
                    viewHolder.setAvatarDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    break;
                case FEMALE:
                    viewHolder.setAvatarDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    break;
            }
        }
    }

    /**
     * Fetches the URL and decodes the body into a Bitmap inside the response handler; the callers
     * post their view changes to the UI thread themselves.
     */
    private void loadAvatar(String filePath, final IgnoreBitmapListener listener) {
        this.httpClient.fetch(filePath, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream stream = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    listener.onLoaded(bitmap);
                    stream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    response.close();
                }
            }

            @Override
            public void onError(Exception ex) {
                // Network errors are logged and the listener is not called.
                ex.printStackTrace();
            }
        });
    }

    private boolean isBoundTo(IgnoreListItemViewHolder viewHolder, User user) {
        // True only when the holder still has a position, that position lies inside the list, and
        // the entry there is the very same User object.
        int current = viewHolder.getAdapterPosition();
        return current != RecyclerView.NO_POSITION && current < this.items.size() && this.items.get(current) == user;
    }

    private interface IgnoreBitmapListener {
        void onLoaded(Bitmap bitmap);
    }

}
