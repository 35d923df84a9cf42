package com.isseiaoki.simplecropview.callback;

import android.net.Uri;

/** Stand-in for SimpleCropView's SaveCallback: told how CropImageView's work ended. */
public interface SaveCallback {
    void onSuccess(Uri outputUri);

    void onError();
}
