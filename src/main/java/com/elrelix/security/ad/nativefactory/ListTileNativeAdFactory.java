/*
 * Builds the native ad view shown in a Flutter list tile. It inflates a fixed layout, fills it
 * from the NativeAd's assets, and registers each asset view with the NativeAdView. Optional assets
 * are shown or hidden by whether they are present. Hidden views use INVISIBLE rather than GONE, so
 * the tile keeps the same layout size.
 */
package com.elrelix.security.ad.nativefactory;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.elrelix.security.R;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

public class ListTileNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    private final Context context;

    public ListTileNativeAdFactory(Context context) {
        super();
        // Kept so the layout can be inflated again on each createNativeAd call.
        this.context = context;
    }

    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
        // Inflated with no parent, so whoever receives the returned view must attach it.
        final NativeAdView adView =
                (NativeAdView) LayoutInflater.from(context).inflate(R.layout.list_tile_native_ad, null);

        final TextView attribution_small =
                /** {@link TextView} which displays the native ad's attribution. */
                adView.findViewById(R.id.tv_list_tile_native_ad_attribution_small);

        final TextView attribution_large =
                /** {@link TextView} which displays the native ad's attribution. */
                adView.findViewById(R.id.tv_list_tile_native_ad_attribution_large);

        final ImageView adIcon = adView.findViewById(R.id.iv_list_tile_native_ad_icon);
        final NativeAd.Image icon = nativeAd.getIcon();

        // Exactly one attribution label is visible: the small one beside an icon, or the large one
        // when the ad has no icon. With no icon, the icon view keeps no drawable.
        if (icon != null) {
            attribution_small.setVisibility(VISIBLE);
            attribution_large.setVisibility(INVISIBLE);
            adIcon.setImageDrawable(icon.getDrawable());
        } else {
            attribution_small.setVisibility(INVISIBLE);
            attribution_large.setVisibility(VISIBLE);
        }

        // The icon view is registered in both cases, whether or not the ad supplied an icon.
        adView.setIconView(adIcon);

        final TextView headlineView = adView.findViewById(R.id.tv_list_tile_native_ad_headline);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        final View cta = adView.findViewById(R.id.btn_list_tile_native_ad);
        adView.setCallToActionView(cta);
        // When a call to action exists, the registered view is cast to Button, so the layout's
        // view with this ID must be a Button.
        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(VISIBLE);
            Button callToActionView = (Button) adView.getCallToActionView();
            callToActionView.setText(nativeAd.getCallToAction());
        }

        
        final TextView bodyView = adView.findViewById(R.id.tv_list_tile_native_ad_body);
        bodyView.setText(nativeAd.getBody());
        // The text is set before the null check, and a null body leaves the view present but
        // invisible.
        bodyView.setVisibility(nativeAd.getBody() == null ? INVISIBLE : VISIBLE);
        adView.setBodyView(bodyView);


        // Called after every asset view has been registered, so the SDK can link the ad to those
        // views. Any new asset view must be set before this call.
        adView.setNativeAd(nativeAd);

        return adView;
    }
}
