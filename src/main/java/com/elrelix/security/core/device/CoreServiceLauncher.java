/*
 * Sends commands to CoreService as explicit intents through startService. Each method puts a
 * string under "extra_key_method" that names the action (start, stop, update counter or disconnect
 * counter). It adds any arguments as further extras and returns whether startService returned
 * without throwing. A true result only means the intent was handed to the system, not that
 * CoreService acted on it.
 */
package com.elrelix.security.core.device;

import android.content.Context;
import android.content.Intent;

import com.elrelix.security.core.CoreService;
import com.elrelix.security.model.ServerConfig;

import java.util.ArrayList;

public class CoreServiceLauncher {

    /**
     * 发送断开连接计数请求。
     * @param context context。
     * @return true表示发送成功，false表示发送失败。
     */
    public static boolean sendDisconnectCounter(Context context) {
        // The intent is built on the application context, so a short-lived Context such as an
        // activity gives the same result as any other.
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, CoreService.class);
        intent.putExtra("extra_key_method", "extra_value_method_disconnect_counter");
        try {
            // startService can throw, for example under background start limits. Every method
            // reports that failure to the caller.
            appContext.startService(intent);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * 发送开启Vpn信息。
     * @param context context。
     * @param serverConfigs ServerConfig列表。
     * @return true表示发送成功，false表示发送失败。
     */
    public static boolean startVpn(Context context, ArrayList<ServerConfig> serverConfigs) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, CoreService.class);
        intent.putExtra("extra_key_method", "extra_value_method_start");
        // The whole list travels inside the intent under "extra_key_vpn_server_list", which is why
        // ServerConfig has to be Parcelable.
        intent.putParcelableArrayListExtra("extra_key_vpn_server_list", serverConfigs);
        try {
            appContext.startService(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 发送关闭Vpn信息。
     * @param context context。
     * @return true表示发送成功，false表示发送失败。
     */
    public static boolean stopVpn(Context context) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, CoreService.class);
        // Stop carries no extra besides the method value.
        intent.putExtra("extra_key_method", "extra_value_method_stop");
        try {
            appContext.startService(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * 发送更新计数请求。
     * @param context context。
     * @param second 计数时间。
     * @return true表示发送成功，false表示发送失败。
     */
    public static boolean sendUpdateCounter(Context context, int second) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, CoreService.class);
        intent.putExtra("extra_key_method", "extra_value_method_update_counter");
        // The second count goes in as an int extra under "extra_key_update_counter_time", next to
        // the method value that selects the update.
        intent.putExtra("extra_key_update_counter_time", second);
        try {
            appContext.startService(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
