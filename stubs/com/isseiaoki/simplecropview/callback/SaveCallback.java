// Stand-in for SimpleCropView's save callback (com.isseiaoki.simplecropview; not served here): told when CropImageView.saveAsync ends.
package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

public interface SaveCallback {
    void onSuccess(Uri uri);

    void onError(Throwable e);
}
