/*
 * Binds a multi-line text field inside a counter layout and forwards each edit to an optional
 * listener. The holder registers itself as the EditText's TextWatcher once, in the constructor, so
 * every text change reaches onTextChanged and then the listener, if one is set. This includes
 * changes made by setText. Because setMaxLength checks the counter state, setCounterEnabled(true)
 * has to run before it for a limit to take effect.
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

public class MultilineTextEditViewHolder extends BaseViewHolder implements TextWatcher {
    private EditText editText;
    private TextInputLayout counterLayout;
    private MultilineTextEditViewHolder.OnTextChangeListener textChangeListener;

    public MultilineTextEditViewHolder(View itemView) {
        super(itemView);
        counterLayout = itemView.findViewById(R.id.profile_edit_cell_multitext_text_counter);
        editText = itemView.findViewById(R.id.profile_self_edit_cell_text_multiline_value);
        editText.addTextChangedListener(this);
    }

    /**
     * After setting the text, moves the cursor to the end; a null text skips that step. Because
     * the watcher is already attached, this call also notifies the listener.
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
        // The limit is applied only when counterLayout.isCounterEnabled() is true. When applied, it
        // replaces any existing input filters.
        if (counterLayout.isCounterEnabled()) {
            counterLayout.setCounterMaxLength(length);
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(length)
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * count is the number of characters just inserted at start: typing one letter gives 1, and a
     * pure deletion gives 0. The listener receives the full current text along with it.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (textChangeListener != null) {
            textChangeListener.onTextChange(text.toString(), count);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * A new listener takes effect on the next edit; passing null stops forwarding.
     */
    public void setTextChangeListener(MultilineTextEditViewHolder.OnTextChangeListener listener) {
        this.textChangeListener = listener;
    }

    public interface OnTextChangeListener {
        void onTextChange(String text, int count);
    }
}
