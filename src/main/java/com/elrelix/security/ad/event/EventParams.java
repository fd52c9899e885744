package com.elrelix.security.ad.event;

import java.util.HashMap;

/**
 * Event Parameters Map Creator
 */
public class EventParams {

  /**
   * Create Event Map
   *
   * @param action
   * @param type
   * @param result
   * @param error
   * @return event parameters map
   */
  public static HashMap<String, Object> createEventMap(int action, int type, int result, String error) {
    // The error string is stored under "err". Callers pass "0" when there is no error.
    HashMap<String, Object> map = new HashMap<>();
    map.put("action", action);
    map.put("type", type);
    map.put("result", result);
    map.put("err", error);
    return map;
  }
}
