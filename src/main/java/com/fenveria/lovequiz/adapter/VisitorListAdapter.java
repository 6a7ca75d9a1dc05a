/*
 * Feeds a list view with visitor avatars, one image per row, from its own item list that setItems
 * replaces. getView reuses rows through a holder stored in the view's tag. It either loads a
 * verified user's avatar, from the bitmap cache or the network, or shows a gender placeholder.
 * Loaded bitmaps are saved to disk and set on the row's image view on the UI thread, so the
 * constructor's context must be an Activity.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.User;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

public class VisitorListAdapter extends ArrayAdapter<User> {

    private Context context;
    private Activity activity;

    private ApiClient httpClient;
    private BitmapCache imageCache;

    private ArrayList<User> items = new ArrayList<>();

    public VisitorListAdapter(Context context) {
        // The list passed to super stays empty; getCount and getItem are overridden to read the
        // items field, and getView inflates its own layout, so the -1 resource is not used for
        // rows.
        super(context, -1, new ArrayList<User>());
        this.context = context;
        this.activity = (Activity) this.context;
        this.httpClient = ApiClient.getInstance();
        this.imageCache = BitmapCache.getInstance();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is kept only for a new row; for a reused row it is replaced by the one
        // stored in the tag.
        VisitorViewHolder viewHolder = new VisitorViewHolder();
        User user = this.items.get(position);

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            // Inflated without a parent, then tagged so later calls with this view skip
            // findViewById.
            convertView = inflater.inflate(R.layout.visitor_list_item, null);
            viewHolder.imageView = convertView.findViewById(R.id.visitor_list_item_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (VisitorViewHolder) convertView.getTag();
        }

        // Captured so the async callbacks below set the bitmap on this row's view.
        final ImageView imageView = viewHolder.imageView;
        if(user.isVerified()) {
            // The cache key follows the URL source: path id for a sized URL, otherwise the user id
            // in hex, e.g. id 255 gives visitor@ff.
            String filePath = MediaUrls.buildSizedUrl(user.getPathId(), 5);
            String cacheId = String.format(Locale.getDefault(), "visitor@%s", user.getPathId());

            if(filePath == null) {
                filePath = user.getWebPath205();
                cacheId = String.format(Locale.getDefault(), "visitor@%s", Integer.toHexString(user.getId()));
            }

            // A cache miss fetches, saves to disk and shows; a hit loads from the cache and shows.
            if(!this.imageCache.containsFile(cacheId)) {
                final String key = cacheId;
                loadBitmap(filePath, new VisitorBitmapListener() {
                    @Override
                    public void onLoaded(final Bitmap bitmap) {
                        imageCache.saveToDisk(key, bitmap);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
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
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                });
            }
        } else {
            // Genders other than MALE and FEMALE set no image.
            switch (user.getGender()) {
                case MALE:
                    imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_image_male));
                    break;
                case FEMALE:
                    imageView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.ic_no_image_female));
                    break;
            }
        }

        return convertView;
    }

    public void setItems(ArrayList<User> items) {
        this.items.clear();
        this.items.addAll(items);
        // Notifies directly rather than posting through the Activity, so this should be called on
        // the UI thread.
        notifyDataSetChanged();
    }

    @Override
    public User getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Decodes the response body into a Bitmap and hands it to the listener; failures are logged,
     * the listener is skipped, and the response is closed in every case.
     */
    private void loadBitmap(String filePath, final VisitorBitmapListener listener) {
        this.httpClient.fetch(filePath, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    InputStream stream = response.body().byteStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    listener.onLoaded(bitmap);
                } catch (Exception ex) {
                    ex.printStackTrace();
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

    private interface VisitorBitmapListener {
        void onLoaded(Bitmap bitmap);
    }

    static class VisitorViewHolder {
        ImageView imageView;
    }

}
