/*
 * Supplies visitor avatar rows to an AdapterView from its own list, passing an empty list to
 * ArrayAdapter and overriding getCount and getItem to read the private one. For a verified visitor
 * each row loads the avatar from BitmapCache when a file exists, else fetches it through
 * ApiClient, saves it and sets it on the UI thread. Unverified visitors get a gender placeholder.
 * setVisitors replaces the list and notifies observers. The context must be an Activity.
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

public class VisitorListAdapter3 extends ArrayAdapter<User> {
	static class ViewHolder {
		ImageView imageView;
	}

	private ArrayList<User> visitors;
	private Context context;
	private Activity activity;

	private ApiClient apiClient;
	private BitmapCache imageCache;

	public VisitorListAdapter3(final Context context) {
		super(context, -1, new ArrayList<User>());
		visitors = new ArrayList<>();
		this.context = context;
		this.activity = (Activity)context;
		this.apiClient = ApiClient.getInstance();
		this.imageCache = BitmapCache.getInstance();
	}

	@Override
	public int getCount() {
		return visitors.size();
	}

	@Override
	public View getView(final int position, final View view, final ViewGroup viewGroup) {
		// This new holder is only used for a freshly inflated row; a recycled row swaps in the
		// holder stored in its tag.
		ViewHolder holder = new ViewHolder();
		View convertView = view;
		final User item = visitors.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.visitor_list_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.visitor_list_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final ImageView imageView = holder.imageView;

		if (item.isVerified()) {
			// Verified visitors use the size-5 URL keyed as "visitor@" plus the path id. If that
			// URL cannot be built, it falls back to getWebPath205 with the id in hex, so id 255
			// gives "visitor@ff".
			String path = MediaUrls.buildSizedUrl(item.getPathId(), 5);
			String cacheKey = String.format(Locale.getDefault(), "visitor@%s", item.getPathId());

			if (path == null) {
				path = item.getWebPath205();
				cacheKey = String.format(Locale.getDefault(), "visitor@%s", Integer.toHexString(item.getId()));
			}

			if (!imageCache.containsFile(cacheKey)) {
				final String key = cacheKey;

				// ImageCallback has no error method: fetch failures are only printed, and the
				// image view keeps whatever it showed before.
				loadBitmap(path, new ImageCallback() {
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
				imageCache.load(cacheKey, new BitmapCache.BitmapCallback() {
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
			switch (item.getGender()) {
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
	 * Copies the given visitors into the adapter's own list, so later changes to the caller's list
	 * are not seen until setVisitors is called again.
	 */
	public void setVisitors(final ArrayList<User> visitors) {
		this.visitors.clear();
		this.visitors.addAll(visitors);

		notifyDataSetChanged();
	}

	@Override
	public User getItem(final int index) {
		return visitors.get(index);
	}

	/**
	 * The decoded bitmap, possibly null if decoding fails, goes to the callback. Exceptions while
	 * reading or inside the callback are caught and printed.
	 */
	private void loadBitmap(final String url, final ImageCallback callback) {
		apiClient.fetch(url, new ApiClient.ResponseHandler() {
			@Override
			public void onResponse2(final Response response) {
				try {
					InputStream stream = response.body().byteStream();
					Bitmap bitmap = BitmapFactory.decodeStream(stream);

					callback.onLoaded(bitmap);

					response.close();
					stream.close();
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}

			@Override
			public void onError(final Exception exception) {
				exception.printStackTrace();
			}
		});
	}

	private interface ImageCallback {
		void onLoaded(final Bitmap bitmap);
	}
}
