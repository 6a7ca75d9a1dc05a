/*
 * Binds an unanswered-question row in the Q&A game: setTitle fills its one text view, and
 * setClickListener puts the caller's listener on the whole row through the inherited itemView.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class QaGameUnansweredViewHolder extends BaseViewHolder {

	private TextView titleView;

	public QaGameUnansweredViewHolder(View itemView) {
		super(itemView);

		this.titleView = (TextView) itemView.findViewById(R.id.qagame_question_item_unanswered_title);
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void setClickListener(View.OnClickListener clickListener) {
		itemView.setOnClickListener(clickListener);
	}
}
