/*
 * Wraps the header of a question section: a status line, a question count and a button whose click
 * handler the binder supplies. The count arrives as a string, so any number formatting happens in
 * the caller.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class SelfQaHeaderViewHolder extends BaseViewHolder {
    private Button toQaGameButton;
    private TextView statusText;
    private TextView questionCountText;

    public SelfQaHeaderViewHolder(View itemView) {
        super(itemView);
        toQaGameButton = itemView.findViewById(R.id.profile_self_to_qagame);
        statusText = itemView.findViewById(R.id.profile_self_qa_header_status_text);
        questionCountText = itemView.findViewById(R.id.profile_self_qa_header_question_count);
    }

    public void setQuestionCount(String questionCount) {
        this.questionCountText.setText(questionCount);
    }

    public void setStatus(String text) {
        this.statusText.setText(text);
    }

    public void setToQaGameClickListener(View.OnClickListener clickListener) {
        this.toQaGameButton.setOnClickListener(clickListener);
    }
}
