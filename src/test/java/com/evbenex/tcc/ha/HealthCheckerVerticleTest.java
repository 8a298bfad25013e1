package com.evbenex.tcc.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.config.ConfigurationHolder;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HealthCheckerVerticleTest {

  @Test
  void standbyTakesOverWhenThePeerStopsAnswering() throws Exception {
    int closedPort = ProgramHarness.freePort();
    MainVerticle.appConfig = new ConfigurationHolder(new JsonObject()
        .put("app.ha.state", "hot_standby")
        .put("app.ha.peer.url", "http://localhost:" + closedPort));
    CompletableFuture<HAState> moved = new CompletableFuture<>();
    Vertx vertx = Vertx.vertx();
    try {
      vertx.deployVerticle(new HealthCheckerVerticle(moved::complete, 100, 200, 2, 0));
      assertEquals(HAState.ACTIVE, moved.get(10, TimeUnit.SECONDS));
    } finally {
      vertx.close();
    }
  }
}
