/*
 * Wraps a list row with one filter annotation button. The button is found once by id, and the
 * caller supplies what happens when it is tapped.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class FilterAnnotationViewHolder extends BaseViewHolder {
    private Button annotationButton;

    public FilterAnnotationViewHolder(View itemView) {
        super(itemView);
        annotationButton = itemView.findViewById(R.id.list_item_filter_annotation_button);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        annotationButton.setOnClickListener(clickListener);
    }
}
