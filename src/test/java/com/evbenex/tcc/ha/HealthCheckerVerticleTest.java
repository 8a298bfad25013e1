package com.evbenex.tcc.ha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.ProgramHarness;
import com.evbenex.tcc.config.ConfigurationHolder;
import com.evbenex.tcc.manager.snapshot.SnapshotType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.jupiter.api.Test;

class HealthCheckerVerticleTest {

  @Test
  void standbyTakesOverOnItsOwnPortAndStaysActive() throws Exception {
    // Nothing is started on peerPort, so every health check of the peer fails and the standby has
    // to take over.
    int peerPort = ProgramHarness.freePort();
    ProgramHarness.port = ProgramHarness.freePort();
    JsonObject config = ProgramHarness.config().put("app.port", "" + ProgramHarness.port)
        .put("app.ha.state", "hot_standby").put("app.ha.peer.url", "http://localhost:" + peerPort);
    // appConfig gets its own copy, so the snapshot's edits below don't reach this instance's
    // configuration.
    MainVerticle.appConfig = new ConfigurationHolder(config.copy());
    // the configuration the peer synced while it was up
    SnapshotHolder.getInstance().setData(SnapshotType.APP_CONFIG, config.copy().put("app.port", "" + peerPort)
        .put("app.ha.state", "active").put("app.ha.peer.url", "http://localhost:" + ProgramHarness.port)
        .put("app.instanceid", "peer").put("app.peer.key", "taken").getMap());
    Vertx vertx = Vertx.vertx();
    MainVerticle node = new MainVerticle();
    node.init(vertx, null);
    try {
      // MainVerticle.start on hot_standby: the standby RestVerticle and the health check of the peer, which is down
      Method deployRestVerticle = MainVerticle.class.getDeclaredMethod("deployRestVerticle", HAState.class);
      deployRestVerticle.setAccessible(true);
      // setAccessible lets the test run the standby deployment that start would do, without
      // running the whole start.
      deployRestVerticle.invoke(node, HAState.HOT_STANDBY);
      vertx.deployVerticle(new HealthCheckerVerticle(node, 100, 200, 2, 0));
      // Waits for both the state change and answers on every connection; the RestVerticles of a
      // port take connections in turn.
      ProgramHarness.until(() -> MainVerticle.getHaState() == HAState.ACTIVE && everyUserRequestAnswers());

      // The key comes from the peer's snapshot, while this instance keeps its own instance ID and
      // configured ha.state.
      assertEquals("taken", MainVerticle.appConfig.getString("app.peer.key"));
      assertEquals("tcc-test", MainVerticle.appConfig.getString("app.instanceid"));
      assertEquals("hot_standby", MainVerticle.appConfig.getString("app.ha.state"));
      // nothing answers on the peer's port, where this instance's health check would find itself
      assertThrows(IOException.class, () -> ProgramHarness.send("GET", "http://localhost:" + peerPort + "/", null));
      // Still ACTIVE after the failed call to the peer's port.
      assertEquals(HAState.ACTIVE, MainVerticle.getHaState());
    } finally {
      vertx.close();
    }
  }

  /** Four GET /api/user, each on a connection of its own: the RestVerticles of a port take the connections in turn. */
  private static boolean everyUserRequestAnswers() throws Exception {
    for (int i = 0; i < 4; i++) {
      // A new client for each request, so each request opens its own connection.
      if (HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create(
          "http://localhost:" + ProgramHarness.port + "/api/user")).build(), BodyHandlers.discarding()).statusCode() != 200) {
        return false;
      }
    }
    return true;
  }
}
