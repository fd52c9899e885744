package com.elrelix.security.ad.callback;

/**
 * Callbacks of one ad show, in the order an ad reports them.
 */
public interface AdShowListener {
  void onAdShown();

  void onAdFinished();

  void onAdDismissed();

  void onAdClicked();

  void onUserRewarded();
}
