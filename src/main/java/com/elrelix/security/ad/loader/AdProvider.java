package com.elrelix.security.ad.loader;

import com.elrelix.security.ad.callback.AdLoadListener;
import com.elrelix.security.ad.callback.AdShowListener;

/**
 * AdProvider Interface
 */
public interface AdProvider {
  /**
   * Load the Ad
   *
   * @param id
   * @param listener
   */
  void load(String id, AdLoadListener listener);

  /**
   * Show the Ad
   *
   * @param id
   * @param listener
   */
  void show(String id, AdShowListener listener);

  /**
   * Check if Ad is Ready
   *
   * @param id
   * @return {@code boolean}
   */
  boolean isReady(String id);

  /**
   * On Activity Pause Lifecycle Callback handler.
   */
  void onPause();

  /**
   * On Activity Resume Lifecycle Callback handler.
   */
  void onResume();

  /**
   * Dispose Reference of Ad
   *
   * @param id
   */
  void dispose(String id);

  /**
   * On Activity Destroy Lifecycle Callback handler.
   */
  void onDestroy();
}
