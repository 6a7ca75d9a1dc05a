/*
 * Binds a profile section with a title and a nested horizontal RecyclerView of profile images. The
 * constructor builds the inner list once per holder: layout manager, spacing decoration,
 * fade-and-slide layout animation and a ProfileImageListAdapter. Rebinding then only swaps the
 * adapter's data and listener through setImages and setListener.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Helper.GridSpacingItemDecoration;
import com.fenveria.lovequiz.Recycler.EnhancedLinearLayoutManager;
import com.fenveria.lovequiz.adapter.ProfileImageListAdapter;
import com.fenveria.lovequiz.transition.AnimationPresets;
import com.fenveria.lovequiz.model.UserProfile;

import java.lang.ref.SoftReference;

public class ProfileViewImageContainerViewHolder extends RecyclerView.ViewHolder {

	private TextView titleView;
	private RecyclerView imageContainer;

	private GridSpacingItemDecoration decoration;
	private EnhancedLinearLayoutManager layoutManager;
	private ProfileImageListAdapter adapter;

	/**
	 * Held softly; it is read only in the constructor, right after being set, while the caller's
	 * own reference still keeps it alive.
	 */
	private SoftReference<Context> contextRef;

	public ProfileViewImageContainerViewHolder(View itemView, Context context) {
		super(itemView);
		contextRef = new SoftReference<>(context);

		LinearLayout root = (LinearLayout) itemView.findViewById(R.id.root);

		this.titleView = (TextView) itemView.findViewById(R.id.profile_view_header_title);
		this.imageContainer = (RecyclerView) itemView.findViewById(R.id.image_container_recycler);

		this.decoration = new GridSpacingItemDecoration(contextRef.get(), 6);
		this.layoutManager = new EnhancedLinearLayoutManager(contextRef.get());
		this.layoutManager.setOrientation(RecyclerView.HORIZONTAL);
		this.adapter = new ProfileImageListAdapter(contextRef.get());

		// Keeps up to 10 offscreen image items bound, so scrolling back does not rebind them.
		this.imageContainer.setItemViewCacheSize(10);
		this.imageContainer.setLayoutAnimation(AnimationPresets.fadeSlideLeftLayoutAnimation());

		this.imageContainer.setLayoutManager(this.layoutManager);
		this.imageContainer.setAdapter(this.adapter);
		this.imageContainer.addItemDecoration(this.decoration);
	}

	public void setTitle(String text) {
		this.titleView.setText(text);
	}

	/**
	 * isPublicProfile goes to the adapter along with the images; the holder itself does not use
	 * it.
	 */
	public void setImages(UserProfile.ImagesField images, boolean isPublicProfile) {
		this.adapter.setData(images, isPublicProfile);
	}

	public void setListener(ProfileImageListAdapter.ProfileListener listener, int position) {
		this.adapter.setListener(position, listener);
	}
}
