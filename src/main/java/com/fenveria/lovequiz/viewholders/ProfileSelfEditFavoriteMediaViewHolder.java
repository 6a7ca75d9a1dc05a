/*
 * Binds a profile editor row holding a single button; the caller sets its label with setButtonText
 * and its action with setClickListener, and the listener sits on the button only, not on the row.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class ProfileSelfEditFavoriteMediaViewHolder extends BaseViewHolder {

	private Button favoriteMediaButton;

	public ProfileSelfEditFavoriteMediaViewHolder(View itemView) {
		super(itemView);

		this.favoriteMediaButton = (Button) itemView.findViewById(R.id.profile_self_edit_cell_favorite_media_button);
	}

	public void setButtonText(String buttonText) {
		this.favoriteMediaButton.setText(buttonText);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.favoriteMediaButton.setOnClickListener(clickListener);
	}
}
