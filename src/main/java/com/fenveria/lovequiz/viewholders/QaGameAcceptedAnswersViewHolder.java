/*
 * Holds a row whose container is filled at bind time with one inflated CheckBox per answer option.
 * A binder calls clearAnswers, then addAnswer for each option in order, then setCheckedAnswers;
 * since checking goes by child position, the order of addAnswer calls decides which box each
 * listed number ticks.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.R;

import java.util.ArrayList;

public class QaGameAcceptedAnswersViewHolder extends RecyclerView.ViewHolder {
    private LayoutInflater inflater;
    private LinearLayout answerContainer;

    public QaGameAcceptedAnswersViewHolder(View itemView, LayoutInflater inflater) {
        super(itemView);
        this.inflater = inflater;
        this.answerContainer = itemView.findViewById(R.id.qagame_row_accepted_answer_container);
    }

    private int getAnswerCount() {
        return this.answerContainer.getChildCount();
    }

    private CheckBox getAnswerAt(int index) {
        return (CheckBox) this.answerContainer.getChildAt(index);
    }

    public void clearAnswers() {
        this.answerContainer.removeAllViews();
    }

    public CheckBox addAnswer(String label, int id) {
        // Inflating with a null parent leaves the layout's own root params unapplied, so addView
        // gives the box default params from the container.
        CheckBox checkBox = (CheckBox) this.inflater.inflate(R.layout.qagame_row_accepted_answer, null);

        checkBox.setText(label);
        checkBox.setId(id);

        this.answerContainer.addView(checkBox);

        return checkBox;
    }

    public void setCheckedAnswers(ArrayList<Integer> checkedIds) {
        // Each answer is checked if its position is contained in the list
        for (int i = 0; i < getAnswerCount(); i++) {
            CheckBox checkBox = getAnswerAt(i);
            // Example: after three addAnswer calls, a list of [0, 2] checks the first and third
            // boxes whatever ids they were given.
            checkBox.setChecked(checkedIds.contains(i));
        }
    }
}
