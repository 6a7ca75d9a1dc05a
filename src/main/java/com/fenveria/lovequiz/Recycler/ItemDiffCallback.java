/*
 * Adapts an old and a new item list to DiffUtil. Pairs that are both StableIdItem are judged by
 * their string ids for both identity and contents; any other pair is delegated to the adapter's
 * ItemCallback. Both lists are held by reference, so neither may change while calculateDiff runs.
 */
package com.fenveria.lovequiz.Recycler;

import java.util.ArrayList;

public class ItemDiffCallback extends androidx.recyclerview.widget.DiffUtil.Callback {
    private ArrayList<Object> oldItems;
    private ArrayList<Object> newItems;
    private BaseRecyclerAdapter.ItemCallback callback;

    public ItemDiffCallback(ArrayList<Object> oldList, ArrayList<Object> newList, BaseRecyclerAdapter.ItemCallback itemCallback) {
        oldItems = oldList;
        newItems = newList;
        callback = itemCallback;
    }

    public int getNewListSize() {
        return newItems.size();
    }

    public int getOldListSize() {
        return oldItems.size();
    }

    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldItems.get(oldItemPosition);
        Object newItem = newItems.get(newItemPosition);

        // For two stable-id items, equal ids also count as equal contents, so content changes
        // under one id are not reported. A null old id throws NullPointerException.
        if (oldItem instanceof StableIdItem && newItem instanceof StableIdItem) {
            String oldItemId = ((StableIdItem) oldItem).getStableId();
            String newItemId = ((StableIdItem) newItem).getStableId();
            return oldItemId.equals(newItemId);
        } else {
            return callback.areContentsTheSame(oldItem, newItem);
        }
    }

    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldItems.get(oldItemPosition);
        Object newItem = newItems.get(newItemPosition);

        // A StableIdItem paired with a plain item falls through to the callback, which must then
        // handle the mixed pair.
        if (oldItem instanceof StableIdItem && newItem instanceof StableIdItem) {
            String oldItemId = ((StableIdItem) oldItem).getStableId();
            String newItemId = ((StableIdItem) newItem).getStableId();
            return oldItemId.equals(newItemId);
        } else {
            return callback.areItemsTheSame(oldItem, newItem);
        }
    }
}
