/*
 * Forwards traffic counters to a Flutter event stream. While a listener is attached, this object
 * observes the stats LiveData from StatsRepository and sends each TrafficCounter as a map;
 * onListen runs the base class before observing starts, while onCancel and dispose stop observing
 * before the base class runs.
 */
package com.elrelix.security.channel;

import android.app.Activity;

import androidx.lifecycle.Observer;

import com.elrelix.security.model.TrafficCounter;
import com.elrelix.security.repository.StatsRepository;
import com.elrelix.security.flutter.BaseEventChannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

/**
 * 通讯流量统计
 */
public class TrafficChannel extends BaseEventChannel implements Observer<TrafficCounter> {
  public TrafficChannel(BinaryMessenger messenger, String path, Activity activity) {
    super(messenger, path, activity);
  }

  @Override
  public void onChanged(TrafficCounter trafficCounter) {
    EventChannel.EventSink eventSink = getEventSink();
    // Values that arrive with no sink attached are dropped.
    if (eventSink == null) {
      return;
    }
    HashMap<String, Object> data = new HashMap<>();
    data.put("tx", trafficCounter.getBytesUp());
    data.put("rx", trafficCounter.getBytesDown());
    data.put("txTotal", trafficCounter.getPacketsUp());
    data.put("rxTotal", trafficCounter.getPacketsDown());
    eventSink.success(data);
  }

  @Override
  public void onCancel(Object o) {
    StatsRepository.getInstance(getContext()).observeStats().removeObserver(this);
    super.onCancel(o);
  }

  @Override
  public void onListen(Object o, EventChannel.EventSink eventSink) {
    super.onListen(o, eventSink);
    // observeForever ignores lifecycles, so the observer stays until removeObserver runs.
    StatsRepository.getInstance(getContext()).observeStats().observeForever(this);
  }

  @Override
  protected void dispose() {
    StatsRepository.getInstance(getContext()).observeStats().removeObserver(this);
    super.dispose();
  }
}
