/*
 * Binds a profile row holding a report button; setName puts the given name into the German button
 * label, and setClickListener attaches the caller's action to that button only.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ProfileViewAbuseViewHolder extends RecyclerView.ViewHolder {

	private Button abuseButton;

	public ProfileViewAbuseViewHolder(View itemView) {
		super(itemView);

		this.abuseButton = (Button) itemView.findViewById(R.id.profile_view_row_abuse_button);
	}

	public void setName(String name) {
		this.abuseButton.setText(String.format("%s melden", name));
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.abuseButton.setOnClickListener(clickListener);
	}
}
