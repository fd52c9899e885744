package com.kochava.tracker;

import android.content.Context;

/**
 * Stand-in for the Kochava Tracker SDK (a tracking service, not rebuilt): it only records that it
 * was started, and with which app GUID.
 */
public class Tracker {
    private static final Tracker instance = new Tracker();
    private volatile String appGuid;

    public static Tracker getInstance() {
        return instance;
    }

    public void startWithAppGuid(Context context, String appGuid) {
        this.appGuid = appGuid;
    }
}
