package org.wazzapps.sdk;

/** Plain stand-in for the WazzApps SDK's tracked-activity interface. */
public interface WazzTrackedActivity {
    String getActivityName();
}
