/*
 * Callback receiving selection updates (indices, items, count), an on/off toggle and a
 * confirmation.
 */
package com.fenveria.lovequiz.callback;

import java.util.ArrayList;

public interface SelectionListener {
	void onSelectionChanged(ArrayList<Integer> indices, ArrayList<?> items, int selectedCount);

	void onToggle(boolean active);

	void onConfirm();
}
