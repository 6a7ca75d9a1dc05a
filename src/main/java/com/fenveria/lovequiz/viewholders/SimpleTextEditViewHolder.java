/*
 * Binds a single-line text field wrapped in a counter layout and forwards each edit to an optional
 * listener. The holder adds itself as the EditText's TextWatcher in the constructor, so text set
 * through setText also reaches the listener. For a length limit to apply, setCounterEnabled(true)
 * has to run before setMaxLength.
 */
package com.fenveria.lovequiz.viewholders;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.fenveria.lovequiz.R;
import com.fenveria.lovequiz.Recycler.BaseViewHolder;

public class SimpleTextEditViewHolder extends BaseViewHolder implements TextWatcher {
    private TextInputLayout counterLayout;
    private EditText editText;
    private OnTextChangeListener textChangeListener;

    /**
     * Receives the whole current text and the number of characters the edit inserted.
     */
    public interface OnTextChangeListener {
        void onTextChange(String text, int count);
    }

    public SimpleTextEditViewHolder(View itemView) {
        super(itemView);
        counterLayout = itemView.findViewById(R.id.profile_edit_cell_simple_text_counter);
        editText = itemView.findViewById(R.id.profile_self_edit_cell_text_value);
        editText.addTextChangedListener(this);
    }

    /**
     * Places the cursor after the last character; a null text leaves the selection unchanged. The
     * attached watcher also reports this change to the listener.
     */
    public void setText(String text) {
        editText.setText(text);
        if (text != null) {
            editText.setSelection(text.length());
        }
    }

    public void setCounterEnabled(boolean enabled) {
        counterLayout.setCounterEnabled(enabled);
    }

    public void setMaxLength(int length) {
        // The limit is applied only when counterLayout.isCounterEnabled() is true. Otherwise
        // neither the counter maximum nor the input filter changes.
        if (counterLayout.isCounterEnabled()) {
            counterLayout.setCounterMaxLength(length);
            // Replaces every existing filter with a single LengthFilter. For example, with length
            // 20, pasting 25 characters into an empty field keeps only the first 20.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (textChangeListener != null) {
            textChangeListener.onTextChange(text.toString(), count);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    public void setTextChangeListener(OnTextChangeListener listener) {
        this.textChangeListener = listener;
    }
}
