/*
 * Nothing reaches Flurry's service, unlike the real SDK: events and errors only go to the log,
 * every builder setting is ignored, and build starts no session.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Flurry analytics SDK: nothing is sent, events and errors go to the log. */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String event) {
        Log.i(TAG, "event: " + event);
    }

    public static void onError(String errorId, String message, Throwable error) {
        Log.e(TAG, errorId + ": " + message, error);
    }

    public static void onError(String errorId, String message, String errorClass) {
        Log.e(TAG, errorId + ": " + message + " " + errorClass);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int level) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.i(TAG, "session " + apiKey);
        }
    }
}
