/*
 * Counts list-update notifications and forwards each insert, move, removal or change to the
 * matching abstract hook. consumeChanges reports whether anything arrived since its previous call
 * and resets the counts, so a batch can be dispatched into this callback and then checked once.
 */
package com.fenveria.lovequiz.Recycler;

import androidx.recyclerview.widget.ListUpdateCallback;

public abstract class AdapterChangeTracker implements ListUpdateCallback {

    private int moveCount = 0;
    private int removeCount = 0;
    private int insertCount = 0;
    private int updateCount = 0;

    /**
     * Returns true if any counter is positive, then zeroes all four. Two calls in a row therefore
     * return true, then false.
     */
    public boolean consumeChanges(){
        boolean result = moveCount > 0 || removeCount > 0 || insertCount > 0 || updateCount > 0;
        moveCount = 0;
        removeCount = 0;
        insertCount = 0;
        updateCount = 0;
        return result;
    }

    @Override
    public void onInserted(int positionStart, int itemCount) {
        insertCount++;
        onItemsInserted(positionStart,itemCount);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        moveCount++;
        onItemsMoved(fromPosition,toPosition);
    }

    /**
     * Removals and changes add itemCount, while inserts and moves add one per call. onRemoved(3,
     * 0) leaves the count unchanged, and on its own it would make consumeChanges return false.
     */
    @Override
    public void onRemoved(int positionStart, int itemCount) {
        removeCount += itemCount;
        onItemsRemoved(positionStart, itemCount);
    }

    @Override
    public void onChanged(int positionStart, int itemCount, Object payload) {
        updateCount += itemCount;
        onItemsUpdated(positionStart,itemCount,payload);
    }

    public abstract void onItemsUpdated(int positionStart, int itemCount, Object payload);
    public abstract void onItemsInserted(int positionStart, int itemCount);
    public abstract void onItemsMoved(int fromPosition, int toPosition);
    public abstract void onItemsRemoved(int positionStart, int itemCount);
}
