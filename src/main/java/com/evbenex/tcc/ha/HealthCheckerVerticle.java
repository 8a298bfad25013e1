/*
 * Runs the peer side of high availability on a periodic timer. Each tick asks the peer's health
 * endpoint through a circuit breaker: the breaker's open handler triggers a takeover, and each
 * successful answer drives onPeerUp. State changes go through HighAvailabilityNode.start, while
 * the current state is read back from MainVerticle. Snapshots go from the active instance to the
 * peer as one POST per snapshot type.
 */
package com.evbenex.tcc.ha;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.snapshot.SnapshotType;

import io.vertx.circuitbreaker.CircuitBreaker;
import io.vertx.circuitbreaker.CircuitBreakerOptions;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks periodically the peer instance of a high availability pair (its /api/internal/ha/healthcheck at
 * app.ha.peer.url) through a circuit breaker, and moves this instance between states:
 * <ul>
 * <li>the peer fails maxFailures checks (circuit opens) and this instance is not active: it restores the snapshots
 * received from the peer and becomes active;</li>
 * <li>both instances are active: the one not configured as active (app.ha.state) goes back to hot standby;</li>
 * <li>this instance is active and the peer is a hot standby: the snapshots are sent to the peer.</li>
 * </ul>
 */
public class HealthCheckerVerticle extends AbstractVerticle {

  private static final Logger logger = LoggerFactory.getLogger(HealthCheckerVerticle.class);
  private static final String HEALTH_CHECK_PATH = "/api/internal/ha/healthcheck";
  private static final String SYNC_DATA_PATH = "/api/ha/sync/data";

  private final HighAvailabilityNode node;
  private final long periodicCheckTime;
  private final long circuitBreakerTimeout;
  private final int circuitBreakerMaxFailures;
  private final int circuitBreakerMaxRetries;

  private HAState configuredState;
  private String peerUrl;
  private HttpClient httpClient;
  private CircuitBreaker circuitBreaker;
  /**
   * Stays -1 when start returned early without a peer URL, which tells stop there is no timer to
   * cancel.
   */
  private long timerId = -1;
  /**
   * The state asked of the node but not yet seen in MainVerticle. It stops onPeerDown and moveTo
   * from starting the same change twice, and checkPeer clears it once the change shows.
   */
  private HAState requestedState;

  public HealthCheckerVerticle(HighAvailabilityNode node, long periodicCheckTime, long circuitBreakerTimeout,
      int circuitBreakerMaxFailures, int circuitBreakerMaxRetries) {
    this.node = node;
    this.periodicCheckTime = periodicCheckTime;
    this.circuitBreakerTimeout = circuitBreakerTimeout;
    this.circuitBreakerMaxFailures = circuitBreakerMaxFailures;
    this.circuitBreakerMaxRetries = circuitBreakerMaxRetries;
  }

  @Override
  public void start() {
    // read once: a configuration snapshot taken over from the peer carries the peer's app.ha.state
    configuredState = HAState.fromString(MainVerticle.appConfig.getString("app.ha.state"));
    peerUrl = MainVerticle.appConfig.getString("app.ha.peer.url");
    if (peerUrl == null) {
      logger.error("No peer instance configured (app.ha.peer.url). High availability health check is not started.");
      return;
    }
    peerUrl = peerUrl.trim().replaceAll("/+$", "");

    httpClient = vertx.createHttpClient();
    // After circuitBreakerMaxFailures failed executions the circuit opens and onPeerDown runs.
    // Each execution may be retried up to circuitBreakerMaxRetries times and fails after
    // circuitBreakerTimeout ms.
    circuitBreaker = CircuitBreaker.create("ha-healthcheck", vertx, new CircuitBreakerOptions()
        .setTimeout(circuitBreakerTimeout)
        .setMaxFailures(circuitBreakerMaxFailures)
        .setMaxRetries(circuitBreakerMaxRetries))
        .openHandler(v -> onPeerDown())
        .closeHandler(v -> logger.info("Peer instance {} answers health checks again", peerUrl));

    timerId = vertx.setPeriodic(periodicCheckTime, id -> checkPeer());
    logger.info("High availability health check of {} started, every {} ms", peerUrl, periodicCheckTime);
  }

  @Override
  public void stop() {
    if (timerId != -1) {
      vertx.cancelTimer(timerId);
    }
    if (circuitBreaker != null) {
      circuitBreaker.close();
    }
    if (httpClient != null) {
      httpClient.close();
    }
  }

  private void checkPeer() {
    if (requestedState != null && requestedState == MainVerticle.getHaState()) {
      requestedState = null;
    }
    // Failures are only logged here, because the breaker counts them and opens the circuit itself.
    circuitBreaker.<JsonObject>execute(this::requestPeerHealth).onComplete(result -> {
      if (result.succeeded()) {
        onPeerUp(result.result());
      } else {
        logger.debug("Health check of peer instance {} failed: {}", peerUrl, result.cause().getMessage());
      }
    });
  }

  private void requestPeerHealth(Promise<JsonObject> promise) {
    HttpClientRequest request = httpClient.requestAbs(HttpMethod.GET, peerUrl + HEALTH_CHECK_PATH, response -> {
      // The try variants are used because a connection error, the timeout and the response can
      // each settle the promise; the first one wins.
      response.exceptionHandler(promise::tryFail);
      response.bodyHandler(body -> {
        if (response.statusCode() == 200) {
          promise.tryComplete(body.toJsonObject());
        } else {
          promise.tryFail("Peer health check answered " + response.statusCode());
        }
      });
    });
    request.exceptionHandler(promise::tryFail);
    request.setTimeout(circuitBreakerTimeout);
    request.end();
  }

  private void onPeerUp(JsonObject health) {
    HAState peerState = peerState(health);
    HAState state = MainVerticle.getHaState();
    // Only the instance not configured active yields. Example: B, configured hot_standby, took
    // over while A was down. When A answers active again, B sees both instances active and moves
    // to hot standby, while A, configured active, stays active.
    if (state == HAState.ACTIVE && peerState == HAState.ACTIVE && configuredState != HAState.ACTIVE) {
      logger.warn("Peer instance {} is active again. This instance (configured {}) moves to hot standby",
          peerUrl, configuredState);
      moveTo(HAState.HOT_STANDBY);
    } else if (state == HAState.ACTIVE && peerState == HAState.HOT_STANDBY) {
      sendSnapshots();
    }
  }

  private void onPeerDown() {
    logger.warn("Peer instance {} failed {} health checks", peerUrl, circuitBreakerMaxFailures);
    // A takeover is started once only: not when this instance is already active, and not while a
    // requested takeover hasn't shown in MainVerticle yet.
    if (MainVerticle.getHaState() != HAState.ACTIVE && requestedState != HAState.ACTIVE) {
      requestedState = HAState.ACTIVE;
      vertx.executeBlocking(promise -> {
        SnapshotHolder.getInstance().restore();
        promise.complete();
      }, result -> {
        // The snapshots are restored before node.start, so this instance comes up active holding
        // the peer's data.
        logger.warn("Taking over: this instance moves to active");
        node.start(HAState.ACTIVE);
      });
    }
  }

  private void moveTo(HAState state) {
    if (requestedState != state) {
      requestedState = state;
      node.start(state);
    }
  }

  /**
   * Returns null when the answer has no ha-state check or no readable state; onPeerUp then matches
   * neither branch and nothing changes.
   */
  private static HAState peerState(JsonObject health) {
    JsonArray checks = health.getJsonArray("checks", new JsonArray());
    for (int i = 0; i < checks.size(); i++) {
      JsonObject check = checks.getJsonObject(i);
      if (HealthCheckProvider.HA_STATE_CHECK.equals(check.getString("id"))) {
        return HAState.fromString(check.getJsonObject("data", new JsonObject()).getString("state"));
      }
    }
    return null;
  }

  private void sendSnapshots() {
    vertx.<Map<SnapshotType, byte[]>>executeBlocking(promise -> {
      Map<SnapshotType, byte[]> snapshots = new EnumMap<>(SnapshotType.class);
      for (SnapshotType type : SnapshotType.values()) {
        byte[] snapshot = type.getSnapshot();
        if (snapshot != null && snapshot.length > 0) {
          snapshots.put(type, snapshot);
        }
      }
      promise.complete(snapshots);
    }, false, result -> {
      if (result.failed()) {
        logger.error("Failed to take the snapshots for the peer instance", result.cause());
        return;
      }
      // One POST per snapshot type, with the type in the query for the peer's
      // SnapshotDeserializer. Failures are only logged, and the next tick sends the snapshots
      // again.
      result.result().forEach((type, snapshot) -> httpClient
          .requestAbs(HttpMethod.POST, peerUrl + SYNC_DATA_PATH + "?type=" + type, response -> {
            if (response.statusCode() != 200) {
              logger.warn("Peer instance refused snapshot {}: {} {}", type, response.statusCode(),
                  response.statusMessage());
            }
          })
          .exceptionHandler(e -> logger.warn("Failed to send snapshot {} to peer instance: {}", type, e.getMessage()))
          .putHeader("Content-Type", "application/octet-stream")
          .end(Buffer.buffer(snapshot)));
    });
  }
}
