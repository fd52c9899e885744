package com.elrelix.security.ad.loader;

import android.util.Log;

import com.elrelix.security.ad.api.BooleanCallback;
import com.elrelix.security.ad.util.ThreadUtils;

/**
 * Result callback that retries loading the Ad on the main thread when the result is true
 */
class ResultCallback implements BooleanCallback {

  final CheckAndLoadTask task;

  ResultCallback(CheckAndLoadTask task) {
    this.task = task;
  }

  @Override
  public void onResult(boolean connected) {
    Log.e("Google-Admob", "result:" + connected);
    // A false result ends the reload chain, and nothing retries.
    if (!connected) return;
    // Hops back to the main thread before loading.
    ThreadUtils.runOnMainThread(new LoadRetryRunnable(this));
  }
}
