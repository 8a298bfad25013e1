/*
 * Registers two health checks that always complete OK and carry this instance's values as data, so
 * the answer reports state rather than up or down. The peer's HealthCheckerVerticle finds the
 * ha-state check by its id in the answer's checks array.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccStatus;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.healthchecks.HealthChecks;
import io.vertx.ext.healthchecks.Status;

/**
 * The health checks this instance answers to its peer on /api/internal/ha/healthcheck: its high availability
 * state and its TCC status.
 */
public class HealthCheckProvider {

  public static final String HA_STATE_CHECK = "ha-state";
  public static final String TCC_STATUS_CHECK = "tcc-status";

  private HealthCheckProvider() {
  }

  public static HealthChecks createHealthChecker(Vertx vertx) {
    HealthChecks healthChecks = HealthChecks.create(vertx);
    healthChecks.register(HA_STATE_CHECK, promise -> {
      HAState state = MainVerticle.getHaState();
      // A null HA state is sent as JSON null, which the peer reads back as no known state.
      promise.complete(Status.OK(new JsonObject().put("state", state == null ? null : state.name())));
    });
    healthChecks.register(TCC_STATUS_CHECK, promise -> {
      JsonObject data = new JsonObject().put("status", TccStatus.status.getName());
      if (TccStatus.lastRefresh != null) {
        data.put("lastRefresh", TccStatus.lastRefresh.toInstant());
      }
      promise.complete(Status.OK(data));
    });
    return healthChecks;
  }
}
