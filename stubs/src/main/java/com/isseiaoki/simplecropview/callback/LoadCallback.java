package com.isseiaoki.simplecropview.callback;

/** Stand-in for SimpleCropView's LoadCallback: told how CropImageView's work ended. */
public interface LoadCallback {
    void onSuccess();

    void onError();
}
