package com.evbenex.tcc.tfcloud;

import static com.evbenex.tcc.tfcloud.CloudFixture.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;

import io.vertx.core.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The gRPC command channel (app.ccm.connection=grpc) between TCC on the Demo PBX and the cloud stand-in. */
class CcmGrpcChannelTest {

  private static final CloudFixture cloud = new CloudFixture();

  @BeforeAll
  static void start() throws Exception {
    cloud.startCloud();
    cloud.startTcc("grpc", new JsonObject());
  }

  @AfterAll
  static void stop() throws Exception {
    cloud.stopCloud();
  }

  @Test
  void callHomeCommandsAndCallEvents() throws Exception {
    assertEquals("grpc", cloud.events(0, "/callhomes").getJsonObject(0).getString("channel"));
    JsonObject initiated = cloud.send("{\"command\":\"UserCallInitiate\",\"call\":{\"dn\":\"1001\",\"otherDn\":\"+12155550102\"}}");
    assertTrue(success(initiated));
    assertEquals("grpc", initiated.getString("channel"));
    // This waits for the Connected event of the call to that number and returns its pbxCallId,
    // which the hangup then uses.
    String call = cloud.callId("+12155550102", "Connected");
    assertTrue(success(cloud.send("{\"command\":\"UserCallHangup\",\"call\":{\"id\":\"" + call + "\",\"dn\":\"1001\"}}")));
    cloud.callId("+12155550102", "Hangup");
    assertTrue(success(cloud.send("{\"command\":\"CmdGetStatuses\"}")));
    // An unknown command still gets an answer, marked failed.
    assertFalse(success(cloud.send("{\"command\":\"Unknown\"}")));
  }

  @Test
  void healthRepairsTheChannelAfterTheCloudRestarts() throws Exception {
    cloud.stopCloud();
    cloud.startCloud();
    assertEquals(List.of(CloudFixture.ORG), CloudFixture.await(() -> {
      // Repairs are polled; an empty result maps to null so the await goes on until a repair is
      // reported, and the repaired list must hold only the fixture's organization.
      List<String> repaired = CCMDiscoveryService.getInstance().fixBrokenChannels();
      return repaired.isEmpty() ? null : repaired;
    }));
    assertTrue(success(cloud.send("{\"command\":\"CmdGetAgents\"}")));
  }
}
