/*
 * Returns constant library feature switches as strings. All return true except guest mode, which
 * returns false.
 */
package com.elrelix.security.featureflags;

public class LibraryFeatureFlags {

    public String isHistoryEnabled() {
        return "true";
    }

    public String isFavoritesEnabled() {
        return "true";
    }

    public String isDownloadsEnabled() {
        return "true";
    }

    public String isShareLinkEnabled() {
        return "true";
    }

    public String isGuestModeEnabled() {
        return "false";
    }
}
