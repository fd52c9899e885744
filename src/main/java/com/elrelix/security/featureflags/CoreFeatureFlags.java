/*
 * Returns constant core feature switches as strings, and every method here returns true.
 */
package com.elrelix.security.featureflags;

public class CoreFeatureFlags {

    public String isSearchEnabled() {
        return "true";
    }

    public String isChatEnabled() {
        return "true";
    }

    public String isProfileEnabled() {
        return "true";
    }

    public String isFeedbackEnabled() {
        return "true";
    }

    public String isThemeEnabled() {
        return "true";
    }
}
