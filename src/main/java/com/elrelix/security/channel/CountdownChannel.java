/*
 * Streams countdown seconds to Flutter over an event channel. setCountdownSeconds writes into a
 * MutableLiveData, and while a Flutter listener is attached the channel observes it forever and
 * forwards each value to the event sink. Cancelling or disposing removes the observer.
 */
package com.elrelix.security.channel;

import android.app.Activity;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.elrelix.security.flutter.BaseEventChannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

public class CountdownChannel extends BaseEventChannel implements Observer<Integer> {

    /**
     * LiveData keeps its last value, so a listener attached later gets the current count as soon
     * as observeForever runs.
     */
    private MutableLiveData<Integer> liveData = new MutableLiveData<>();

    public CountdownChannel(BinaryMessenger messenger, String name, Activity activity) {
        super(messenger, name, activity);
    }

    @Override
    protected void dispose() {
        liveData.removeObserver(this);
        super.dispose();
    }

    @Override
    public void onChanged(Integer seconds) {
        EventChannel.EventSink eventSink = getEventSink();
        // Values that arrive while no sink is set are dropped, not queued.
        if(eventSink == null) {
            return;
        }
        eventSink.success(seconds);
    }

    public void setCountdownSeconds(int seconds) {
        // LiveData.setValue must be called on the main thread, so callers have to post there
        // first.
        liveData.setValue(seconds);
    }

    @Override
    public void onCancel(Object o) {
        liveData.removeObserver(this);
        super.onCancel(o);
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        // super.onListen runs first so the sink is set before liveData.observeForever gets this channel.
        super.onListen(o, eventSink);
        liveData.observeForever(this);
    }
}
