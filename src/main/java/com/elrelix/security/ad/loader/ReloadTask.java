package com.elrelix.security.ad.loader;

import com.elrelix.security.ad.util.ThreadUtils;

/**
 * Utility class to Reload Ad in background queue
 */
class ReloadTask implements Runnable {
  final GoogleAdProvider provider;
  final String id;

  /**
   * id is the provider's map key. Passing it back to loadInterstitial refills that same slot.
   */
  ReloadTask(GoogleAdProvider provider, String id) {
    this.provider = provider;
    this.id = id;
  }

  @Override
  public void run() {
    // Moves the check to a background thread.
    ThreadUtils.runInBackground(new CheckAndLoadTask(this));
  }
}
