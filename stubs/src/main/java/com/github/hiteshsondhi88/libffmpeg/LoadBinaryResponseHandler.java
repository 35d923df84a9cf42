package com.github.hiteshsondhi88.libffmpeg;

/** Stand-in for FFmpeg for Android's handler: told how FFmpeg.loadBinary went. */
public interface LoadBinaryResponseHandler {
    void onStart();

    void onFailure();

    void onSuccess();

    void onFinish();
}
