/*
 * Binds a profile editor row that shows a single line of text through setText, with no click
 * handling of its own.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class ProfileEditSimpleTextViewHolder extends BaseViewHolder {

	private TextView textView;

	public ProfileEditSimpleTextViewHolder(View itemView) {
		super(itemView);

		this.textView = (TextView) itemView.findViewById(R.id.profile_edit_cell_simple_text);
	}

	public void setText(String text) {
		this.textView.setText(text);
	}
}
