/*
 * Shows visitors as a list of avatar images and grows the list through addVisitors. For a verified
 * visitor, getView loads the avatar from BitmapCache's disk cache, or downloads it through
 * ApiClient and caches it. Unverified visitors get a gender placeholder, and so does a visitor
 * whose download request fails. Image callbacks post to the Activity's UI thread before touching
 * the ImageView.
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

public class VisitorListAdapter2 extends ArrayAdapter<User> {
	/**
	 * The adapter's own data: getCount, getItem and getView all read this list, not the empty list
	 * passed to ArrayAdapter.
	 */
	private ArrayList<User> visitors = new ArrayList<>();
	private Context context;
	private Activity activity;
	private ApiClient imageDownloader;
	private BitmapCache imageCache;

	public VisitorListAdapter2(Context context) {
		super(context, -1, new ArrayList<User>());
		this.context = context;
		// The context must be an Activity, since the image callbacks call runOnUiThread on it; any
		// other Context throws ClassCastException here.
		this.activity = (Activity) context;
		this.imageDownloader = ApiClient.getInstance();
		this.imageCache = BitmapCache.getInstance();
	}

	@Override
	public int getCount() {
		return visitors.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		VisitorViewHolder holder = new VisitorViewHolder();
		final User visitor = visitors.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(R.layout.visitor_list_item, null);
			// Set up the ViewHolder.
			holder.image = (ImageView) convertView.findViewById(R.id.visitor_list_item_image);

			// Store the holder with the view.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the ImageView.
			holder = (VisitorViewHolder) convertView.getTag();
		}

		final ImageView imageView = holder.image;

		// For a verified visitor, the sized URL built from the path id is tried first, under the
		// key avatar@<pathId>. When buildSizedUrl returns null, the 205 web path is used and the
		// key holds the id in hexadecimal, so id 255 gives avatar@ff.
		if (visitor.isVerified()) {
			String url = MediaUrls.buildSizedUrl(visitor.getPathId(), 6);
			String cacheKey = String.format(Locale.getDefault(), "avatar@%s", visitor.getPathId());

			if (url == null) {
				url = visitor.getWebPath205();
				cacheKey = String.format(Locale.getDefault(), "avatar@%s", Integer.toHexString(visitor.getId()));
			}

			if (!imageCache.containsFile(cacheKey)) {
				// A final copy is needed because cacheKey is reassigned, so the anonymous callback
				// cannot capture it.
				final String key = cacheKey;
				loadAvatar(url, new AvatarCallback() {
					@Override
					public void onAvatarLoaded(final Bitmap bitmap) {
						imageCache.saveToDisk(key, bitmap);

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}

					@Override
					public void onAvatarMissing() {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								switch (visitor.getGender()) {
									case MALE:
										imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
										break;
									case FEMALE:
										imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
										break;
								}
							}
						});
					}
				});
			} else {
				imageCache.load(cacheKey,
 new BitmapCache.BitmapCallback() {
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
			switch (visitor.getGender()) {
				case MALE:
					imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
					break;
				case FEMALE:
					imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
					break;
			}
		}

		return convertView;
	}

	/**
	 * Appends rather than replaces, so repeated calls grow the list; notifyDataSetChanged then
	 * makes the ListView redraw.
	 */
	public void addVisitors(ArrayList<User> visitors) {
		this.visitors.addAll(visitors);
		this.notifyDataSetChanged();
	}

	@Override
	public User getItem(int position) {
		return visitors.get(position);
	}

	/**
	 * A request error becomes onAvatarMissing. An exception while reading or decoding the body is
	 * only logged, so the row gets neither an avatar nor a placeholder. The finally block closes
	 * the response on every response path.
	 */
	private void loadAvatar(String url, final AvatarCallback callback) {
		imageDownloader.fetch(url, new ApiClient.ResponseHandler() {
			@Override
			public void onResponse(Response response) {
				try {
					InputStream stream = response.body().byteStream();
					// decodeStream returns null for data it cannot decode, and onAvatarLoaded then
					// receives null.
					Bitmap avatar = BitmapFactory.decodeStream(stream);
					callback.onAvatarLoaded(avatar);
					response.close();
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					response.close();
				}
			}

			@Override
			public void onError(Exception e) {
				callback.onAvatarMissing();
			}
		});
	}

	private interface AvatarCallback {
		void onAvatarLoaded(Bitmap bitmap);
		void onAvatarMissing();
	}

	static class VisitorViewHolder {
		ImageView image;
	}
}
