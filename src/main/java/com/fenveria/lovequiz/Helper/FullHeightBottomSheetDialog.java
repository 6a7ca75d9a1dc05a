/*
 * Hooks into the dialog's show event so that the collapsed state reveals the whole sheet: the
 * measured sheet height becomes the peek height, and the surrounding layout is then asked to lay
 * out again. The dialog registers itself as its own show listener, so calling setOnShowListener
 * elsewhere replaces this behavior.
 */
package com.fenveria.lovequiz.Helper;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenveria.lovequiz.R;

/**
 * Bottom sheet dialog that passes the measured sheet height to its behavior once shown.
 */
public class FullHeightBottomSheetDialog extends BottomSheetDialog implements DialogInterface.OnShowListener
{

    public FullHeightBottomSheetDialog(Context context)
    {
        super(context);
        setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);

        // If the sheet or its parent cannot be found, the default peek height is kept.
        if (bottomSheet == null)
        {
            return;
        }

        ViewParent rootCandidate = bottomSheet.getParent();

        if (rootCandidate == null)
        {
            return;
        }

        // This cast expects the Material layout's CoordinatorLayout as the sheet's parent, and it
        // throws ClassCastException for any other type. Requesting layout on the coordinator's
        // parent applies the new peek height.
        CoordinatorLayout root = (CoordinatorLayout) rootCandidate;
        int height = bottomSheet.getHeight();

        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(height);

        root.getParent().requestLayout();
    }
}
