/*
 * Fills an inflated native ad layout from a NativeAd for the Flutter ads plugin. createNativeAd
 * inflates the layout chosen at construction, copies each asset into its view, registers each view
 * with the NativeAdView, and binds the ad last. Subclasses pass another layout through the
 * protected constructor; that layout needs a NativeAdView root and the same four view ids, because
 * createNativeAd casts the root and looks the ids up.
 */
package com.elrelix.security.ads.admob.nativefactory;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.elrelix.security.R;

import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import java.util.Map;

/**
 * Builds the card native ad layout (icon, headline, body, call to action) for the Flutter ads
 * plugin, hiding a missing asset's view but keeping its space.
 */
public class CardNativeAdFactory implements GoogleMobileAdsPlugin.NativeAdFactory {
    private final Context context;
    /**
     * Layout resource id; its root must be a NativeAdView or the cast in createNativeAd fails.
     */
    private final int layout;

    public CardNativeAdFactory(Context context) {
        this(context, R.layout.card_native_ad);
    }

    protected CardNativeAdFactory(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    @Override
    public NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions) {
        // A null parent returns the view unattached, so the layout's root params are not applied
        // here.
        final NativeAdView adView = (NativeAdView) LayoutInflater.from(context).inflate(layout, null);

        final ImageView adIcon = adView.findViewById(R.id.iv_native_ad_icon);
        final NativeAd.Image icon = nativeAd.getIcon();
        adIcon.setVisibility(icon == null ? INVISIBLE : VISIBLE);
        if (icon != null) {
            adIcon.setImageDrawable(icon.getDrawable());
        }
        adView.setIconView(adIcon);

        final TextView headlineView = adView.findViewById(R.id.tv_native_ad_headline);
        headlineView.setText(nativeAd.getHeadline());
        adView.setHeadlineView(headlineView);

        final TextView bodyView = adView.findViewById(R.id.tv_native_ad_body);
        bodyView.setText(nativeAd.getBody());
        // The text is set even when the body is null; the view is then hidden and shows no text.
        bodyView.setVisibility(nativeAd.getBody() == null ? INVISIBLE : VISIBLE);
        adView.setBodyView(bodyView);

        final Button callToActionView = adView.findViewById(R.id.btn_native_ad);
        // The text is only set when there is one, so a hidden button keeps whatever text the
        // layout gave it.
        if (nativeAd.getCallToAction() == null) {
            callToActionView.setVisibility(INVISIBLE);
        } else {
            callToActionView.setVisibility(VISIBLE);
            callToActionView.setText(nativeAd.getCallToAction());
        }
        adView.setCallToActionView(callToActionView);

        // Every asset view is registered before this call, so the ad is bound with all four views
        // in place.
        adView.setNativeAd(nativeAd);
        return adView;
    }
}
