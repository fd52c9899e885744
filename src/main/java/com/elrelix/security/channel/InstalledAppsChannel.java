/*
 * Lists installed apps for Flutter, each as a map of label, package name and icon PNG bytes, and
 * reads or writes the package set kept by BypassPackages. Listing runs on a worker thread since it
 * loads and encodes every icon: each Drawable is drawn into a Bitmap, then compressed to bytes.
 * Bypass reads and writes also run on new threads and post replies to the main thread; unknown
 * method names get no reply.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.elrelix.security.flutter.BaseChannel;
import com.elrelix.security.core2.AppInfo;
import com.elrelix.security.core.device.BypassPackages;
import com.elrelix.security.ad.util.ThreadUtils;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

// 获取本机安装App和控制分应用代理
public class InstalledAppsChannel extends BaseChannel {
  public InstalledAppsChannel(BinaryMessenger messenger, String path, Activity activity) {
    super(messenger, path, activity);
  }

  /**
   * Drawable转换Bitmap
   */
  private Bitmap drawableToBitmap(Drawable drawable) {
    // Both sizes must be positive for createBitmap. The icon is rendered at its native size, or
    // at 1 px where it has none (-1).
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
        Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
    // setBounds makes the drawable fill the full bitmap, including the 1 px fallback case.
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * Bitmap转换字节流
   */
  private byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(format, quality, baos);
    return baos.toByteArray();
  }

  /**
   * 获取本地安装App
   *
   * @return Flutter所需数据
   */
  private List<Map<String, Object>> getInstalledLocalApps() {
    // Time grows with the app count, since each kept app costs a label load and an icon encode; it
    // must stay off the main thread.
    PackageManager pm = getActivity().getPackageManager();
    // Flag 0 lists installed packages only, not ones uninstalled with their data kept.
    List<ApplicationInfo> apps = pm.getInstalledApplications(0);
    List<Map<String, Object>> installedApps = new ArrayList<>();
    for (int i = 0, count = apps.size(); i < count; ++i) {
      ApplicationInfo app = apps.get(i);
      // 过滤掉本应用
      if (TextUtils.equals(AppInfo.getInstance().getPackageName(), app.packageName)) {
        continue;
      }
      // 过滤掉未更新的系统自带App
      // 只提供更新后系统自带App和第三方App
      if ((app.flags & ApplicationInfo.FLAG_SYSTEM) > 0
            && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
        continue;
      }
      Map<String, Object> appInfoMap = new HashMap<>();
      // App的名称
      appInfoMap.put("label", app.loadLabel(pm).toString());
      // App包名
      appInfoMap.put("packageName", app.packageName);
      // 图标转为PNG字节传输给Flutter
      Bitmap bitmap = drawableToBitmap(app.loadIcon(pm));
      // PNG is lossless, so quality 100 is ignored and the bytes depend only on the bitmap.
      byte[] iconAsBytes = compressToBytes(bitmap, Bitmap.CompressFormat.PNG, 100);
      appInfoMap.put("iconAsBytes", iconAsBytes);
      installedApps.add(appInfoMap);
    }
    return installedApps;
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (TextUtils.equals(call.method, "getInstalledLocalAppsInfo")) {
      new Thread(() -> {
        // 提取App信息
        List<Map<String, Object>> installedApps = getInstalledLocalApps();

        // 发送到UI线程
        ThreadUtils.runOnMainThread(() -> {
          result.success(installedApps);
        });
      }).start();
    } else if (TextUtils.equals(call.method, "isSupportAppsBypass")) {
      result.success(BypassPackages.isLollipopOrNewer());
    } else if (TextUtils.equals(call.method, "getAppsBypassPackageName")) {
      // 获取 bypassApps 包名
      new Thread(() -> {
        // The set is copied into a list because the Flutter standard codec encodes lists but not
        // sets.
        List<String> appIds = new ArrayList<>(BypassPackages.getBypassPackages(getActivity()));
        // 返回主线程
        ThreadUtils.runOnMainThread(() -> {
          result.success(appIds);
        });
      }).start();
    } else if (TextUtils.equals(call.method, "setAppsBypassPackageName")) {
      // 设置 bypassApps 包名
      new Thread(() -> {
        // A missing argument becomes an empty list, so an empty set is passed instead of null;
        // duplicates collapse in the HashSet.
        List<String> appIds = call.argument("appsBypassPackageName");
        if (appIds == null) {
          appIds = new ArrayList<>();
        }
        boolean res = BypassPackages.setBypassPackages(getActivity(), new HashSet<>(appIds));
        // 返回主线程
        ThreadUtils.runOnMainThread(() -> {
          result.success(res);
        });
      }).start();
    }
  }
}
