package com.elrelix.security.ad.event;

import java.util.HashMap;

/**
 * Metrics Parameters Map Creator
 */
public class MetricsParams {

  /**
   * Create Metric Status Map for Ad tracking
   *
   * @param isSuccess
   * @param adCount
   * @return metrics parameters map
   */
  public static HashMap<String, Object> createStatusMap(boolean isSuccess, int adCount) {
    HashMap<String, Object> map = new HashMap<>();
    // Booleans are encoded as 1 for true and 2 for false, never 0.
    map.put("is_a", isSuccess ? 1 : 2);
    map.put("a_c", adCount);
    return map;
  }

  /**
   * Create Metric Request Map for Ad tracking
   *
   * @param ipAddress
   * @param country
   * @param latency
   * @param isTimeout
   * @return metrics parameters map
   */
  public static HashMap<String, Object> createRequestMap(String ipAddress, String country, int latency, boolean isTimeout) {
    HashMap<String, Object> map = new HashMap<>();
    map.put("ip", ipAddress);
    map.put("rg", country);
    map.put("cost", latency);
    // Same 1/2 encoding: a timeout becomes 1, otherwise 2.
    map.put("t_out", isTimeout ? 1 : 2);
    return map;
  }
}
