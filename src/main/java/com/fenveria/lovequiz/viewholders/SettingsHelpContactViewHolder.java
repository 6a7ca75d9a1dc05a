/*
 * Binds the contact row of the settings help list, whose only control is a button;
 * setClickListener attaches the caller's action to that button, not to the row.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class SettingsHelpContactViewHolder extends RecyclerView.ViewHolder {

	private Button contactButton;

	public SettingsHelpContactViewHolder(View itemView) {
		super(itemView);

		this.contactButton = (Button) itemView.findViewById(R.id.settings_help_article_contact_button);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.contactButton.setOnClickListener(clickListener);
	}
}
