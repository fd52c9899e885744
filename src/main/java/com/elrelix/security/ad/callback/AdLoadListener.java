/*
 * Receives a load result: onLoaded, or onError with a numeric code.
 */
package com.elrelix.security.ad.callback;

public interface AdLoadListener {
  void onLoaded();

  void onError(int code);
}
