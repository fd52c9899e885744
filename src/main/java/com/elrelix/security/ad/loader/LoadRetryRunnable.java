/*
 * Last step of the reload chain. On the main thread it follows ResultCallback back to the
 * ReloadTask and reloads that task's id on its provider.
 */
package com.elrelix.security.ad.loader;

/**
 * Utility Runnable Task Executor for Ad Retry
 */
class LoadRetryRunnable implements Runnable {
  final ResultCallback resultCallback;

  LoadRetryRunnable(ResultCallback resultCallback) {
    this.resultCallback = resultCallback;
  }

  @Override
  public void run() {
    ReloadTask task = resultCallback.task.task;
    task.provider.loadInterstitial(task.id);
  }
}
