/*
 * Wraps the footer row of skip and answer buttons; the binder attaches handlers through the
 * getters and can hide the skip button, which then takes no space since GONE is used.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class QaGameFooterViewHolder extends RecyclerView.ViewHolder {
    private Button skipButton;
    private Button answerButton;

    public QaGameFooterViewHolder(View itemView) {
        super(itemView);

        skipButton = itemView.findViewById(R.id.qagame_row_footer_skip_button);
        answerButton = itemView.findViewById(R.id.qagame_row_footer_answer_button);
    }

    public Button getAnswerButton() {
        return answerButton;
    }

    public Button getSkipButton() {
        return skipButton;
    }

    public void setSkipVisible(boolean visible) {
        skipButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
