/*
 * Forwards VPN status events to a Flutter event stream by observing the status LiveData from
 * ServiceStateRepository only while a listener is attached. Each StatusInfo becomes a map and
 * values with no sink are dropped; the observer is removed in onCancel and dispose before the base
 * class runs.
 */
package com.elrelix.security.channel;

import android.app.Activity;

import androidx.lifecycle.Observer;

import com.elrelix.security.model.StatusInfo;
import com.elrelix.security.repository.ServiceStateRepository;
import com.elrelix.security.flutter.BaseEventChannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

/**
 * VPN Event事件侦听器
 */
public class VpnEventChannel extends BaseEventChannel implements Observer<StatusInfo> {
  public VpnEventChannel(BinaryMessenger messenger, String path, Activity activity) {
    super(messenger, path, activity);
  }

  @Override
  public void onChanged(StatusInfo info) {
    EventChannel.EventSink eventSink = getEventSink();
    if (eventSink == null) {
      return;
    }
    HashMap<String, Object> data = new HashMap<>();
    // Code, message and detail are renamed to event, node and address for Flutter.
    data.put("event", info.getCode());
    data.put("node", info.getMessage());
    data.put("address", info.getDetail());
    eventSink.success(data);
  }

  @Override
  public void onCancel(Object o) {
    ServiceStateRepository.getInstance(getContext()).observeStatus().removeObserver(this);
    super.onCancel(o);

  }

  @Override
  public void onListen(Object o, EventChannel.EventSink eventSink) {
    super.onListen(o, eventSink);
    // observeForever keeps this registered regardless of lifecycle.
    ServiceStateRepository.getInstance(getContext()).observeStatus().observeForever(this);
  }

  @Override
  protected void dispose() {
    ServiceStateRepository.getInstance(getContext()).observeStatus().removeObserver(this);
    super.dispose();
  }
}
