/*
 * Binds a row that holds a single button. The listener goes on the button itself, not on the row,
 * so only taps on the button trigger it.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class MoreButtonHolder extends BaseViewHolder {

    private Button moreButton;

    public MoreButtonHolder(View itemView) {
        super(itemView);

        moreButton = (Button)itemView.findViewById(R.id.qa_game_answer_list_button_more);
    }

    public void setOnMoreClickListener(View.OnClickListener listener) {
        moreButton.setOnClickListener(listener);
    }
}
