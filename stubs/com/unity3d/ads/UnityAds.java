package com.unity3d.ads;

import android.app.Activity;

/**
 * Plain stand-in for the Unity Ads rewarded-video SDK, which no registry here serves. It never
 * has a video ready and never reports one finished by itself; only a test's own call to
 * {@link #finish} makes it report a result to the listener.
 */
public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public interface Listener {
        void onFinish(FinishState result);
    }

    private static Listener listener;

    private UnityAds() {
    }

    public static void initialize(Activity activity, Listener listener) {
        UnityAds.listener = listener;
    }

    public static void setActivity(Activity activity) {
    }

    public static boolean isReady() {
        return false;
    }

    public static void show() {
    }

    /** For tests only: reports a video ended with the given result. */
    public static void finish(FinishState result) {
        if (listener != null) listener.onFinish(result);
    }
}
