/*
 * Runs one end-to-end check against a CloudFixture: the class starts the cloud and a tcc set to
 * post events in bulk once, sends a UserCallInitiate command, and then searches the cloud's
 * recorded /events for the bulk post that carries that call.
 */
package com.evbenex.tcc.tfcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Events sent in bulk: http.producer.bulk.enabled, and the event queue at least http.producer.bulk.min.queue.size long. */
class TfBulkEventsTest {

  private static final CloudFixture cloud = new CloudFixture();

  @BeforeAll
  static void start() throws Exception {
    cloud.startCloud();
    cloud.startTcc("ws", new JsonObject().put("http.producer.bulk.enabled", "true").put("http.producer.bulk.min.queue.size", "0"));
  }

  @AfterAll
  static void stop() throws Exception {
    cloud.stopCloud();
  }

  @Test
  void callEventsArriveInBulk() throws Exception {
    cloud.send("{\"command\":\"UserCallInitiate\",\"call\":{\"dn\":\"1001\",\"otherDn\":\"+12155550103\"}}");
    // Matching on the dialled number skips bulk posts from other traffic; the body holds an events
    // array of per-org entries, and each entry has its own events array, so the org comes from the
    // outer entry and the call type from the inner one.
    JsonObject orgEvents = cloud.first("/events", e -> e.getString("path").equals("/bulk-events/tenfold-cloud-connect")
        && e.encode().contains("+12155550103")).getJsonObject("body").getJsonArray("events").getJsonObject(0);
    assertEquals(CloudFixture.ORG, orgEvents.getString("orgid"));
    assertEquals("callevent", orgEvents.getJsonArray("events").getJsonObject(0).getString("type"));
  }
}
