/*
 * Binds a section header row that has a single title text view. The view is looked up once in the
 * constructor, and setTitle replaces its text.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class SectionHeaderHolder extends BaseViewHolder {

    /* Views */
    private TextView titleText;

    public SectionHeaderHolder(final View view) {
        super(view);

        titleText = (TextView)view.findViewById(R.id.qagame_section_header_title);
    }

    public void setTitle(final String title) {
        titleText.setText(title);
    }
}
