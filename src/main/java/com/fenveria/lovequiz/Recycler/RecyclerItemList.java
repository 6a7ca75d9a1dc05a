/*
 * Keeps an ordered list of item types and gives each added item the next view type number,
 * counting up from 1. An adapter can then look items up either by position or by view type.
 */
package com.fenveria.lovequiz.Recycler;

import java.util.ArrayList;

public class RecyclerItemList {
	
	private ArrayList<ItemType> items = new ArrayList<>();
	
	private int lastId = 0;

    public int getCount() {  
        return items.size();  
    }  
    
    /**
     * Scans in insertion order and skips null entries. Returns the first item whose view type
     * matches, or null when none does.
     */
    public ItemType findById(int viewType){
        ItemType item;
        for (int i = 0; i < items.size(); i++) {
            item = items.get(i);
            if (item != null) {
                if (item.getViewType() == viewType) {
                    return item;
                }
            }
        }
        return null;
    }

    protected int nextId() {
    	lastId = lastId + 1;
    	return lastId;
    }

    public void addItem(ItemType item) {
        item.setViewType(nextId());
        items.add(item);
    }

    public ItemType getItem(int position) {  
        // A negative position, a position past the end, or any position on an empty list returns
        // null instead of throwing.
        if (position < 0 || position >= items.size()) { return null; }
        	return items.get(position);  
    }  
	
}
