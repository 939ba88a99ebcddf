package com.mireza.makeup;

import android.app.Activity;

import com.unity3d.ads.UnityAds;

/**
 * Rewarded video that unlocks a category: a video watched to the end calls
 * {@link UnityAdCallback#onOpenLock()}; a skipped one, or none ready, unlocks nothing.
 */
public class UnityAd implements UnityAds.Listener {
	private final Activity activity;
	private UnityAdCallback callback;

	public UnityAd(Activity activity) {
		this.activity = activity;
		UnityAds.initialize(activity, this);
	}

	public void setCallback(UnityAdCallback callback) {
		this.callback = callback;
	}

	public void show() {
		if (UnityAds.isReady()) UnityAds.show();
	}

	public void onResume() {
		UnityAds.setActivity(activity);
	}

	@Override
	public void onFinish(UnityAds.FinishState result) {
		if (result == UnityAds.FinishState.COMPLETED && callback != null) callback.onOpenLock();
	}

	public interface UnityAdCallback {
		void onOpenLock();
	}
}
