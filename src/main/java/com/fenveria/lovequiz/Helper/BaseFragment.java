/*
 * Empty abstract base over the platform Fragment, adding no behavior.
 */
package com.fenveria.lovequiz.Helper;

import android.app.Fragment;

public abstract class BaseFragment extends Fragment
{
    public BaseFragment()
    {
    }
}
