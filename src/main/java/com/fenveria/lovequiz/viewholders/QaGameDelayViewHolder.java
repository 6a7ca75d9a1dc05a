/*
 * Shows one text line for a delay that the binder passes in as an already formatted string; the
 * view is found once in the constructor.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class QaGameDelayViewHolder extends RecyclerView.ViewHolder {
    private TextView delayText;

    public QaGameDelayViewHolder(View itemView) {
        super(itemView);

        delayText = itemView.findViewById(R.id.qagame_answer_delay_text);
    }

    public void setDelay(String delay) {
        delayText.setText(delay);
    }
}
