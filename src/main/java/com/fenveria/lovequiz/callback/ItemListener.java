package com.fenveria.lovequiz.callback;

import com.fenveria.lovequiz.model.MessageItem;

import java.util.ArrayList;

public interface ItemListener {

	/**
	 * Receives the current selection together with the number of selected items.
	 */
	public void onSelectionChanged(ArrayList<MessageItem> selectedItems, final int selectionCount);

}
