/*
 * Binds a help article row in settings: setTitle fills its title, and setClickListener puts the
 * caller's listener on the whole row, kept in a field of its own besides the inherited itemView.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class SettingsHelpArticleViewHolder extends RecyclerView.ViewHolder {

	private View itemView;

	private TextView titleView;

	public SettingsHelpArticleViewHolder(View itemView) {
		super(itemView);
		this.itemView = itemView;

		this.titleView = (TextView) itemView.findViewById(R.id.settings_help_article_item_title);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.itemView.setOnClickListener(clickListener);
	}
}
