/*
 * Handles VPN control calls from Flutter. startVpn parses the JSON "detail" string into VpnConfig
 * on a worker thread. Then, on the main thread, it starts the VPN with the parsed server list,
 * pushes false to the state channel and replies with whether the start succeeded. The other three
 * calls go synchronously to CoreServiceLauncher and reply with its boolean.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.elrelix.security.core.device.CoreServiceLauncher;
import com.elrelix.security.flutter.BaseChannel;
import com.elrelix.security.util.Logger;
import com.elrelix.security.ad.util.ThreadUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class VpnChannelHandler extends BaseChannel {

    private static final String TAG = VpnChannelHandler.class.getSimpleName();

    /**
     * Shared with the caller, which also registers it as an event channel; startVpn writes to it
     * on the main thread, as LiveData.setValue requires.
     */
    private VpnStateChannel stateChannel;

    public VpnChannelHandler(BinaryMessenger messenger, String name, Activity activity, VpnStateChannel stateChannel) {
        super(messenger, name, activity);
        this.stateChannel = stateChannel;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // The config JSON is parsed on a new thread, and the reply is sent back through
        // ThreadUtils.runOnMainThread.
        if(TextUtils.equals(call.method, "startVpn")) {
            final String detail = call.argument("detail");
            Thread thread = new Thread(() -> {
                VpnConfig config;
                try {
                    // serializeNulls only affects writing JSON, not this parse. Gson returns null
                    // for a null detail, and malformed JSON throws and is caught below.
                    config = new GsonBuilder()
                            .serializeNulls()
                            .create()
                            .fromJson(detail, VpnConfig.class);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    config = null;
                }

                // A final copy, because the lambda cannot capture config, which is assigned twice.
                VpnConfig finalConfig = config;
                ThreadUtils.runOnMainThread(() -> {
                    if(finalConfig == null) {
                        result.error("", null, null);
                        return;
                    }

                    // Logs the server count, with 0 when the list is missing.
                    Logger.log(TAG, "startVpn@"
                            + (finalConfig.vpnServerList == null ? 0 : finalConfig.vpnServerList.size()));

                    boolean started = CoreServiceLauncher.startVpn(getActivity(), finalConfig.vpnServerList);
                    // Sent whether or not the start succeeded.
                    stateChannel.notifyInactive();
                    result.success(started);
                });
            });
            thread.start();
        } else if(TextUtils.equals(call.method, "stopVpn")) {
            result.success(CoreServiceLauncher.stopVpn(getActivity()));
        } else if (TextUtils.equals(call.method, "updateCountDownTimer")) {
            Number seconds = call.argument("seconds");
            // intValue truncates a value outside the int range.
            result.success(CoreServiceLauncher.sendUpdateCounter(getActivity(), seconds.intValue()));
        } else if (TextUtils.equals(call.method, "disconnectDownTimer")) {
            // Replies with the same boolean the launcher returned.
            if (!CoreServiceLauncher.sendDisconnectCounter(getActivity())) {
                result.success(false);
            } else {
                result.success(true);
            }
        }
    }
}
