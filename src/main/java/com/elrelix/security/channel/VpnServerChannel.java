/*
 * Answers two Flutter queries against the core service reached through CoreServiceManager: the
 * current server config as JSON, and whether the service is connected. Each call waits for the
 * connect callback; a null service answers with an error or false.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.elrelix.security.model.TaskProgress;
import com.elrelix.security.model.ServerConfig;
import com.elrelix.security.core.CoreServiceManager;
import com.elrelix.security.flutter.BaseChannel;
import com.elrelix.security.ad.util.ThreadUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class VpnServerChannel extends BaseChannel {
  public VpnServerChannel(BinaryMessenger messenger, String path, Activity activity) {
    super(messenger, path, activity);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (TextUtils.equals(call.method, "getVpnServer")) {
      CoreServiceManager.getInstance(getActivity()).connect((service) -> {
        if (service == null) {
          result.error("", null, null);
          return;
        }
        // The remote call and JSON encoding run on a new thread; a RemoteException leaves json
        // null, which becomes an error on the main thread.
        new Thread(() -> {
          String jsonString = null;
          try {
            ServerConfig info = service.getInfo();
            // serializeNulls writes null fields as explicit JSON nulls, so every field appears in
            // the reply.
            Gson gson = new GsonBuilder().serializeNulls().create();
            jsonString = gson.toJson(info);
          } catch (RemoteException e) {
            e.printStackTrace();
          }

          // 发送到UI线程
          final String json = jsonString;
          ThreadUtils.runOnMainThread(() -> {
            if (json != null) {
              result.success(json);
            } else {
              result.error("", null, null);
            }
          });
        }).start();
      });
    } else if (TextUtils.equals(call.method, "isConnected")) {
      CoreServiceManager.getInstance(getActivity()).connect((service) -> {
        if (service == null) {
          result.success(Boolean.FALSE);
          return;
        }
        try {
          // Answered on the connect callback's thread; only state code 4 gives true, and a null
          // state or a RemoteException gives false.
          TaskProgress state = service.getState();
          if (state != null && state.getState() == 4) {
            result.success(Boolean.TRUE);
          } else {
            result.success(Boolean.FALSE);
          }
        } catch (RemoteException e) {
          result.success(Boolean.FALSE);
          e.printStackTrace();
        }
      });
    }
  }
}
