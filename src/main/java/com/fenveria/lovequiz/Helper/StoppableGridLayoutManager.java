package com.fenveria.lovequiz.Helper;

import androidx.recyclerview.widget.GridLayoutManager;

public class StoppableGridLayoutManager extends GridLayoutManager
{
    private boolean scrollEnabled;

    /**
     * Returns false whenever scrollEnabled is false; otherwise returns the superclass result.
     */
    @Override
    public boolean b()
    {
        return scrollEnabled && super.b();
    }

    protected StoppableGridLayoutManager()
    {
        super(null, 0);
    }
}
