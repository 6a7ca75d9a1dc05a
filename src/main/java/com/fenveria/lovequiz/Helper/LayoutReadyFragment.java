/*
 * Calls onLayoutReady() once, after the fragment's view has gone through a global layout pass, so
 * subclasses can read measured sizes there. Subclasses must pass their root view to setView()
 * before onViewCreated runs, because only then is the global layout listener registered. The
 * context received in onAttach is kept and returned by getContext().
 */
package com.fenveria.lovequiz.Helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

public abstract class LayoutReadyFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener
{
    private View view;
    private boolean layoutDone = false;
    private ViewTreeObserver viewTreeObserver;
    private Context context;

    public synchronized void setView(View value)
    {
        this.view = value;
    }

    @Override
    public Context getContext()
    {
        // Null until onAttach has run.
        return this.context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        this.context = context;
        Activity activity = (Activity) context;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onGlobalLayout()
    {
        // Prefers the current view's observer over the stored one. Removal is attempted only on a
        // live observer, because a dead one throws IllegalStateException.
        ViewTreeObserver observer = this.view != null ? this.view.getViewTreeObserver() : this.viewTreeObserver;
        if (observer != null && observer.isAlive())
        {
            observer.removeOnGlobalLayoutListener(this);
        }

        // layoutDone is never reset, so onLayoutReady runs at most once per fragment instance,
        // even if the view is recreated.
        if (!this.layoutDone)
        {
            this.layoutDone = true;
            this.onLayoutReady();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The stored observer is never cleared, so the listener is added at most once per
        // instance.
        if (this.view != null && this.viewTreeObserver == null)
        {
            this.viewTreeObserver = this.view.getViewTreeObserver();

            if (this.viewTreeObserver != null && this.viewTreeObserver.isAlive())
            {
                this.viewTreeObserver.addOnGlobalLayoutListener(this);
            }
        }
    }

    public abstract void onLayoutReady();

    @Override
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
}
