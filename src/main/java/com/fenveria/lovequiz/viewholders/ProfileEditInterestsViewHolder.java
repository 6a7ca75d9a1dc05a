/*
 * Binds one tile of the interests editor: an image and a check-mark overlay whose visibility marks
 * the tile as selected. The image can come as a Drawable or a Bitmap; both setters target the same
 * view, so the last call wins.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ProfileEditInterestsViewHolder extends RecyclerView.ViewHolder {

	private ImageView imageView;
	private RelativeLayout checkMark;

	public ProfileEditInterestsViewHolder(View itemView) {
		super(itemView);

		this.imageView = (ImageView) itemView.findViewById(R.id.profile_edit_interests_display_item_image);
		this.checkMark = (RelativeLayout) itemView.findViewById(R.id.profile_edit_interests_display_item_check_mark);
	}

	/**
	 * Sets the visibility of the check mark
	 *
	 * @param visible Whether view should be visible or not
	 */
	public void setCheckMarkVisible(boolean visible) {
		// GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
		this.checkMark.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setImageDrawable(Drawable drawable) {
		this.imageView.setImageDrawable(drawable);
	}

	public void setImageBitmap(Bitmap background) {
		this.imageView.setImageBitmap(background);
	}
}
