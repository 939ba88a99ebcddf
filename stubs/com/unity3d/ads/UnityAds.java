package com.unity3d.ads;

import android.app.Activity;

/**
 * Plain stand-in for the Unity Ads rewarded-video SDK, which no registry here serves. It never
 * has a video ready and never reports one.
 */
public final class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public interface Listener {
        void onFinish(FinishState result);
    }

    private UnityAds() {
    }

    public static void initialize(Activity activity, Listener listener) {
    }

    public static void setActivity(Activity activity) {
    }

    public static boolean isReady() {
        return false;
    }

    public static void show() {
    }
}
