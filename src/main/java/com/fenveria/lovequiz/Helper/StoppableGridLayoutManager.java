/*
 * Single-span grid layout manager that allows vertical scrolling only while scrollEnabled is true
 * and the base class also allows it.
 */
package com.fenveria.lovequiz.Helper;

import androidx.recyclerview.widget.GridLayoutManager;

public class StoppableGridLayoutManager extends GridLayoutManager
{
    private boolean scrollEnabled;

    @Override
    public boolean canScrollVertically()
    {
        return scrollEnabled && super.canScrollVertically();
    }

    protected StoppableGridLayoutManager()
    {
        super(null, 1);
    }
}
