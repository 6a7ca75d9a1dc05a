/*
 * Holds a RadioGroup row that a binder refills with one RadioButton per answer: clearAnswers, then
 * addAnswer for each option, then checkAnswer for the stored choice. The group allows at most one
 * checked button, and the ids passed to addAnswer are what checkAnswer and the group's checked id
 * refer to.
 */
package com.fenveria.lovequiz.viewholders;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

public class QaGameAnswerViewHolder extends RecyclerView.ViewHolder {
    private Context context;
    private LayoutInflater inflater;
    private RadioGroup answerGroup;

    public QaGameAnswerViewHolder(View itemView, LayoutInflater inflater, Context context) {
        super(itemView);

        this.context = context;
        this.inflater = inflater;
        this.answerGroup = itemView.findViewById(R.id.qagame_row_answer_container);

    }

    public void clearAnswers() {
        this.answerGroup.removeAllViews();
    }

    public RadioGroup getAnswerGroup() {
        return answerGroup;
    }

    public void addAnswer(String answer, int currentId, boolean isEnabled) {
        // Two dp converted to pixels with the screen density, for example 4 px at a density of
        // 2.0.
        int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
        this.context.getResources().getDisplayMetrics());

        RadioButton radioButton = (RadioButton) this.inflater.inflate(R.layout.qagame_row_answer, null);
        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT,
        RadioGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, marginPx, 0, marginPx);
        radioButton.setLayoutParams(layoutParams);
        radioButton.setText(answer);
        radioButton.setId(currentId);
        radioButton.setChecked(false);
        radioButton.setEnabled(isEnabled);

        this.answerGroup.addView(radioButton);
        // Clearing the group after each add keeps a freshly built list with nothing selected until
        // checkAnswer runs.
        this.answerGroup.clearCheck();
    }

    public void checkAnswer(int currentId) {
        this.answerGroup.clearCheck();
        this.answerGroup.check(currentId);
    }
}
