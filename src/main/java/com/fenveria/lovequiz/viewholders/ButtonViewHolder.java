/*
 * Wraps a list row that contains a single button. The button is looked up once by id, and the
 * adapter sets its text and click listener on each bind.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class ButtonViewHolder extends BaseViewHolder {
    private Button button;

    public ButtonViewHolder(View itemView) {
        super(itemView);
        button = itemView.findViewById(R.id.list_item_additional_button);
    }

    public void setButtonText(String text) {
        button.setText(text);
    }

    public void setButtonClickListener(View.OnClickListener clickListener) {
        button.setOnClickListener(clickListener);
    }
}
