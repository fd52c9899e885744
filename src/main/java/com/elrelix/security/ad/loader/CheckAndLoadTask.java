package com.elrelix.security.ad.loader;

import com.elrelix.security.ad.CommonLibraryProxy;

/**
 * Asks the proxy for a result and reloads the Ad when it is positive
 */
class CheckAndLoadTask implements Runnable {
  final ReloadTask task;

  CheckAndLoadTask(ReloadTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    // Loading continues only if the proxy later reports true to the registered callback.
    CommonLibraryProxy.getProxy().checkConnected(new ResultCallback(this));
  }
}
