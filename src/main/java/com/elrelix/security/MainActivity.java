/*
 * Hosts the Flutter UI and connects it to native code. It registers native ad factories and the
 * method and event channels on the engine, then acts on the int extra "key_extra_action" of the
 * launch intent or of a new intent. Action 1 prepares the VPN, waiting for a USER_PRESENT
 * broadcast first if the screen is locked. Actions 2 to 5 set a countdown on the launch event
 * channel. A VPN permission result comes back through onActivityResult with request code 1,
 * whether from the system dialog or from prepareVpn's direct calls, and ends in
 * restartEventHandler.notifyActive.
 */
package com.elrelix.security;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.elrelix.security.ads.admob.nativefactory.CardNativeAdFactory;
import com.elrelix.security.ads.admob.nativefactory.DefaultNativeAdFactory;
import com.elrelix.security.ad.nativefactory.ListTileNativeAdFactory;
import com.elrelix.security.ad.util.AdHelper;
import com.elrelix.security.channel.AdChannelHandler;
import com.elrelix.security.channel.ConnectSpeedTestChannel;
import com.elrelix.security.channel.CountdownChannel;
import com.elrelix.security.channel.CryptoChannelHandler;
import com.elrelix.security.channel.DeviceInfoChannel;
import com.elrelix.security.channel.InstalledAppsChannel;
import com.elrelix.security.channel.MethodChannelSender;
import com.elrelix.security.channel.StorageChannelHandler;
import com.elrelix.security.channel.TaskStateChannel;
import com.elrelix.security.channel.TrafficChannel;
import com.elrelix.security.channel.VpnChannelHandler;
import com.elrelix.security.channel.VpnEventChannel;
import com.elrelix.security.channel.VpnServerChannel;
import com.elrelix.security.channel.VpnStateChannel;
import com.elrelix.security.trial.TrialGate;
import com.elrelix.security.util.ActivityLauncher;
import com.elrelix.security.util.AnalyticsManager;
import com.elrelix.security.ad.util.ThreadUtils;
import com.elrelix.security.util.ToastUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.lang.ref.WeakReference;

public class MainActivity extends FlutterActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * A weak reference, so this static field does not keep a destroyed activity alive; it is null
     * until the first onCreate.
     */
    public static WeakReference<Activity> activityRef = null;

    /**
     * Assigned in configureFlutterEngine and shared with VpnChannelHandler. onVpnPrepared uses it
     * to report a granted VPN permission.
     */
    private VpnStateChannel restartEventHandler = null;
    /**
     * Assigned in configureFlutterEngine, so cases 2 to 5 of handleIntentAction need the engine to
     * be configured first.
     */
    private CountdownChannel launchEventHandler = null;
    /**
     * Non-null only while a locked-screen wait is pending.
     */
    private BroadcastReceiver userPresentReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRef = new WeakReference<>(this);
        initAdsIfNeeded();
        handleIntentAction(true);
        requestNotificationPermission();
    }

    private void requestNotificationPermission() {
        // The runtime notification permission exists only from Android 13 (TIRAMISU), so older
        // versions skip the request. Request code 0 keeps it apart from the VPN request code 1,
        // which onActivityResult handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, so a pending unlock wait does not leave a receiver
        // registered on a destroyed activity.
        unregisterUserPresentReceiver();
        super.onDestroy();
        AnalyticsManager.getInstance().release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Must come before handleIntentAction, which reads getIntent(); without it the old launch
        // intent would be handled again.
        setIntent(intent);
        super.onNewIntent(intent);
        handleIntentAction(false);
    }

    public static WeakReference<Activity> getActivity() {
        return activityRef;
    }

    private void unregisterUserPresentReceiver() {
        // The null check makes this safe to call repeatedly: onDestroy, a new wait and onReceive
        // all call it.
        if (userPresentReceiver == null) {
            return;
        }

        unregisterReceiver(userPresentReceiver);
        userPresentReceiver = null;
    }

    private void waitForUnlockThenStart() {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the lock screen is shown. A null
        // KeyguardManager is treated as unlocked.
        if ((km != null) && km.inKeyguardRestrictedInputMode()) {
            // Phone is in lock screen, wait for USER_PRESENT
            // A receiver left by an earlier wait is removed, so only one prepares the VPN.
            unregisterUserPresentReceiver();
            userPresentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (TextUtils.equals(intent.getAction(), Intent.ACTION_USER_PRESENT)) {
                        // Removed before preparing, so one unlock starts preparation only once.
                        unregisterUserPresentReceiver();
                        prepareVpn();
                    }
                }
            };

            registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        } else {
            // Not locked, start vpn
            prepareVpn();
        }
    }

    private void handleIntentAction(boolean isColdStart) {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // A missing extra gives -1, which matches no case, so nothing happens. For example, extra
        // 3 sets a 2-second countdown, and extra 5 passes -100.
        int action = intent.getIntExtra("key_extra_action", -1);
        switch (action) {
            case 2:
                launchEventHandler.setCountdownSeconds(1);
                break;
            case 3:
                launchEventHandler.setCountdownSeconds(2);
                break;
            case 4:
                launchEventHandler.setCountdownSeconds(3);
                break;
            case 1:
                waitForUnlockThenStart();
                break;
            case 5:
                launchEventHandler.setCountdownSeconds(-100);
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        //注册原生广告
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "listTile", new ListTileNativeAdFactory(this.getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "homeBottomTile", new ListTileNativeAdFactory(this.getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "summaryNative", new CardNativeAdFactory(this.getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "connectedSuccessNative", new CardNativeAdFactory(this.getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "disconnectNative", new DefaultNativeAdFactory(this.getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "moreTimeNative", new DefaultNativeAdFactory(this.getContext()));
        GoogleMobileAdsPlugin.registerNativeAdFactory(flutterEngine, "speedUpNative", new DefaultNativeAdFactory(this.getContext()));

        MethodChannelSender methodChannelSender = new MethodChannelSender(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/firebase/analytics");
        AnalyticsManager.getInstance().registerChannel(methodChannelSender);
        // Logs only whether the analytics instance exists when the channel is registered.
        Log.d(TAG, "FirebaseAnalyticsMgr.getInstance().mFirebaseAnalyticsIns.get()1:" + (AnalyticsManager.getInstance().analyticsInstance != null));
        new DeviceInfoChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/app", this);
        new CryptoChannelHandler(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/security", this);
        new StorageChannelHandler(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/kv_store", this);
        new ConnectSpeedTestChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/connect_speed_test", this);
        new InstalledAppsChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/apps_bypass", this);
        // restart_event
        restartEventHandler = new VpnStateChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/operate/restart/event", this);
        // Gets the same restartEventHandler instance, so the VPN operate channel and the
        // permission result report through one event channel.
        new VpnChannelHandler(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/operate", this, restartEventHandler);
        // task_state_event
        new TaskStateChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/state/event", this);
        // launch_event
        launchEventHandler = new CountdownChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/state/event/launch/event", this);
        new VpnServerChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/connected", this);
        new TrafficChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/connected/info/event", this);
        new VpnEventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/core_service/connected/event", this);
        new AdChannelHandler(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.elrelix.security/vad", this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 covers both the system consent dialog started by prepareVpn and prepareVpn's own
        // direct calls. A null data intent is fine because data is never read.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                onVpnPrepared();
            } else {
                // Reached when the user declines, when Always-on VPN blocks the request, or when
                // VpnService.prepare threw.
                ToastUtil.show(getApplicationContext(), "Please tick 'I trust this application' or turn off 'Always-on VPN' on VPN settings");
            }
        }
    }

    private void onVpnPrepared() {
        if (restartEventHandler == null) {
            return;
        }
        restartEventHandler.notifyActive();
    }

    private void prepareVpn() {
        // Runs after a 100 ms delay through ThreadUtils.runDelayed.
        ThreadUtils.runDelayed(() -> {
            Intent vpnIntent;
            try {
                // VpnService.prepare returns null when this app already holds VPN consent;
                // otherwise it returns the consent dialog intent.
                vpnIntent = VpnService.prepare(MainActivity.this);
            } catch (Exception e) {
                // prepare failed, report as not granted
                onActivityResult(1, Activity.RESULT_CANCELED, null);
                return;
            }
            if (vpnIntent != null) {
                ActivityLauncher.startForResult(MainActivity.this, vpnIntent, 1);
            } else {
                // If the vpnIntent is null, the permission is already granted
                onActivityResult(1, Activity.RESULT_OK, null);
            }
        }, 100);
    }

    private void initAdsIfNeeded() {
        Log.d(TAG, "isNewUser:"+ElreLixApp.isNewUser);
        // Ads are initialised only for new users outside the listed countries. isNewUser is set in
        // ElreLixApp.initTracker.
        if (!TrialGate.isInListedCountry(this) && ElreLixApp.isNewUser) {
            AdHelper.initAds(this);
        } else {
            // 默认不获取广告
            Log.d(TAG, "initAdmob: isPromotionBlackList don't init admob.");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only between onResume and onPause.
        AdChannelHandler.isAppForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdChannelHandler.isAppForeground = false;
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        super.cleanUpFlutterEngine(flutterEngine);

        // These seven names must match the ones registered in configureFlutterEngine, or a factory
        // stays registered on the engine.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "listTile");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "homeBottomTile");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "summaryNative");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "connectedSuccessNative");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "disconnectNative");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "moreTimeNative");
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "speedUpNative");
    }
}
