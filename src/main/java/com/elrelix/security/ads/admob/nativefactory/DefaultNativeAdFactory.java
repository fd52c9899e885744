package com.elrelix.security.ads.admob.nativefactory;

import android.content.Context;

import com.elrelix.security.R;

/**
 * Builds the plain native ad layout, with the same assets as the card one.
 */
public class DefaultNativeAdFactory extends CardNativeAdFactory {
    public DefaultNativeAdFactory(Context context) {
        super(context, R.layout.default_native_ad);
    }
}
