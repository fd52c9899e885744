/*
 * Returns constant UI switches as the strings true or false. Tutorial, onboarding and
 * accessibility return false, and the other seven return true. The values are fixed literals, so
 * the caller's string check decides how they are used.
 */
package com.elrelix.security.featureflags;

public class UiFeatureFlags {

    public String isWidgetEnabled() {
        return "true";
    }

    public String isTutorialEnabled() {
        return "false";
    }

    public String isOnboardingEnabled() {
        return "false";
    }

    public String isSplashEnabled() {
        return "true";
    }

    public String isRatingPromptEnabled() {
        return "true";
    }

    public String isShortcutEnabled() {
        return "true";
    }

    public String isNotificationEnabled() {
        return "true";
    }

    public String isDarkModeEnabled() {
        return "true";
    }

    public String isLanguageSwitchEnabled() {
        return "true";
    }

    public String isAccessibilityEnabled() {
        return "false";
    }
}
