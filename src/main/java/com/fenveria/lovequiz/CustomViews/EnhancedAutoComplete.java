/*
 * An AutoCompleteTextView that reports each finished text edit to one optional listener, along
 * with whether the text is long enough to filter. Each constructor registers the view as a
 * TextWatcher on its own text. The view keeps its own threshold, which replaces the widget's
 * built-in one in enoughToFilter and getThreshold.
 */
package com.fenveria.lovequiz.CustomViews;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EnhancedAutoComplete extends AutoCompleteTextView implements TextWatcher {

    /**
     * Starts at 0, so even empty text counts as enough to filter.
     */
    private int threshold = 0;
    private AutoCompleteChangeListener changeListener;

    public interface AutoCompleteChangeListener {
        void onFilterChanged(Editable s, boolean enoughToFilter);
    }

    public EnhancedAutoComplete(Context context) {
        super(context);
        registerListener();
    }

    private void registerListener() {
        this.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit; with no listener set, the change is ignored here.
        if(changeListener != null)
            changeListener.onFilterChanged(s, enoughToFilter());
    }

    @Override
    public boolean enoughToFilter() {
        // Example: with threshold 2 this returns false for "a" and true for "ab".
        return getText().length() >= threshold;
    }

    @Override
    public int getThreshold() {
        return threshold;
    }

    public void setAutoCompleteChangeListener(AutoCompleteChangeListener t){
        changeListener = t;
    }

    @Override
    public void setThreshold(int threshold) {
        // Negative values are clamped, so -3 is stored as 0.
        this.threshold = threshold < 0 ? 0 : threshold;
    }

    public EnhancedAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerListener();
    }

    public EnhancedAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerListener();
    }
}
