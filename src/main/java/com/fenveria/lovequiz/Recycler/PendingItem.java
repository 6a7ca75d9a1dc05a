/*
 * Holds an item that the adapter toggles in or out of its list, with an anchor choosing insertion
 * at the header count or at the end. It also holds a position the adapter records when inserting
 * or removing a footer.
 */
package com.fenveria.lovequiz.Recycler;

public class PendingItem {
    private Object item;

    private Anchor anchor;

    private int position;

    private PendingItem(Object obj, Anchor anc) {
        anchor = anc;
        item = obj;
    }

    public static PendingItem create(Object obj, Anchor anc) {
        return new PendingItem(obj, anc);
    }

    public int getPosition() {
        return position;
    }

    public Anchor getAnchor() {
        return anchor;
    }

    public Object getItem() {
        return item;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public enum Anchor {START, END}
}
