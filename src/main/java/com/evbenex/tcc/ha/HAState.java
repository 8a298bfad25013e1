package com.evbenex.tcc.ha;

/**
 * State of a TCC instance in a high availability pair (app.ha.state, POST /api/ha/state).
 */
public enum HAState {
  ACTIVE,
  HOT_STANDBY,
  COLD_STANDBY;

  /**
   * The state named by the value ("active", "hot_standby", "cold_standby", any case), or null.
   */
  public static HAState fromString(String value) {
    if (value != null) {
      for (HAState state : values()) {
        if (state.name().equalsIgnoreCase(value.trim())) {
          return state;
        }
      }
    }
    return null;
  }
}
