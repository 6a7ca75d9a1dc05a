/*
 * Binds a selectable text row in the profile editor: a label, a check mark showing the checked
 * state and a click listener on the whole row.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class ProfileEditSimpleCheckViewHolder extends BaseViewHolder {

	private View itemView;

	private TextView textView;
	/**
	 * Hidden with INVISIBLE, not GONE, so the text keeps its place whether checked or not.
	 */
	private ImageView checkMark;

	public ProfileEditSimpleCheckViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;

		this.textView = (TextView) itemView.findViewById(R.id.profile_edit_cell_simple_item_text);
		this.checkMark = (ImageView) itemView.findViewById(R.id.profile_edit_cell_simple_item_check_mark);
	}

	public void setText(String text) {
		this.textView.setText(text);
	}

	/**
	 * Sets checkMark visible if true
	 *
	 * @param isChecked boolean true to show checkMark
	 */
	public void setChecked(boolean isChecked) { this.checkMark.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE); }

	/**
	 * The row never toggles its own mark; the caller's listener must call setChecked to change it.
	 */
	public void setClickListener(View.OnClickListener clickListener) {
		this.itemView.setOnClickListener(clickListener);
	}
}
