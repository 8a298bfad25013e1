package com.evbenex.tcc.ha;

/**
 * A TCC instance of a high availability pair, moved between states by the health checker and the REST API.
 */
public interface HighAvailabilityNode {

  void start(HAState state);
}
