package com.fenveria.lovequiz.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the item lists the recycler adapters take. Each call returns a new list, because the
 * adapters append to it and keep it.
 */
public class Lists {

    /**
     * The values in key order.
     */
    public static ArrayList<Object> toList(SparseArray<?> items) {
        ArrayList<Object> list = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            list.add(items.valueAt(i));
        }
        return list;
    }

    public static ArrayList<Object> toItems(List<?> items) {
        return copyOf(items);
    }

    public static ArrayList<Object> copyOf(List<?> items) {
        return new ArrayList<Object>(items);
    }
}
