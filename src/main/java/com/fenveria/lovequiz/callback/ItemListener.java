package com.fenveria.lovequiz.callback;

import com.fenveria.lovequiz.model.MessageItem;

import java.util.ArrayList;

public interface ItemListener {

	/**
	 * Receives the whole list together with the clicked position in it.
	 */
	public void onItemClicked(ArrayList<MessageItem> messageItems, final int index);

}
