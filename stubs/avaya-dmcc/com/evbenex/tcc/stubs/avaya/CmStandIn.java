// Stand-in for the XML interface of the AES server to Communication Manager that TCC's agent status polling opens
// with a plain socket (CmapiXMLConnector, SmartCmapiXMLConnector, messages of CMApiXmlMessages). Each message is
// framed by an 8 byte header (version, total length, 4 character invoke ID); the answer carries the request's
// invoke ID. It answers StartApplicationSession (users of avaya-data.json), ResetApplicationSessionTimer,
// StopApplicationSession, GetDeviceId (stations) and GetAgentState (by agent ID or station, with the states the
// DMCC stand-in writes to avaya-data.json).
// Start: java -cp target/tcc-fat.jar com.evbenex.tcc.stubs.avaya.CmStandIn [port, default 4721] [data file]
package com.evbenex.tcc.stubs.avaya;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves each accepted connection on its own thread, reading framed requests in a loop and writing
 * one framed answer per request that reuses the request's invoke ID. A connection ends when its
 * stream fails or a request throws, for example on a non-numeric session duration. Session ID and
 * expiry are local variables of each connection. Agent lookups go through the AvayaData instance,
 * which getAgentState reloads under the object's lock because several connection threads share it.
 */
public class CmStandIn {
    private static final Logger logger = LoggerFactory.getLogger(CmStandIn.class);
    private static final String SESSION_NS = "http://www.ecma-international.org/standards/ecma-354/appl_session";
    private static final String AVAYA_NS = "http://www.avaya.com/csta";
    private static final String CSTA_NS = "http://www.ecma-international.org/standards/ecma-323/csta/ed3";

    private AvayaData data;

    CmStandIn(AvayaData data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4721;
        Path path = args.length > 1 ? Paths.get(args[1]) : AvayaData.defaultPath();
        CmStandIn standIn = new CmStandIn(AvayaData.load(path));
        try (ServerSocket server = new ServerSocket(port)) {
            logger.info("Communication Manager stand-in for switch {} on port {} with data {}",
                    standIn.data.switchName, port, path);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> standIn.serve(socket), "cm-standin-" + socket.getPort()).start();
            }
        }
    }

    /** One client connection, with at most one application session at a time. */
    private void serve(Socket socket) {
        String sessionId = null;
        long sessionEnd = 0;
        try (Socket s = socket;
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            while (true) {
                in.readUnsignedShort();
                int length = in.readUnsignedShort();
                byte[] invokeId = new byte[4];
                in.readFully(invokeId);
                byte[] payload = new byte[length - 8];
                in.readFully(payload);
                String request = new String(payload, StandardCharsets.UTF_8);
                String name = element(request);
                boolean inSession = sessionId != null && System.currentTimeMillis() < sessionEnd;
                String response;
                switch (name) {
                case "StartApplicationSession":
                    if (data.isUser(value(request, "userName"), value(request, "password"))) {
                        sessionId = UUID.randomUUID().toString();
                        int duration = Integer.parseInt(value(request, "requestedSessionDuration"));
                        sessionEnd = System.currentTimeMillis() + duration * 1000L;
                        response = "<StartApplicationSessionPosResponse xmlns=\"" + SESSION_NS + "\"><sessionID>"
                                + sessionId + "</sessionID><actualProtocolVersion>" + value(request, "protocolVersion")
                                + "</actualProtocolVersion><actualSessionDuration>" + duration
                                + "</actualSessionDuration></StartApplicationSessionPosResponse>";
                    } else {
                        response = "<StartApplicationSessionNegResponse xmlns=\"" + SESSION_NS + "\"><errorCode>"
                                + "<definedError>invalidApplicationInfo</definedError></errorCode>"
                                + "</StartApplicationSessionNegResponse>";
                    }
                    break;
                case "ResetApplicationSessionTimer":
                    if (inSession && sessionId.equals(value(request, "sessionID"))) {
                        int duration = Integer.parseInt(value(request, "requestedSessionDuration"));
                        sessionEnd = System.currentTimeMillis() + duration * 1000L;
                        response = "<ResetApplicationSessionTimerPosResponse xmlns=\"" + SESSION_NS
                                + "\"><actualSessionDuration>" + duration
                                + "</actualSessionDuration></ResetApplicationSessionTimerPosResponse>";
                    } else {
                        response = "<ResetApplicationSessionTimerNegResponse xmlns=\"" + SESSION_NS + "\"><errorCode>"
                                + "<definedError>invalidSessionID</definedError></errorCode>"
                                + "</ResetApplicationSessionTimerNegResponse>";
                    }
                    break;
                case "StopApplicationSession":
                    if (sessionId != null && sessionId.equals(value(request, "sessionID"))) {
                        sessionId = null;
                        response = "<StopApplicationSessionPosResponse xmlns=\"" + SESSION_NS + "\"/>";
                    } else {
                        response = error("invalidSessionID");
                    }
                    break;
                case "GetDeviceId":
                    response = inSession ? getDeviceId(value(request, "switchName"), value(request, "extension"))
                            : error("invalidSessionID");
                    break;
                case "GetAgentState":
                    response = inSession ? getAgentState(value(request, "device")) : error("invalidSessionID");
                    break;
                default:
                    response = error("requestIncompatibleWithObject");
                }
                byte[] answer = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + response)
                        .getBytes(StandardCharsets.UTF_8);
                out.writeShort(0);
                out.writeShort(answer.length + 8);
                out.write(invokeId);
                out.write(answer);
                out.flush();
                logger.info("{} ({}) answered: {}", name, new String(invokeId, StandardCharsets.US_ASCII), response);
            }
        } catch (IOException | RuntimeException e) {
            logger.info("Connection from {} closed: {}", socket.getRemoteSocketAddress(), e.toString());
        }
    }

    private String getDeviceId(String switchName, String extension) {
        boolean knownSwitch = data.switchName.equals(switchName) || data.callServer.equals(switchName);
        if (!knownSwitch || !data.isStation(extension)) {
            return error("invalidDeviceID");
        }
        return "<GetDeviceIdResponse xmlns=\"" + AVAYA_NS + "\"><device typeOfNumber=\"other\" mediaClass=\"notKnown\">"
                + extension + ":" + data.switchName + ":" + data.callServer + ":0</device></GetDeviceIdResponse>";
    }

    /** The state of the agent with the ID, or of the agent logged in at the station, before the first ':'. */
    private synchronized String getAgentState(String device) throws IOException {
        data = data.reloadIfChanged();
        String id = device.split(":")[0];
        AvayaData.Agent agent = data.agent(id);
        if (agent == null && data.isStation(id)) {
            agent = data.agentAt(id);
            if (agent == null) {
                return agentState("agentNull", null);
            }
        }
        return agent == null ? error("invalidDeviceID") : agentState(agent.state, agent.reasonCode);
    }

    private static String agentState(String state, String reasonCode) {
        return "<GetAgentStatePosResponse xmlns=\"" + AVAYA_NS + "\"><agentState>" + state + "</agentState>"
                + (reasonCode == null ? "" : "<reasonCode>" + reasonCode + "</reasonCode>")
                + "</GetAgentStatePosResponse>";
    }

    private static String error(String code) {
        return "<CSTAErrorCode xmlns=\"" + CSTA_NS + "\"><operation>" + code + "</operation></CSTAErrorCode>";
    }

    private static String element(String xml) {
        Matcher m = Pattern.compile("<([A-Za-z][\\w:]*)").matcher(xml.replaceFirst("^<\\?xml[^>]*\\?>", ""));
        return m.find() ? m.group(1) : "";
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }
}
