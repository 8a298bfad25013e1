package com.evbenex.tcc.tfcloud;

import static com.evbenex.tcc.tfcloud.CloudFixture.success;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evbenex.tcc.manager.CallManager;
import com.evbenex.tcc.manager.psevents.CallEvent.PSCallStatus;
import com.evbenex.tcc.phonesystem.demopbx.DemoCallManager;
import com.evbenex.tcc.tfcloud.ccm.command.services.logs.FileWalker;

import io.vertx.core.json.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The WebSocket command channel (the default) between TCC on the Demo PBX and the cloud stand-in. */
class CcmWsChannelTest {

  private static final CloudFixture cloud = new CloudFixture();

  @BeforeAll
  static void start() throws Exception {
    cloud.startCloud();
    // Two producer threads, so that two blocked posts are enough to make later events queue in the
    // ordering test.
    cloud.startTcc("ws", new JsonObject().put("http.producer.threads", "2"));
  }

  @AfterAll
  static void stop() throws Exception {
    cloud.stopCloud();
  }

  @Test
  void callHomeCommandsAndCallEvents() throws Exception {
    assertEquals("ws", cloud.events(0, "/callhomes").getJsonObject(0).getString("channel"));
    JsonObject initiated = cloud.send("{\"command\":\"UserCallInitiate\",\"call\":{\"dn\":\"1001\",\"otherDn\":\"+12155550101\"}}");
    assertTrue(success(initiated));
    assertEquals("ws", initiated.getString("channel"));
    String call = cloud.callId("+12155550101", "Connected");
    // The list mixes commands with entries starting with a dash; a dash entry does not send
    // anything but waits for that status on the call and checks that it is the same call. Every
    // command goes on the same call id with dn 1001, other dn 1002, DTMF key 5 and endpoint 1002,
    // and must succeed; its name is the assertion message.
    for (String type : List.of("UserCallAnswer", "CmdMute", "CmdUnmute", "UserCallSendDtmf", "UserCallConference",
        "UserCallCancelConference", "UserCallHold", "-Held", "UserCallCompleteConference", "UserCallCompleteTransfer",
        "UserCallRetrieve", "UserCallBlindTransfer", "UserCallHangup", "-Hangup")) {
      if (type.startsWith("-")) {
        // substring(1) drops the dash, so "-Held" waits for a Held event.
        assertEquals(call, cloud.callId("+12155550101", type.substring(1)));
      } else {
        assertTrue(success(cloud.send("{\"command\":\"" + type + "\",\"call\":{\"id\":\"" + call
            + "\",\"dn\":\"1001\",\"otherDn\":\"1002\",\"dtmfKey\":\"5\"},\"endpoint\":{\"name\":\"1002\"}}")), type);
      }
    }
    // User and directory commands for alice on 1001; each must succeed.
    for (String type : List.of("UserLogin", "UserSetStatus", "UserLogout", "CmdGetAgentDirectory", "CmdGetExtensions",
        "CmdGetAgents", "CmdGetQueues", "GetCapabilities")) {
      assertTrue(success(cloud.send("{\"command\":\"" + type
          + "\",\"user\":{\"username\":\"alice\",\"extensions\":[{\"number\":\"1001\"}]}}")), type);
    }
  }

  @Test
  void eachCallEventCarriesTheStateOfItsMoment() throws Exception {
    // the stand-in stopped, the posts of the first two events hold both threads: the call's two events wait in the queue
    cloud.signal("STOP");
    try {
      // Each entry is "NNN Status": the first three characters give the call id and the end of the
      // number, and the text from index 4 gives the status. For example "203 Connected" makes call
      // race-203 with number +12155550203 and status Connected.
      for (String event : List.of("201 Ringing", "202 Ringing", "203 Ringing", "203 Connected")) {
        DemoCallManager.INSTANCE.emulateCallEvent(new JsonObject().put("extension", "1009").put("callId", "race-"
            + event.substring(0, 3)).put("phoneNumber", "+12155550" + event.substring(0, 3)).put("status", event.substring(4)));
      }
      CloudFixture.until(() -> CallManager.getInstance().findCallByPsConnectionId("race-203").getStatus() == PSCallStatus.Connected);
    } finally {
      cloud.signal("CONT");
    }
    // The queued Ringing event and the later Connected event of race-203 must report the same
    // pbxCallId.
    assertEquals(cloud.callId("+12155550203", "Ringing"), cloud.callId("+12155550203", "Connected"));
  }

  @Test
  void logsListedAndUploadedToTheBucketUrl() throws Exception {
    // A log file is written where the log commands look, and the finally block deletes it again.
    Path log = FileWalker.getParentFileLocation().toPath().resolve("logs/tcc-test.log");
    Files.createDirectories(log.getParent());
    Files.writeString(log, "a line of the log\n");
    try {
      // CmdGetLogs lists the log files by name under responseDetails.
      assertTrue(cloud.send("{\"command\":\"CmdGetLogs\"}").getJsonObject("response")
          .getJsonObject("responseDetails").containsKey("tcc-test.log"));
      assertTrue(success(cloud.send("{\"command\":\"CmdUploadLogs\",\"commandArgument\":{\"fileName\":\"test-logs.zip\","
          + "\"bucketUrl\":\"http://localhost:" + cloud.http + "/uploads/test-logs.zip\"}}")));
      assertTrue(cloud.first("/uploads", u -> u.getString("fileName").equals("test-logs.zip")).getJsonArray("entries")
          .stream().anyMatch(e -> ((JsonObject) e).getString("name").equals("tcc-test.log")));
    } finally {
      Files.delete(log);
    }
  }

  @Test
  void unknownMalformedAndUnservableCommandsAnsweredWithFailure() throws Exception {
    assertFalse(success(cloud.send("{\"command\":\"Unknown\"}")));
    // A raw message skips the protobuf command building, so a command name TCC does not know
    // reaches it; the answer is found by the id bad-1.
    cloud.sendRaw("{\"type\":\"command\",\"id\":\"bad-1\",\"command\":\"NoSuchCommand\"}");
    assertFalse(success(cloud.response("bad-1")));
    // A call given as a string cannot be parsed into the protobuf message, and the error text must
    // name the parser's exception.
    cloud.sendRaw("{\"type\":\"command\",\"id\":\"bad-2\",\"command\":\"CmdGetAgents\",\"call\":\"not a call\"}");
    JsonObject malformed = cloud.response("bad-2");
    assertFalse(success(malformed));
    assertTrue(malformed.getJsonObject("response").getString("error").contains("InvalidProtocolBufferException"));
    // no Docker host here: the upgrade stops where it would hand over to Docker
    assertFalse(success(cloud.send("{\"command\":\"UpgradeTcc\",\"queryParams\":[{\"key\":\"imageVersion\",\"value\":\"2.0.0\"},"
        + "{\"key\":\"command\",\"value\":\"UPGRADE\"}]}")));
    // more than ccm.ws.max.bytes (the Demo PBX has thousands of statuses)
    assertTrue(cloud.send("{\"command\":\"CmdGetStatuses\"}").getJsonObject("response").getString("error").startsWith("Response too big"));
  }
}
