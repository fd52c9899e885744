/*
 * Streams task progress to Flutter. While a listener is attached, the channel observes the
 * LiveData from CounterRepository.observeCounters() and turns each TaskProgress into a map.
 * Cancelling or disposing the channel removes it as an observer again.
 */
package com.elrelix.security.channel;

import android.app.Activity;

import androidx.lifecycle.Observer;

import com.elrelix.security.repository.CounterRepository;
import com.elrelix.security.flutter.BaseEventChannel;
import com.elrelix.security.model.TaskProgress;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class TaskStateChannel extends BaseEventChannel implements Observer<TaskProgress> {

    public TaskStateChannel(BinaryMessenger messenger, String name, Activity activity) {
        super(messenger, name, activity);
    }

    @Override
    protected void dispose() {
        CounterRepository.getInstance(getActivity()).observeCounters().removeObserver(this);
        super.dispose();
    }

    @Override
    public void onChanged(TaskProgress task) {
        // Updates that arrive while no sink is set are dropped.
        EventChannel.EventSink eventSink = getEventSink();
        if(eventSink == null) {
            return;
        }
        // The keys "state", "error_code" and "progress" are what the Dart side reads, and each
        // event gets a fresh map.
        Map<String, Object> map = new HashMap<>();
        map.put("state", task.getState());
        map.put("error_code", task.getErrorCode());
        map.put("progress", task.getProgress());
        eventSink.success(map);
    }

    @Override
    public void onCancel(Object o) {
        // Mirrors dispose, so the observer is removed whichever of the two runs.
        CounterRepository.getInstance(getActivity()).observeCounters().removeObserver(this);
        super.onCancel(o);
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        // super.onListen runs first so the sink exists before this channel is handed to
        // observeCounters().observeForever.
        super.onListen(o, eventSink);
        CounterRepository.getInstance(getActivity()).observeCounters().observeForever(this);
    }
}
