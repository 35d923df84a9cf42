package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

/** Stand-in for SimpleCropView's CropCallback: told how CropImageView's work ended. */
public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError();
}
