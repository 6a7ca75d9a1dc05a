/*
 * Binds a user row in the Q&A game results: a circular avatar, a user name and a match percentage.
 * The avatar takes a Bitmap or a Drawable, and the later call replaces the earlier one.
 */
package com.fenveria.lovequiz.viewholders;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.CircularImageView;
import com.fenveria.lovequiz.R;

import java.util.Locale;

public class QaGameUserMatchViewHolder extends RecyclerView.ViewHolder {

	private CircularImageView image;
	private TextView userNameView;
	private TextView matchView;

	public QaGameUserMatchViewHolder(View itemView) {
		super(itemView);

		this.image = (CircularImageView) itemView.findViewById(R.id.qagame_row_user_match_image);
		this.userNameView = (TextView) itemView.findViewById(R.id.qagame_row_user_match_user_name);
		this.matchView = (TextView) itemView.findViewById(R.id.qagame_row_user_match_user_match);
	}

	public void setUserName(String userName) {
		this.userNameView.setText(userName);
	}

	public void setImageBitmap(Bitmap bitmap) {
		this.image.setImageBitmap(bitmap);
	}

	public void setImageDrawable(Drawable image) {
		this.image.setImageDrawable(image);
	}

	public void setMatch(double match) {
		// Formats with one decimal in the default locale, so 87.25 shows as "87.3% Match" in
		// English locales and "87,3% Match" in German ones; %% prints the percent sign.
		this.matchView.setText(String.format(Locale.getDefault(), "%.01f%% Match", match));
	}
}
