/*
 * Binds a profile editor row whose only control is a restore-default button; setClickListener
 * attaches the caller's listener to that button, not to the row, so taps elsewhere do nothing.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class ProfileSelfEditAutoCompleteViewHolder extends BaseViewHolder {

	private Button restoreDefaultButton;

	public ProfileSelfEditAutoCompleteViewHolder(View itemView) {
		super(itemView);

		restoreDefaultButton = (Button) itemView.findViewById(R.id.profile_self_edit_cell_auto_complete_restore_default);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.restoreDefaultButton.setOnClickListener(clickListener);
	}
}
