/*
 * Linear layout manager that reports horizontal scrolling as possible only when scrollEnabled is
 * true and the base class also allows it.
 */
package com.fenveria.lovequiz.Helper;

import androidx.recyclerview.widget.LinearLayoutManager;

public class StoppableLinearLayoutManager extends LinearLayoutManager
{
    private boolean scrollEnabled;

    @Override
    public boolean canScrollHorizontally()
    {
        return scrollEnabled && super.canScrollHorizontally();
    }

    protected StoppableLinearLayoutManager()
    {
        super(null);
    }
}
