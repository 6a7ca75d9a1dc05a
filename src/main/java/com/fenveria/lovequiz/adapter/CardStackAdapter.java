/*
 * Feeds a card stack of users. addCards appends users not yet held, matched by id, and getView
 * binds each card's name and zip; for verified users it also fetches a photo through ApiClient and
 * sets it on the UI thread. The adapter keeps its own items list, so the list handed to
 * ArrayAdapter stays empty and getCount and getItem read items instead. Once more than 30 cards
 * are held, older entries are nulled in place rather than removed, so positions never shift.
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
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.model.User;

import java.io.InputStream;
import java.util.ArrayList;

import okhttp3.Response;

public class CardStackAdapter extends ArrayAdapter<User> {

    private interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    private static class CardViewHolder {
        TextView usernameView;
        TextView locationView;
        ImageView imageView;
    }

    private Context context;
    private Activity activity;
    private ArrayList<User> items = new ArrayList<>();
    private ApiClient api = ApiClient.getInstance();
    private LayoutInflater inflater;

    public CardStackAdapter(Context context) {
        // The base list and the resource id -1 go unused because getCount, getItem and getView
        // work on items. The context must be an Activity, or the cast below throws
        // ClassCastException.
        super(context, -1, new ArrayList<User>());
        this.context = context;
        this.activity = (Activity)this.context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh holder is made on every call but is kept only when a view is inflated; a
        // recycled view brings its own holder from its tag.
        CardViewHolder holder = new CardViewHolder();
        final User user = items.get(i);

        View rootView;

        if (view == null) {
            rootView = inflater.inflate(R.layout.card_stack_item, null);
            rootView.setClipToOutline(true);
            holder.usernameView = rootView.findViewById(R.id.card_item_username);
            holder.locationView = rootView.findViewById(R.id.card_item_user_location);
            holder.imageView = rootView.findViewById(R.id.card_item_user_image);

            rootView.setTag(holder);
        } else {
            rootView = view;
            holder = (CardViewHolder)rootView.getTag();
        }

        final ImageView imageView = holder.imageView;
        holder.usernameView.setText(user.getUsername());
        holder.locationView.setText(user.getZip());

        // Only verified users cause a request; for other users the image view is not touched.
        if (user.isVerified()) {

            String loaderUrl = MediaUrls.buildSizedUrl(user.getPathId(), 8);

            // Fall back to the web path when no sized URL could be built
            if (loaderUrl == null) {
                loaderUrl = user.getWebPath(3);
            }

            // The callback runs on whatever thread ApiClient answers on, so the bitmap is posted
            // back to the UI thread through the activity.
            loadImage(loaderUrl, new BitmapCallback() {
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

        return rootView;
    }

    public void addCards(ArrayList<User> users) {
        // Each user is checked against items as it grows, so duplicates inside the same batch are
        // skipped as well.
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            if (!containsCard(user)) {
                this.items.add(user);
            }
        }

        notifyDataSetChanged();

        // Release older cards, keeping the first entry and the most recent ones
        if (this.items.size() - 30 > 0) {
            // Example: with 35 cards, indices 5 down to 1 become null, leaving index 0 and indices
            // 6 to 34.
            for (int i = this.items.size() - 30; i > 0; i--) {
                this.items.set(i, null);
            }
        }
    }

    @Override
    public User getItem(int index) {
        return this.items.get(index);
    }

    private boolean containsCard(User card) {
        for(int i = 0; i < this.items.size(); i++) {
            User user = this.items.get(i);
            // Null entries are the ones released by addCards, so they are skipped; cards match on
            // id alone.
            if (user != null && user.getId() == card.getId()) {
                return true;
            }
        }

        return false;
    }

    private void loadImage(String url, final BitmapCallback callback) {
        api.fetch(url, new ApiClient.ResponseHandler() {
            @Override
            public void onResponse(Response response) {
                try {
                    // The bitmap reaches the callback before the stream is closed; the response is
                    // closed in finally either way, and failures are only printed.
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
}
