package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class ProfileViewHeaderViewHolder extends RecyclerView.ViewHolder {

	private TextView titleView;
	private LinearLayout editIcon;

	public ProfileViewHeaderViewHolder(View itemView) {
		super(itemView);

		this.titleView = (TextView) itemView.findViewById(R.id.profile_view_header_title);
		this.editIcon = (LinearLayout) itemView.findViewById(R.id.profile_view_header_icon_edit);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	/**
	 * Sets only the visibility of the internal edit view
	 *
	 * @param visible Whether the view should be visible or not
	 */
	public void setEditVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden edit icon gives up its space in the header.
		this.editIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets a click listener on the edit icon
	 *
	 * @param onClickListener OnClickListener to set
	 */
	public void setEditClickListener(View.OnClickListener onClickListener) {
		// The listener sits on the whole icon container, so the full container area is tappable.
		this.editIcon.setOnClickListener(onClickListener);
	}
}
