package com.evbenex.tcc.failover;

/**
 * Told when the phone system server it is connected to fails over to its secondary server.
 */
public interface FailoverListener {

  void onFailover();
}
