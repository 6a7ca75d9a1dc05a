package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

/**
 * Text row with a remove icon. Only the icon gets the remove listener, so tapping the text never
 * removes the row.
 */
public class ProfileEditSimpleItemViewHolder extends BaseViewHolder {

	private TextView textView;
	private ImageView removeIcon;

	public ProfileEditSimpleItemViewHolder(View itemView) {
		super(itemView);

		this.textView = (TextView) itemView.findViewById(R.id.profile_edit_cell_simple_item_text);
		this.removeIcon = (ImageView) itemView.findViewById(R.id.profile_edit_cell_simple_item_remove);
	}

	/**
	 * Sets the display text for this item
	 *
	 * @param text String to display
	 */
	public void setText(String text) {
		this.textView.setText(text);
	}

	/**
	 * Sets the click listener of the view to remove a row
	 *
	 * @param listener OnClickListener for the remove icon
	 */
	public void setRemoveClickListener(View.OnClickListener listener) {
		this.removeIcon.setOnClickListener(listener);
	}
}
