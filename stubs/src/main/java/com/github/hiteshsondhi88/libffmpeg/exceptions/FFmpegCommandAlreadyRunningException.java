package com.github.hiteshsondhi88.libffmpeg.exceptions;

/** Stand-in for the exception of FFmpeg for Android of the same name. */
public class FFmpegCommandAlreadyRunningException extends Exception {
    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
