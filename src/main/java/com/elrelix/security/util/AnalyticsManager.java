package com.elrelix.security.util;

import com.elrelix.security.ad.util.ThreadUtils;
import com.elrelix.security.channel.MethodChannelSender;

import java.util.HashMap;

/**
 * Sends analytics events to Flutter, each as a call of the method named by the event, through the
 * registered firebase/analytics channel.
 */
public class AnalyticsManager {
    public interface EventReporter {
        void report(String name, HashMap<String, Object> params);
    }

    private static final AnalyticsManager instance = new AnalyticsManager();

    /** The registered channel; null before registerChannel and after release. */
    public volatile MethodChannelSender analyticsInstance = null;
    public volatile EventReporter eventReporter = null;

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void registerChannel(MethodChannelSender sender) {
        analyticsInstance = sender;
        eventReporter = this::logEvent;
    }

    /**
     * The channel is read when the event runs on the main thread, so nothing is sent once release
     * has run.
     */
    public void logEvent(String name, HashMap<String, Object> params) {
        ThreadUtils.runOnMainThread(() -> {
            MethodChannelSender sender = analyticsInstance;
            if (sender != null) {
                sender.invokeFlutterMethod(name, params);
            }
        });
    }

    public void release() {
        analyticsInstance = null;
        eventReporter = null;
    }
}
