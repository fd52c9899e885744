/*
 * Binds a Flutter EventChannel to one activity and keeps the sink Flutter hands over while a
 * listener is subscribed. Subclasses send through getEventSink, which is null before onListen,
 * after onCancel and after dispose, so each send needs a null check.
 */
package com.elrelix.security.flutter;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * An event channel bound to one activity: it keeps the Flutter listener's sink between onListen
 * and onCancel.
 */
public abstract class BaseEventChannel implements EventChannel.StreamHandler {
    private EventChannel channel;
    private Activity activity;
    /**
     * Set only by onListen; if Flutter listens again, the new sink replaces the old one.
     */
    private EventChannel.EventSink eventSink;

    public BaseEventChannel(BinaryMessenger messenger, String name, Activity activity) {
        this.activity = activity;
        channel = new EventChannel(messenger, name);
        channel.setStreamHandler(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity.getApplicationContext();
    }

    public EventChannel.EventSink getEventSink() {
        return eventSink;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
        eventSink = null;
    }

    /**
     * Clears the sink first, then detaches the handler, so later getEventSink calls return null.
     */
    protected void dispose() {
        eventSink = null;
        channel.setStreamHandler(null);
    }
}
