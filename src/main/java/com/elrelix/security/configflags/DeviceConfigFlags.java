/*
 * Returns fixed switches for device and permission-related features as the strings true or false.
 * No method reads input or state, so each call gives the same answer. Because the return type is
 * String, callers need a string comparison or Boolean.parseBoolean to act on them.
 */
package com.elrelix.security.configflags;

public class DeviceConfigFlags {

    public String isScreenshotEnabled() {
        return "true";
    }

    public String isRootCheckEnabled() {
        return "false";
    }

    public String isEmulatorCheckEnabled() {
        return "false";
    }

    public String isHapticEnabled() {
        return "true";
    }

    public String isSoundEnabled() {
        return "true";
    }

    public String isAnalyticsEnabled() {
        return "false";
    }

    public String isShareEnabled() {
        return "true";
    }

    public String isPushEnabled() {
        return "true";
    }

    public String isLocationEnabled() {
        return "true";
    }

    public String isContactsEnabled() {
        return "false";
    }

    public String isCameraEnabled() {
        return "true";
    }

    public String isMicEnabled() {
        return "true";
    }

    public String isStorageEnabled() {
        return "false";
    }

    public String isBackupEnabled() {
        return "false";
    }

    public String isSyncNotifyEnabled() {
        return "true";
    }
}
