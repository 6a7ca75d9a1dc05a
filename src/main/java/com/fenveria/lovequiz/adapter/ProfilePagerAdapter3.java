/*
 * Pages through match profiles followed by one closing page. Each User page shows name, age, zip,
 * distance, match percentage, premium and online icons, an avatar and an optional header
 * background. The final page shows a stack of the same matches and a register button that starts
 * RegisterActivity with the ApiParams serialized as JSON. Images are read from BitmapCache when a
 * file exists under a derived key; otherwise they are fetched through ApiClient, saved to disk and
 * set on the UI thread. The context must be an Activity.
 */
package com.fenveria.lovequiz.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.CustomViews.UserStack;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.RegisterActivity;
import com.fenveria.lovequiz.api.ApiClient;
import com.fenveria.lovequiz.api.ApiParams;
import com.fenveria.lovequiz.api.MediaUrls;
import com.fenveria.lovequiz.cache.BitmapCache;
import com.fenveria.lovequiz.model.User;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.Response;

public class ProfilePagerAdapter3 extends PagerAdapter implements View.OnClickListener {
	private ArrayList<Object> items;
	private SparseArray<View> views;
	private LayoutInflater inflater;
	private Context context;
	private Activity activity;
	private int matchCount;

	private ApiClient apiClient;
	private BitmapCache imageCache;

	private VisitorListAdapter2 stackAdapter;
	private ApiParams dataSource;

	/**
	 * The pages are the matches plus one EndOfSlideItem. Three matches give getCount 4, with the
	 * closing page at position 3, and the stack adapter receives the same matches.
	 */
	public ProfilePagerAdapter3(final Context context, final ArrayList<User> matches, final ApiParams params, final int matchCount) {
		items = new ArrayList<>();
		views = new SparseArray<>();

		this.context = context;
		this.activity = (Activity)context;
		this.apiClient = ApiClient.getInstance();
		this.imageCache = BitmapCache.getInstance();

		inflater = LayoutInflater.from(this.context);

		stackAdapter = new VisitorListAdapter2(this.context);
		stackAdapter.addVisitors(matches);

		items.addAll(matches);
		items.add(new EndOfSlideItem());

		dataSource = params;
		this.matchCount = matchCount;
	}

	/**
	 * Status 1 is online, 2 was online and 0 offline. Any other value returns null, which clears
	 * the background.
	 */
	private Drawable getStatusDrawable(final int status) {
		switch (status) {
			default:
				return null;
			case 1:
				return context.getResources().getDrawable(R.drawable.user_status_online);
			case 2:
				return context.getResources().getDrawable(R.drawable.user_status_was_online);
			case 0:
				return context.getResources().getDrawable(R.drawable.user_status_offline);
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.onboarding_profile_slide_end_register:
				Intent intent = new Intent(activity, RegisterActivity.class);
				intent.putExtra("data", dataSource.toJsonString());
				activity.startActivity(intent);
				break;
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Bounds-checked and returns null outside 0..size-1, whereas instantiateItem and getPageTitle
	 * index the list directly.
	 */
	public Object getItem(final int position) {
		if (position < items.size() && position >= 0) {
			return items.get(position);
		}

		return null;
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object) {
		// Expects every page view to be a RelativeLayout; any other object makes the cast throw
		// ClassCastException.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(final ViewGroup container, final int position) {
		Object object = items.get(position);

		if (object instanceof User) {
			View view = inflater.inflate(R.layout.fragment_onboarding_user_profile, container, false);

			final User user = (User) items.get(position);

			final CircularImageView profileImage = (CircularImageView) view.findViewById(R.id.onboarding_profile_profile_image);

			TextView username = (TextView) view.findViewById(R.id.onboarding_profile_username);
			TextView location = (TextView) view.findViewById(R.id.onboarding_profile_location);
			TextView matchFactor = (TextView) view.findViewById(R.id.onboarding_profile_match_factor);
			ImageView status = (ImageView) view.findViewById(R.id.onboarding_profile_user_status);
			final ImageView headerImage = (ImageView) view.findViewById(R.id.onboarding_profile_header_image);

			username.setText(user.getUsername());
			// Age 29, zip "10115" and distance 12.6 give "29, 10115 (ca. 13km)"; the distance is
			// rounded to the nearest whole number.
			location.setText(String.format(Locale.getDefault(), "%d, %s (ca. %dkm)", user.getAge(), user.getZip(), Math.round(user.getDistance())));
			// One decimal place in the default locale: 72.34 becomes "72.3%", with a comma as
			// separator in locales that use one.
			matchFactor.setText(String.format(Locale.getDefault(), "%.01f%%", user.getMatchPercentage()));

			matchFactor.setBackground(getMatchFactorBackground(user.getMatchPercentage()));
			status.setImageDrawable(getPremiumIcon(user.isPremium()));
			status.setBackground(getStatusDrawable(user.getOnline()));

			// Verified users get the size-6 URL keyed as "avatar@" plus the path id. If that URL
			// cannot be built, it falls back to getWebPath205 and keys by numeric user id.
			// Unverified users get a placeholder by gender, and other genders leave the image as
			// inflated.
			if (user.isVerified()) {
				String path = MediaUrls.buildSizedUrl(user.getPathId(), 6);
				String fileName = String.format(Locale.getDefault(), "avatar@%s", user.getPathId());

				if (path == null) {
					path = user.getWebPath205();
					fileName = String.format(Locale.getDefault(), "avatar@%d", user.getId());
				}

				if (fileName != null) {
					if (!imageCache.containsFile(fileName)) {
						final String key = fileName;

						loadBitmap(path, new BitmapCallback() {
							@Override
							public void onLoaded(final Bitmap bitmap) {
								// The bitmap is saved before the view update. The view change is
								// posted through runOnUiThread because this callback comes from
								// the fetch handler.
								imageCache.saveToDisk(key, bitmap);

								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										profileImage.setImageBitmap(bitmap);
									}
								});
							}

							@Override
							public void onError() {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A failed fetch falls back to the same gender placeholder
										// used for unverified users.
										switch (user.getGender()) {
											case MALE:
												profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
												break;
											case FEMALE:
												profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
												break;
										}
									}
								});
							}
						});
					} else {
						imageCache.load(fileName, new BitmapCache.BitmapCallback() {
							@Override
							public void onLoaded(final Bitmap bitmap) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										profileImage.setImageBitmap(bitmap);
									}
								});
							}
						});
					}
				}
			} else {
				switch (user.getGender()) {
					case MALE:
						profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_male));
						break;
					case FEMALE:
						profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_no_image_female));
						break;
				}
			}

			// The cache key is the URL's last path segment without its extension, so a path ending
			// "/bg/abc123.jpg" gives "abc123". The header fades in over 500 ms only when freshly
			// downloaded; a cached image is set without animation.
			if (user.hasProfileBackground()) {
				final String fileName = getFileNameFromUrl(user.getProfileBackgroundPath());

				if (!imageCache.containsFile(fileName)) {
					loadBitmap(user.getProfileBackgroundPath(), new BitmapCallback() {
						@Override
						public void onLoaded(final Bitmap bitmap) {
							if (fileName != null) {
								imageCache.saveToDisk(fileName, bitmap);
							}

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlphaAnimation animation = new AlphaAnimation(0, 1);
									animation.setDuration(500);
									animation.setFillAfter(true);

									headerImage.setImageBitmap(bitmap);
									headerImage.startAnimation(animation);
								}
							});
						}

						@Override
						public void onError() {

						}
					});
				} else {
					imageCache.load(fileName, new BitmapCache.BitmapCallback() {
						@Override
						public void onLoaded(final Bitmap bitmap) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									headerImage.setImageBitmap(bitmap);
								}
							});
						}
					});
				}
			}

			container.addView(view);

			// The view is tracked per position until destroyItem removes it.
			views.put(position, view);

			return view;
		} else if (object instanceof EndOfSlideItem) {
			View view = inflater.inflate(R.layout.fragment_onboarding_user_profile_end_of_slide, container, false);

			// Register button
			Button button = (Button) view.findViewById(R.id.onboarding_profile_slide_end_register);
			button.setOnClickListener(this);

			UserStack stack = (UserStack) view.findViewById(R.id.onboarding_profile_user_stack);
			stack.setTotalCount(matchCount);
			stack.setAdapter(stackAdapter);

			// Refreshes the stack after it has been given the adapter, so it draws the matches
			// added in the constructor.
			stackAdapter.notifyDataSetChanged();

			container.addView(view);

			return view;
		}

		// An entry of any other type yields a plain View that is not added to the container.
		return new View(context);
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object) {
		container.removeView(((RelativeLayout) object));
		views.remove(position);
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		// The closing page has no user, so it gets the fixed title "Alle Matches".
		return (items.get(position) instanceof User) ? ((User) items.get(position)).getUsername() : "Alle Matches";
	}

	/**
	 * If the last path segment contains no '.', the whole segment is returned.
	 */
	private String getFileNameFromUrl(final String urlString) {
		// "/a/b/photo.v2.jpg" gives "photo.v2", since only the last dot is cut. A malformed URL
		// returns null.
		try {
			URL url = new URL(urlString);
			String path = url.getPath();
			String fileName = path.substring(path.lastIndexOf('/') + 1);
			int dot = fileName.lastIndexOf('.');
			return dot < 0 ? fileName : fileName.substring(0, dot);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private void loadBitmap(final String url, final BitmapCallback callback) {
		// A null URL returns without calling either callback, so no placeholder or header change
		// follows.
		if (url == null) return;

		apiClient.fetch(url, new ApiClient.ResponseHandler() {
			@Override
			public void onResponse(final Response response) {

				try {
					// BitmapFactory returns null for data it cannot decode, and onLoaded is still
					// called with that null. Exceptions, including those from the callback, are
					// only printed; finally closes the response on every path.
					InputStream stream = response.body().byteStream();
					Bitmap bitmap = BitmapFactory.decodeStream(stream);

					callback.onLoaded(bitmap);

					response.close();
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					response.close();
				}
			}

			@Override
			public void onError(final Exception exception) {
				callback.onError();
			}
		});
	}

	/**
	 * Above 70 the 70 background wins, since both ifs run and the last assignment stays. Above 60
	 * gives the 60 background, and 60 or less the default: 65 gives the 60 background, 75 the 70
	 * one.
	 */
	private Drawable getMatchFactorBackground(final double factor) {
		Drawable drawable = context.getResources().getDrawable(R.drawable.profile_match_factor_background);

		if (factor > 60) {
			drawable = context.getResources().getDrawable(R.drawable.profile_match_factor_60_background);
		}

		if (factor > 70) {
			drawable = context.getResources().getDrawable(R.drawable.profile_match_factor_70_background);
		}

		return drawable;
	}

	/**
	 * Null for non-premium users clears the icon on the status view.
	 */
	private Drawable getPremiumIcon(final boolean premium) {
		if (premium) {
			return context.getResources().getDrawable(R.drawable.ic_list_item_match_user_premium);
		}

		return null;
	}

	/**
	 * Marker placed last in the list so instantiateItem builds the closing page with the register
	 * button.
	 */
	public class EndOfSlideItem {

	}

	private interface BitmapCallback {
		void onLoaded(final Bitmap bitmap);
		void onError();
	}
}
