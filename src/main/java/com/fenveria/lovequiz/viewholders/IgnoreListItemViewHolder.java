/*
 * Binds one row of an ignore list: a circular avatar, a username and a city, with separate click
 * listeners for the row and the avatar.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;

/**
 * Taps on the city or the username are forwarded to the avatar through performClick, so the
 * avatar's listener handles them. The rest of the row takes the row's click listener.
 */
public class IgnoreListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private CircularImageView avatarView;
	private TextView usernameView;
	private TextView cityView;

	public IgnoreListItemViewHolder(View itemView) {
		super(itemView);
		this.avatarView = (CircularImageView) itemView.findViewById(R.id.list_item_ignore_image);
		this.usernameView = (TextView) itemView.findViewById(R.id.list_item_ignore_username);
		this.cityView = (TextView) itemView.findViewById(R.id.list_item_ignore_city);

		this.cityView.setOnClickListener(this);
		this.usernameView.setOnClickListener(this);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.itemView.setOnClickListener(clickListener);
	}

	/**
	 * Returns the live view itself, so changes made through it show in the row at once.
	 */
	public CircularImageView getAvatar() {
		return this.avatarView;
	}

	public void setCity(String city) {
		this.cityView.setText(city);
	}

	public void setUsername(String username) {
		this.usernameView.setText(username);
	}

	@Override
	public void onClick(View view) {
		// With no avatar listener set, a tap on name or city reaches no handler: the text view
		// became clickable through setOnClickListener and consumes the tap, so the row listener
		// does not fire either.
		this.avatarView.performClick();
	}

	/**
	 * This setter and setAvatarDrawable target the same image view, so whichever runs last wins.
	 */
	public void setAvatarBitmap(Bitmap avatar) {
		this.avatarView.setImageBitmap(avatar);
	}

	public void setAvatarClickListener(View.OnClickListener clickListener) {
		this.avatarView.setOnClickListener(clickListener);
	}

	public void setAvatarDrawable(Drawable image) {
		this.avatarView.setImageDrawable(image);
	}
}
