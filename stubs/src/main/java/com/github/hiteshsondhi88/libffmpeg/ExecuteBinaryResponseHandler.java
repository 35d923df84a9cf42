package com.github.hiteshsondhi88.libffmpeg;

/**
 * Stand-in for FFmpeg for Android's handler: told on the main thread how FFmpeg.execute goes;
 * onProgress gets each line ffmpeg prints, onSuccess or onFailure all of them.
 */
public interface ExecuteBinaryResponseHandler {
    void onStart();

    void onProgress(String message);

    void onFailure(String message);

    void onSuccess(String message);

    void onFinish();
}
