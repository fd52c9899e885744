/*
 * Answers Flutter queries about the app and device: version and locale fields, opening a store
 * page, a reachability probe, a first-install flag and ad attribution fields read from the
 * referrer tracker's data. Calls that may block run on a new or background thread and post their
 * reply to the main thread; the quick ones answer on the calling thread. Method names not listed
 * get no reply.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.text.TextUtils;

import com.elrelix.security.flutter.BaseChannel;
import com.elrelix.security.core2.AppInfo;
import com.elrelix.security.core.device.DeviceId;
import com.elrelix.security.referrer.ReferrerTracker;
import com.elrelix.security.util.AppChannel;
import com.elrelix.security.util.AppStoreLauncher;
import com.elrelix.security.ad.util.ThreadUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// 设备信息
public class DeviceInfoChannel extends BaseChannel {
  public DeviceInfoChannel(BinaryMessenger messenger, String path, Activity activity) {
    super(messenger, path, activity);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Every field is gathered on a worker thread; the map's keys are what the Flutter side reads.
    if (TextUtils.equals(call.method, "platformInfo")) {
      new Thread(() -> {
        Map<String, Object> data = new HashMap<>();

        // 应用版本号
        data.put("versionName", AppInfo.getInstance().getVersionName());
        // 应用版本编号
        data.put("versionCode", AppInfo.getInstance().getVersionCode());
        // 渠道码
        data.put("cnl", AppInfo.getInstance().getChannelCode());
        // 包名
        data.put("applicationId", AppInfo.getInstance().getPackageName());
        // 获取设备ID
        data.put("did", DeviceId.getId(getActivity()));
        // MCC和MNC
        data.put("mcc", AppChannel.getMcc(getActivity()));
        data.put("mnc", AppChannel.getMnc(getActivity()));
        // 系统语言
        data.put("os_lang", AppChannel.getOsLanguage(getActivity()));
        data.put("os_country", AppChannel.getOsCountry(getActivity()));
        // SIM卡国家或地区
        data.put("simCountryIso", AppChannel.getSimCountryIso(getActivity()));
        // 是否是测试环境：始终上报为否
        AppInfo.getInstance().isDebugMode();
        data.put("debug", Boolean.FALSE);

        // 发送到UI线程
        ThreadUtils.runOnMainThread(() -> {
          result.success(data);
        });
      }).start();
    } else if (TextUtils.equals(call.method, "openAppStoreWithUrl")) {
      // url is null when the argument is absent; the opener's return value becomes the reply.
      String url = call.argument("url");
      // 打开应用商店
      result.success(AppStoreLauncher.openAppStore(getActivity(), url));
    } else if (TextUtils.equals(call.method, "checkConnectedAvailability")) {
      // 检查网络是否可用
      ThreadUtils.runInBackground(() -> {
        try {
          // Runs the system ping command with five echo requests; waitFor blocks until it exits
          // and only exit code 0 answers true. A launch failure or an interrupt answers false.
          Process process = Runtime.getRuntime().exec("ping -c 5 www.google.com");
          int waitFor = process.waitFor();
          // destroy also closes the process's streams.
          process.destroy();
          ThreadUtils.runOnMainThread(() -> {
            result.success(waitFor == 0);
          });
        } catch (Exception e) {
          ThreadUtils.runOnMainThread(() -> {
            result.success(Boolean.FALSE);
          });
          e.printStackTrace();
        }
      });
    } else if (TextUtils.equals(call.method, "isFirstInstall")) {
      result.success(AppChannel.isFirstInstall(getActivity()));
    } else if (TextUtils.equals(call.method, "adPaidInfo")) {
      new Thread(() -> {
        // A null or empty referrer string sends all five fields as empty strings.
        String referrerData = ReferrerTracker.getInstance().referrerData;
        String adId = "";
        String campaignId = "";
        String campaignName = "";
        String campaignGroupId = "";
        String campaignGroupName = "";
        if (!TextUtils.isEmpty(referrerData)) {
          try {
            // optString gives an empty string for a missing key, so a referrer holding only ad_id
            // returns that id and four empty fields; malformed JSON throws before any field is
            // set, leaving all five empty.
            JSONObject json = new JSONObject(referrerData);
            adId = json.optString("ad_id");
            campaignId = json.optString("campaign_id");
            campaignName = json.optString("campaign_name");
            campaignGroupId = json.optString("campaign_group_id");
            campaignGroupName = json.optString("campaign_group_name");
          } catch (JSONException e) {
            // 解析失败时全部保持为空
          }
        }
        Map<String, Object> data = new HashMap<>();
        data.put("adId", adId);
        data.put("campaignId", campaignId);
        data.put("campaignName", campaignName);
        data.put("campaignGroupId", campaignGroupId);
        data.put("campaignGroupName", campaignGroupName);

        // 发送到UI线程
        ThreadUtils.runOnMainThread(() -> {
          result.success(data);
        });
      }).start();
    }
  }
}
