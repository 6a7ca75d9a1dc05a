/*
 * Pairs an item class with an int view type, which is 0 until setViewType runs. Matching is by
 * exact class equality, so subclasses of the registered class do not match.
 */
package com.fenveria.lovequiz.Recycler;

public class ItemType {
    private Class itemClass;
    private int viewType;

    private ItemType(Class clazz) {
        itemClass = clazz;
        clazz.getSimpleName();
    }

    public static ItemType create(Class clazz) {
        return new ItemType(clazz);
    }

    public void setViewType(int type) {
        viewType = type;
    }

    public boolean matchesClass(Class clazz) {
        return itemClass.equals(clazz);
    }

    public int getViewType() {
        return viewType;
    }
}
