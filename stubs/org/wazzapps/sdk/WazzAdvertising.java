package org.wazzapps.sdk;

import android.app.Activity;

/** Plain stand-in for the WazzApps advertising SDK (no registry here serves it): no ad is ever ready. */
public class WazzAdvertising {
    public WazzAdvertising(Activity activity) {
    }

    public void loadAd() {
    }

    public boolean isAdReady() {
        return false;
    }

    public void showAd() {
    }
}
