/*
 * Binds a Flutter MethodChannel to one activity: the constructor creates the channel and makes
 * this object its call handler. Subclasses implement onMethodCall and use the activity or its
 * application context. After release clears the handler, calls on the channel no longer reach this
 * object.
 */
package com.elrelix.security.flutter;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * A method channel bound to one activity: it registers itself as the channel's handler.
 */
public abstract class BaseChannel implements MethodChannel.MethodCallHandler {
    private MethodChannel channel;
    private Activity activity;

    public BaseChannel(BinaryMessenger messenger, String name, Activity activity) {
        this.activity = activity;
        channel = new MethodChannel(messenger, name);
        channel.setMethodCallHandler(this);
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity.getApplicationContext();
    }

    public void release() {
        channel.setMethodCallHandler(null);
    }
}
