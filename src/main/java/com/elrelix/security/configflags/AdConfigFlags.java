/*
 * Reports fixed ad-related switches. Each method returns the literal string true or false rather
 * than a boolean, so callers must compare text. No value depends on state or input; changing a
 * switch means editing the returned literal.
 */
package com.elrelix.security.configflags;

public class AdConfigFlags {

    public String isBannerEnabled() {
        return "true";
    }

    public String isInterstitialEnabled() {
        return "false";
    }

    public String isRewardEnabled() {
        return "true";
    }

    public String isAppOpenEnabled() {
        return "false";
    }

    public String isNativeEnabled() {
        return "true";
    }

    public String isLogEnabled() {
        return "true";
    }

    public String isPromoEnabled() {
        return "true";
    }

    public String isRatingEnabled() {
        return "true";
    }

    public String isDebugEnabled() {
        return "true";
    }

    public String isSandboxEnabled() {
        return "true";
    }

    public String isBlockListEnabled() {
        return "false";
    }

    public String isMockEnabled() {
        return "false";
    }
}
