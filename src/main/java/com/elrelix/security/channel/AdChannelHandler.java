/*
 * Answers Flutter method calls about ads: showing, checking, loading and disposing ads of type
 * "1", "2" or "4", plus a consent call that replies true. Each ad call first checks the type and
 * replies -1 for any other value. It then passes the type to the AdManager singleton with the
 * fixed placement "default", so the "location" argument only reaches AdConfig.location, and only
 * when showing. Replies are integers: 1 for available, loaded or disposed, 2 for a shown ad that
 * was clicked or rewarded, -1 otherwise, and a normalized code when loading fails.
 */
package com.elrelix.security.channel;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.elrelix.security.ad.CommonLibraryProxy;
import com.elrelix.security.ad.AdManager;
import com.elrelix.security.ad.callback.AdLoadListener;
import com.elrelix.security.ad.callback.AdShowListener;
import com.elrelix.security.ad.config.AdConfig;
import com.elrelix.security.ad.config.ErrorCodes;
import com.elrelix.security.ad.bridge.AdBridge;
import com.elrelix.security.flutter.BaseChannel;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class AdChannelHandler extends BaseChannel {
    private static final String LOG_TAG = AdChannelHandler.class.getSimpleName();
    /**
     * Public static flag read only by actionShowAd, which replies -1 while it is false; this class
     * never changes it.
     */
    public static boolean isAppForeground = true;

    public AdChannelHandler(BinaryMessenger messenger, String name, Activity activity) {
        super(messenger, name, activity);
        // An already installed proxy is kept, so building a second handler does not replace it.
        if (CommonLibraryProxy.getProxy() == null) {
            CommonLibraryProxy.setProxy(new AdBridge()); // Initialize the proxy
        }
    }

    @Override
    public void release() {
        super.release();
    }

    boolean isUnsupportedAdType(String adType) {
        // True unless the adType is "2", "1" or "4"
        return !"2".equals(adType) && !"1".equals(adType) && !"4".equals(adType);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (TextUtils.equals(call.method, "actionShowAd")) {
            String adType = call.argument("adType");
            String location = call.argument("location");
            // Written before the type check, so a call rejected for its type still updates
            // AdConfig.location.
            AdConfig.location = location;

            if (isUnsupportedAdType(adType)) {
                result.success(-1); // Return -1 if adType is invalid
                return;
            }

            if (!isAppForeground) {
                Log.d(LOG_TAG, "isAppForeground: " + isAppForeground);
                result.success(-1); // Return -1 if app is not in the foreground
                return;
            }

            // The listener picks the single reply from the order of callbacks: click first gives
            // 2; reward then finish gives 2; dismiss without a click, or finish without a reward,
            // gives -1, whichever comes first.
            AdManager.getInstance().showAd(adType, "default", new AdShowListener() {
                // Volatile so a flag set in one callback is seen by another callback running on a
                // different thread.
                volatile boolean clicked = false;
                volatile boolean rewarded = false;
                // A MethodChannel result takes one reply; later callbacks send nothing.
                volatile boolean replied = false;

                @Override
                public void onAdShown() {
                }

                @Override
                public void onAdFinished() {
                    // A reward that arrives after this point cannot change the reply already sent.
                    if (replied) {
                        return;
                    }
                    replied = true;
                    if (rewarded) {
                        result.success(2);
                    } else {
                        result.success(-1);
                    }
                }

                @Override
                public void onAdDismissed() {
                    // A click always sets replied, so after a click this sends nothing; with no
                    // click, a dismissal ahead of onAdFinished fixes the reply at -1 even if a
                    // reward follows.
                    if (!clicked && !replied) {
                        replied = true;
                        result.success(-1);
                    }
                }

                @Override
                public void onAdClicked() {
                    clicked = true;
                    if (!replied) {
                        replied = true;
                        result.success(2);
                    }
                }

                @Override
                public void onUserRewarded() {
                    // Only onAdFinished reads this flag; it records the reward but sends no reply
                    // itself.
                    rewarded = true;
                }
            });
        } else if (TextUtils.equals(call.method, "actionHasAd")) {
            String adType = call.argument("adType");
            String location = call.argument("location");

            if (isUnsupportedAdType(adType)) {
                result.success(-1); // Return -1 if adType is invalid
                return;
            }

            // Answered at once, with no listener, unlike load and show.
            boolean hasAd = AdManager.getInstance().hasAd(adType, "default");
            result.success(hasAd ? 1 : -1); // 1: Ad is available, -1: Ad is not available
        } else if (TextUtils.equals(call.method, "actionLoadAd")) {
            String adType = call.argument("adType");
            String location = call.argument("location");
            if (isUnsupportedAdType(adType)) {
                result.success(-1); // Return -1 if adType is invalid
                return;
            }
            AdManager.getInstance().loadAd(adType, "default", new AdLoadListener() {
                @Override
                public void onLoaded() {
                    result.success(1); // 1: Ad is loaded
                }

                @Override
                public void onError(int errorCode) {
                    // Load failures are passed through ErrorCodes.normalizeErrorCode before they
                    // reach Flutter.
                    result.success(ErrorCodes.normalizeErrorCode(errorCode));
                }
            });
        } else if (TextUtils.equals(call.method, "actionDisposeAd")) {
            String adType = call.argument("adType");
            String location = call.argument("location");
            if (isUnsupportedAdType(adType)) {
                result.success(-1); // Return -1 if adType is invalid
                return;
            }
            AdManager.getInstance().disposeAd(adType, "default");
            // Replies 1 once disposeAd returns; there is no failure path here.
            result.success(1); // 1: Ad is disposed
        } else if (TextUtils.equals(call.method, "editUserConsent")) {
            result.success(true);
        }
    }
}
