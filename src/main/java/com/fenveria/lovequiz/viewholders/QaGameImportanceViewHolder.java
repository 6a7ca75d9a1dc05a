/*
 * Wraps a three-way importance choice held in an EnhancedRadioGroup with low, normal and high
 * buttons; a color transition listener is attached once at construction. A binder either restores
 * a stored level with setImportance or falls back to resetImportance, and can lock the choice with
 * setOptionsEnabled, which disables the three buttons one by one.
 */
package com.fenveria.lovequiz.viewholders;

import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.fenveria.lovequiz.CustomViews.EnhancedRadioGroup;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.transition.Transitions;

public class QaGameImportanceViewHolder extends RecyclerView.ViewHolder {
    private EnhancedRadioGroup importanceGroup;
    private RadioButton lowButton;
    private RadioButton normalButton;
    private RadioButton highButton;

    public QaGameImportanceViewHolder(View itemView) {
        super(itemView);
        this.importanceGroup = itemView.findViewById(R.id.qagame_row_importance);
        this.lowButton = itemView.findViewById(R.id.qagame_row_importance_low);
        this.normalButton = itemView.findViewById(R.id.qagame_row_importance_normal);
        this.highButton = itemView.findViewById(R.id.qagame_row_importance_high);

        this.importanceGroup.setTransitionListener(Transitions.newColorListener());
    }

    public EnhancedRadioGroup getImportanceGroup() {
        return importanceGroup;
    }

    public void resetImportance() {
        // Clearing first drops whatever button was checked before the normal button is checked as
        // the default.
        this.importanceGroup.clearCheck();
        this.importanceGroup.check(R.id.qagame_row_importance_normal);
    }

    public void setOptionsEnabled(boolean enabled) {
        this.lowButton.setEnabled(enabled);
        this.normalButton.setEnabled(enabled);
        this.highButton.setEnabled(enabled);
    }

    public void setImportance(int activeImportance) {
        this.importanceGroup.clearCheck();

        // Levels map 1 to low, 2 to normal and 3 to high; any other value leaves the group cleared
        // with no button checked.
        switch(activeImportance) {
            case 1:
                this.importanceGroup.check(R.id.qagame_row_importance_low);
                break;
            case 2:
                this.importanceGroup.check(R.id.qagame_row_importance_normal);
                break;
            case 3:
                this.importanceGroup.check(R.id.qagame_row_importance_high);
                break;
        }
    }
}
