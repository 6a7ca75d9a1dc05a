package com.fenveria.lovequiz.Helper;

import android.content.Context;

import com.fenveria.lovequiz.model.CropRequest;

/**
 * The image picker of Dispatcher2 under the name the onboarding photo step uses.
 */
public class Dispatcher extends Dispatcher2 {

    public Dispatcher(Context context) {
        super(context);
    }

    public void dispatch(CropRequest request) {
        pickImage(request);
    }
}
