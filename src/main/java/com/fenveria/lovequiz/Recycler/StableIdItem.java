/*
 * Base for items that ItemDiffCallback compares by string id instead of through ItemCallback.
 */
package com.fenveria.lovequiz.Recycler;

public abstract class StableIdItem {
    public StableIdItem() {
        getStableId();
    }

    public abstract String getStableId();
}
