/*
 * A RadioGroup that passes each new check to a list of selection listeners and then to one
 * transition listener. The transition listener hears onSelected for the checked child and
 * onDeselected for every other direct child. The group registers itself as its own checked-change
 * listener in both constructors. lastCheckedId filters out repeats, so each distinct selection is
 * dispatched once.
 */
package com.fenveria.lovequiz.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class EnhancedRadioGroup extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private ArrayList<SelectionListener> checkListeners = new ArrayList<>();
    private TransitionListener transitionListener = null;
    private int lastCheckedId = 0;

    public interface TransitionListener {
        void onDeselected(View v, int id);
        void onSelected(View v, int id);
    }

    public interface SelectionListener {
        void onChecked(RadioGroup group, View button, int id);
    }

    public EnhancedRadioGroup(Context context) {
        super(context);

        // This takes the group's single checked-change slot; a later setOnCheckedChangeListener
        // call would replace it and stop all dispatch from this class.
        setOnCheckedChangeListener(this);
    }

    public EnhancedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnCheckedChangeListener(this);
    }

    public void addSelectionListener(SelectionListener listener) {
        checkListeners.add(listener);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        dispatchCheckedChange(group, checkedId);
    }

    public void setTransitionListener(TransitionListener t) {
        transitionListener = t;
    }

    private void dispatchCheckedChange(RadioGroup group, int checkedId) {
        // Clearing the check (-1) dispatches nothing but resets lastCheckedId to 0; repeating the
        // current id is ignored. lastCheckedId starts
        // at 0, so the first positive id always dispatches. Null entries in the list are skipped.
        if(checkedId != lastCheckedId && checkedId > 0) {
            // Searches the group's hierarchy for the button, which listeners receive as the view
            // argument.
            View rb = findViewById(checkedId);

            for (int i = 0; i < checkListeners.size(); i++) {
                SelectionListener s = checkListeners.get(i);
                if (s != null)
                    s.onChecked(group, rb, checkedId);
            }

            if (transitionListener != null) {
                int childCount = getChildCount();
                // Only direct children are visited, and each one receives exactly one callback.
                for (int i = 0; i < childCount; i++) {
                    View vv = getChildAt(i);
                    if (vv != null) {
                        if(vv.getId() == checkedId)
                            transitionListener.onSelected(vv, vv.getId());
                        else
                            transitionListener.onDeselected(vv, vv.getId());
                    }
                }
            }

            // Stored only after dispatching, so each new id is compared against the last
            // dispatched selection.
            lastCheckedId = checkedId;
        } else if (checkedId < 0) {
            lastCheckedId = 0;
        }
    }
}
