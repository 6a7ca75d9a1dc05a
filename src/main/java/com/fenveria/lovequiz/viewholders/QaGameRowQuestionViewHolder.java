/*
 * Binds a question row of the Q&A game list, holding one text view filled through setQuestion;
 * questionText has package access rather than private.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class QaGameRowQuestionViewHolder extends RecyclerView.ViewHolder {

	TextView questionText;

	public QaGameRowQuestionViewHolder(View itemView) {
		super(itemView);

		this.questionText = (TextView) itemView.findViewById(R.id.qagame_row_question_text);
	}

	public void setQuestion(String question) {
		this.questionText.setText(question);
	}
}
