/*
 * Runs on the UI thread after a failed avatar download and sets the gender placeholder on the
 * callback's row. A gender other than MALE or FEMALE sets nothing, leaving the image as it was
 * reset during binding.
 */
package com.fenveria.lovequiz.adapter;

import com.fenveria.lovequiz.R;

class DefaultAvatarRunnable implements Runnable {

    final AvatarLoadCallback callback;

    DefaultAvatarRunnable(AvatarLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (callback.user.getGender()) {
            case MALE:
                callback.holder.setAvatarDrawable(
                        callback.adapter.context.getResources().getDrawable(R.drawable.ic_no_image_male));
                break;
            case FEMALE:
                callback.holder.setAvatarDrawable(
                        callback.adapter.context.getResources().getDrawable(R.drawable.ic_no_image_female));
                break;
        }
    }
}
