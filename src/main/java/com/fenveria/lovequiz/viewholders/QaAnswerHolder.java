/*
 * Binds one question-and-answer pair to two text views that the constructor looks up once. The
 * item view is kept and exposed through getItemView, so callers attach listeners or other changes
 * to the row themselves; this holder has no listener setter.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class QaAnswerHolder extends BaseViewHolder {

    /* Views */
    private View itemView;
    private TextView questionText;
    private TextView answerText;

    public QaAnswerHolder(final View view) {
        super(view);

        /* Save itemView reference */
        this.itemView = view;

        questionText = (TextView)view.findViewById(R.id.qagame_answer_list_item_question);
        answerText = (TextView)view.findViewById(R.id.qagame_answer_list_item_answer);
    }

    public View getItemView() {
        return this.itemView;
    }

    public void setAnswer(String answer) {
        answerText.setText(answer);
    }

    public void setQuestion(String question) {
        questionText.setText(question);
    }

}
