package com.elrelix.security.channel;

import android.app.Activity;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.elrelix.security.flutter.BaseEventChannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

/**
 * Event channel that streams the VPN on/off flag kept in its own liveData.
 */
public class VpnStateChannel extends BaseEventChannel implements Observer<Boolean> {

    private MutableLiveData<Boolean> liveData = new MutableLiveData<>();

    public VpnStateChannel(BinaryMessenger messenger, String name, Activity activity) {
        super(messenger, name, activity);
    }

    @Override
    protected void dispose() {
        // Both here and in onCancel the channel passes itself to liveData.removeObserver, so either path
        // detaches it.
        liveData.removeObserver(this);
        super.dispose();
    }

    public void notifyActive() {
        liveData.setValue(true);
    }

    public void notifyInactive() {
        liveData.setValue(false);
    }

    @Override
    public void onChanged(Boolean aBoolean) {
        // Values that arrive while no Flutter listener is attached are dropped.
        EventChannel.EventSink eventSink = getEventSink();
        if(eventSink == null) {
            return;
        }
        eventSink.success(aBoolean);
    }

    @Override
    public void onCancel(Object o) {
        liveData.removeObserver(this);
        super.onCancel(o);
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        // super.onListen runs first so the sink is in place before liveData.observeForever receives this
        // channel.
        super.onListen(o, eventSink);
        liveData.observeForever(this);
    }
}
