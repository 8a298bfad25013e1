/*
 * Serves the application's HTTP API through a Vert.x router, covering static UI, call control,
 * agent status, admin setup, metrics, high-availability control and internal tools. When built in
 * ACTIVE state, the verticle fetches the configured phone system, pushes its initial events and
 * capabilities, and keeps it in a field. Many handlers pass that field with the RoutingContext to
 * ApiRequestHandler or AdminRequestHandler, which write the reply, while the list endpoints query
 * it directly and print protobuf responses as JSON. Other handlers consult singletons at request
 * time. Vert.x calls init before start, and start registers routes in an order that matters before
 * binding the port.
 */
package com.evbenex.tcc.api;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.util.JsonFormat;
import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccException;
import com.evbenex.tcc.ha.HAState;
import com.evbenex.tcc.ha.HealthCheckProvider;
import com.evbenex.tcc.ha.HighAvailabilityNode;
import com.evbenex.tcc.ha.SnapshotHolder;
import com.evbenex.tcc.manager.snapshot.SnapshotType;
import com.evbenex.tcc.phonesystem.PhoneSystem;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.phonesystem.demopbx.DemoCallManager;
import com.evbenex.tcc.tfcloud.Ccm;
import com.evbenex.tcc.tfcloud.TccCommand;
import com.evbenex.tcc.tfcloud.ccm.CCMDiscoveryService;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpHeaders;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.dropwizard.MetricsService;
import io.vertx.ext.healthchecks.HealthCheckHandler;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;
import io.vertx.ext.web.handler.CorsHandler;
import io.vertx.ext.web.handler.StaticHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestVerticle extends AbstractVerticle {

    private static final Logger logger = LoggerFactory.getLogger(RestVerticle.class);
    /**
     * Receives the target state from updateHAState; the node's start method performs the switch.
     */
    private final HighAvailabilityNode haNode;
    /**
     * State given at construction and read only by the constructor to decide whether to prepare
     * the phone system, so it does not follow later switches; getHAState reads MainVerticle
     * instead.
     */
    private final HAState haState;
    /**
     * Set in init and used by start to build the router, the metrics service and the HTTP server.
     */
    private Vertx vertx;
    /**
     * Raw-typed phone system shared by most request handlers; it is assigned only in the
     * constructor and only in ACTIVE state, so in any other state it stays null.
     */
    private PhoneSystem phoneSystem;

    public RestVerticle(HighAvailabilityNode haNode, HAState haState) {
        this.haNode = haNode;
        this.haState = haState;

        // Only an active node fetches the configured phone system and announces it: initial events
        // go out first, then capabilities are sent to the cloud. This runs inside the constructor,
        // before the verticle is deployed.
        if (haState.equals(HAState.ACTIVE)) {
            this.phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
            this.phoneSystem.sendOutInitialPsEvents();
            this.phoneSystem.sendPsCapabilitiesToCloud();
        }
    }

    @Override
    public void init(Vertx vertx, Context context) {
        // Vert.x calls init before start; keeping the instance here is what lets start build the
        // router and server.
        this.vertx = vertx;
    }

    @Override
    public void start() throws Exception {
        logger.info("Starting Rest Service");

        Router router = Router.router(vertx);
        // UI routes come before CORS and body parsing. StaticHandler serves a file that exists
        // under webroot; when none matches it passes on to the next handler, which answers with
        // index.html, so a path like /ui/settings still loads the single-page app. Both handlers
        // end the response, so the handlers registered after them never run for /ui paths.
        router.route("/ui*").handler(StaticHandler.create().setCachingEnabled(false));
        router.route("/ui*").handler(rc -> rc.response().sendFile("webroot/index.html"));
        // Applied to every later route: CORS allowing any origin with the methods and headers
        // built below, then BodyHandler, which buffers the request body so handlers can call
        // getBodyAsJson or getBodyAsString; a route registered before it would see no body.
        router.route().handler(CorsHandler.create("*").allowedHeaders(setAllowedHeaders()).allowedMethods(setAllowedMethods()));
        router.route().handler(BodyHandler.create());
        // Dropwizard Metrics
        configureMetricsEndpoints(router, vertx);

        // TFCloud
        router.post("/api/command").handler(this::handleCommand);
        // Read-only listings from the phone system, each rendered from a protobuf CcmResponse.
        router.get("/api/user").handler(this::getUsers);
        router.get("/api/extension").handler(this::getExtensions);
        router.get("/api/device").handler(this::getDevices);
        router.get("/api/organization/mappings").handler(this::getOrgmappings);

        // Status
        router.get("/").handler(this::getStatus);

        // Internal tools: password encryption and a debug command passed through to the phone
        // system.
        router.post("/api/internal/tool/password").handler(this::encrypt);
        router.post("/api/internal/tool/debug").handler(this::debugPSCommand);

        // Call APIs
        router.post("/v1/calls/:callid/answer").handler(this::answerCall);
        router.post("/v1/calls/:callid/hold").handler(this::holdCall);
        router.post("/v1/calls/:callid/retrieve").handler(this::retrieveCall);
        router.post("/v1/calls/:callid/hangup").handler(this::hangupCall);
        // Two paths reach the same hangup handler.
        router.post("/v1/calls/:callid/hangupCall").handler(this::hangupCall);
        router.post("/v1/calls/:callid/mute").handler(this::muteCall);
        router.post("/v1/calls/:callid/unmute").handler(this::unmuteCall);
        router.post("/v1/calls/:callid/sendDtmf").handler(this::sendDtmf);
        // Both originate routes share initiateCall; the second form carries orgid and authtoken as
        // path segments.
        router.post("/v1/calls/originate").handler(this::initiateCall);
        router.post("/v1.0/organizations/:orgid/phone_system/:authtoken/originate").handler(this::initiateCall);
        router.post("/v1/calls/:callid/blindTransfer").handler(this::transferCall);
        router.post("/v1/calls/:callid/cancelConference").handler(this::cancelConferenceCall);
        // cancelTransfer is registered for GET, while the other call actions use POST.
        router.get("/v1/calls/:callid/cancelTransfer").handler(this::cancelTransfer);
        router.post("/v1/calls/:callid/conference").handler(this::conferenceCall);
        router.post("/v1/calls/:callid/completeConference").handler(this::completeConferenceCall);
        router.post("/v1/calls/:callid/completeTransfer").handler(this::completeTransfer);

        // UserStatus
        router.get("/v1/agent-statuses").handler(this::getUserStatuses);
        // The requested status arrives as the :status path segment.
        router.put("/v1/agent-statuses/:status").handler(this::setUserStatus);
        router.post("/v1/agent-statuses/login").handler(this::login);
        router.post("/v1/agent-statuses/logout").handler(this::logout);

        // Properties
        router.get("/api/config").handler(this::getConfig);
        // Manual reload of the phone system through ApiRequestHandler.
        router.post("/api/reload").handler(this::reinitializePhoneSystem);

        // Configs
        router.get("/v2/users/me/agent-directory/*").handler(this::getAgentDirectories);
        // Registered with and without a trailing wildcard so both the bare path and any sub-path
        // reach getAgentDirectories; the handler takes its inputs from request parameters, not
        // from the wildcard part.
        router.get("/v2/users/me/agent-directory").handler(this::getAgentDirectories);

        // Admin
        router.get("/api/admin/setup").handler(this::getPhoneSystemSetup);
        router.put("/api/phonesystem/property").handler(this::setPhoneSystemProperty);
        router.get("/api/admin/setup/config").handler(this::getPhoneSystemConfig);
        router.put("/api/admin/setup/config").handler(this::editPhoneSystemConfig);
        router.get("/api/admin/setup/newConfig").handler(this::getPropertiesToConfig);
        router.get("/api/admin/setup/phoneSystems").handler(this::getPhoneSystems);

        // high availability
        router.get("/api/internal/ha/healthcheck")
                .handler(HealthCheckHandler.createWithHealthChecks(HealthCheckProvider.createHealthChecker(vertx)));
        // GET reports the current HA state, POST switches it, and the sync route stores a posted
        // snapshot.
        router.get("/api/ha/state").handler(this::getHAState);
        router.post("/api/ha/state").handler(this::updateHAState);
        router.post("/api/ha/sync/data").handler(this::getSnapshot);

        // emulate hook endpoint
        router.post("/api/emulate/call-event").handler(this::emulateCallEvent);

        // healthcheck
        router.put("/api/internal/tool/health").handler(this::fixBrokenChannels);

        // get internal queue size
        router.get("/api/internal/queue/size").handler(this::getInternalQueueSize);

        // reconnect
        router.put("/api/internal/reconnect").handler(this::reconnect);

        // router::accept dispatches each request through the routes above. The port comes from
        // app.port in the shared config, defaulting to 10001; binding finishes after start returns
        // and its outcome is only written to the log.
        vertx.createHttpServer().requestHandler(router::accept).listen(
                MainVerticle.appConfig.getInt("app.port", 10001), result -> {
                    if (result.succeeded()) {
                        logger.info("TCC Started successfully on: " + MainVerticle.appConfig.getInt("app.port"));
                    } else {
                        logger.error("Failed to start TCC on: " + MainVerticle.appConfig.getInt("app.port"));
                    }
                });
    }

    @Override
    public void stop() throws Exception {

    }

    /**
     * Delegates to ApiRequestHandler with no exception handling here, so whatever it throws
     * reaches the router's failure handling.
     */
    private void debugPSCommand(RoutingContext routingContext) {
        logger.debug("Executing Debug command.");
        ApiRequestHandler apiRequestHandler = new ApiRequestHandler(routingContext, phoneSystem);
        apiRequestHandler.debugPSCommand();
    }

    /**
     * Shared 400 reply, used when getBodyAsJson returned null for an empty body.
     */
    private void returnErrorNoBody(RoutingContext routingContext) {
        JsonObject errorMessage = new JsonObject();
        errorMessage.put("error", "body is null");
        errorMessage.put("message", "Body is required.");
        routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
    }

    private void setPhoneSystemProperty(RoutingContext routingContext) {
        // Looks the phone system up from the manager on every request rather than using the field,
        // so this works even when the field was never set.
        PhoneSystem<?> phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
        // An empty body yields null here; a body that is not a JSON object throws DecodeException
        // out of this handler.
        JsonObject body = routingContext.getBodyAsJson();
        if (body == null) {
            returnErrorNoBody(routingContext);
        } else if (StringUtils.isNotEmpty(body.getString("searchForSkillsAndDnsInDirectory"))) {
            boolean enabled = Boolean.parseBoolean(body.getString("searchForSkillsAndDnsInDirectory"));
            phoneSystem.setSearchForSkillsAndDnsInDirectory(enabled);
            routingContext.response().setStatusCode(200).end();
        } else {
            // Any body without that key, or with it set to an empty string, gets 400.
            JsonObject errorMessage = new JsonObject();
            errorMessage.put("error", "No valid property to set");
            routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
        }
    }

    private void reconnect(RoutingContext routingContext) {
        // Fresh lookup as in setPhoneSystemProperty; the reply is 200 as soon as reconnect
        // returns.
        PhoneSystem<?> phoneSystem = PhoneSystemManager.getInstance().getConfiguredPhoneSystems();
        phoneSystem.reconnect();
        routingContext.response().setStatusCode(200).end();
    }

    private void getInternalQueueSize(RoutingContext routingContext) {
        // The count is sent as a JSON string, e.g. {"TCC internal queue size":"42"}.
        int size = PhoneSystemManager.getInstance().getQueueSize();
        JsonObject dataJson = new JsonObject();
        dataJson.put("TCC internal queue size", String.valueOf(size));
        routingContext.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                end(dataJson.toString());
    }

    private void getOrgmappings(RoutingContext rc) {
        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            // Each map entry becomes one object, so {a=[o1,o2]} is sent as
            // {"mappings":[{"key":"a","orgs":["o1","o2"]}]}; the order of entries and orgs follows
            // the iteration order of the map and sets, which is not fixed.
            HashMap<String, Set<String>> mappings = hndlr.getOrgMappings();
            JsonObject respJson = new JsonObject();
            JsonArray jsonMappings = new JsonArray();
            for (String obj : mappings.keySet()) {
                Set<String> orgIds = mappings.get(obj);
                JsonArray orgs = new JsonArray();
                orgIds.stream().forEach(o -> orgs.add(o));
                JsonObject oJson = new JsonObject();
                oJson.put("key", obj);
                oJson.put("orgs", orgs);
                jsonMappings.add(oJson);
            }
            respJson.put("mappings", jsonMappings);
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                    end(respJson.toString());
        } catch (Exception e) {
            logger.error("Error during retrieving Mappings", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void fixBrokenChannels(RoutingContext rc) {
        try {
            // Runs the repair through the discovery service singleton and reports the channels it
            // returned under a single key.
            ArrayList<String> brokenChannels = CCMDiscoveryService.getInstance().fixBrokenChannels();
            JsonObject dataJson = new JsonObject();
            dataJson.put("Broken channels", brokenChannels);
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                    end(dataJson.toString());
        } catch (Exception e) {
            logger.error("Error during fixing broken channels", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getUserStatuses(RoutingContext rc) {
        try {
            // The statuses are wrapped in a successful CcmResponse, printed with protobuf's
            // JsonFormat, reparsed into a JsonObject and sent compact. Only the printer's checked
            // exception is caught here; anything else thrown reaches the router's failure
            // handling.
            Collection<Ccm.UserStatus> statuses = phoneSystem.getAllStatuses();
            Message response = Ccm.CcmResponse.newBuilder().setSuccess(true).addAllStatuses(statuses).build();
            JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                    end(dataJson.toString());
        } catch (InvalidProtocolBufferException e) {
            logger.error("Failed to retrieve agent statuses. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void logout(RoutingContext rc) {
        try {
            // ApiRequestHandler owns the reply. On TccException this method only logs and sends no
            // response of its own; the same holds for the similar handlers below, except
            // hangupCall.
            new ApiRequestHandler(rc, phoneSystem).logout();
        } catch (TccException e) {
            logger.error("Failed to logout. Reason: ", e);
        }
    }

    private void login(RoutingContext rc) {
        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.login();
        } catch (TccException e) {
            logger.error("Failed to Complete Transfer Call. Reason: ", e);
        }
    }

    private void encrypt(RoutingContext rc) {
        try {
            // EncryptionUtils reads the request itself and returns the encrypted text, which is
            // sent as is under a JSON content type.
            String encryptedPassword = EncryptionUtils.encrypt(rc);
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").end(encryptedPassword);
        } catch (Exception e) {
            logger.error("Failed to encrypt password. Reason: ", e);
            // The helper holds the RoutingContext and may have ended the response before throwing,
            // and ending it twice would throw, so 400 is sent only when nothing has gone out yet.
            if (!rc.response().ended()) {
                rc.response().setStatusCode(400).end("ERROR");
            }
        }
    }

    private void reinitializePhoneSystem(RoutingContext routingContext) {
        logger.info("Reinitialize Phone System manually");
        try {
            // Uses the phone system captured at construction; ApiRequestHandler performs both the
            // reload and the reply.
            ApiRequestHandler apiRequestHandler = new ApiRequestHandler(routingContext, phoneSystem);
            apiRequestHandler.reinitializePhoneSystem();
        } catch (TccException e) {
            logger.error("Failed to reload PhoneSystem", e);
        }
    }

    private void setUserStatus(RoutingContext rc) {

        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.setUserStatus();
        } catch (TccException e) {
            logger.error("Failed to Complete Transfer Call. Reason: ", e);
        }
    }

    private void completeTransfer(RoutingContext rc) {

        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.completeTransfer();
        } catch (TccException e) {
            logger.error("Failed to Complete Transfer Call. Reason: ", e);
        }
    }

    private void completeConferenceCall(RoutingContext rc) {
        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.completeConferenceCall();
        } catch (TccException e) {
            logger.error("Failed to complete Conference Call. Reason: ", e);
        }
    }

    private void cancelTransfer(RoutingContext rc) {
        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.cancelTransfer();
        } catch (TccException e) {
            logger.error("Failed to cancel Transfer Call. Reason: ", e);
        }
    }

    private void cancelConferenceCall(RoutingContext rc) {
        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.cancelConferenceCall();
        } catch (TccException e) {
            logger.error("Failed to cancel Conference Call. Reason: ", e);
        }
    }

    private void configureMetricsEndpoints(Router r, Vertx v) {

        // Reads Vert.x Dropwizard metrics. Each of the five routes below returns the same full
        // snapshot of every metric, whatever its path names.
        MetricsService ms = MetricsService.create(v);

        r.get("/metrics/ws").handler(event -> {
            JsonObject metrics = ms.getMetricsSnapshot(v);
            // Content-Length counts encoded bytes rather than characters, so a non-ASCII character
            // adds more than one.
            event.response().headers().add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
            event.response().end(metrics.toString());
        });

        r.get("/metrics/phone-event-queue").handler(event -> {
            JsonObject metrics = ms.getMetricsSnapshot(v);
            event.response().headers().add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
            event.response().end(metrics.toString());
        });

        r.get("/metrics/users").handler(event -> {
            JsonObject metrics = ms.getMetricsSnapshot(v);
            event.response().headers().add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
            event.response().end(metrics.toString());
        });

        r.get("/metrics/calls").handler(event -> {
            JsonObject metrics = ms.getMetricsSnapshot(v);
            event.response().headers().add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
            event.response().end(metrics.toString());
        });

        r.get("/metrics/tfcloud").handler(rc -> {
            JsonObject metrics = ms.getMetricsSnapshot(v);
            rc.response().headers().add("Content-Length", String.valueOf(metrics.toString().getBytes().length));
            rc.response().end(metrics.toString());
        });
    }

    private void editPhoneSystemConfig(RoutingContext rc) {

        try {
            // AdminRequestHandler writes the reply; any exception it throws is logged and answered
            // with an empty 500, as in the other admin handlers.
            AdminRequestHandler adminRequestHandler =
                    new AdminRequestHandler(rc, phoneSystem);
            adminRequestHandler.editPhoneSystemConfiguration();
        } catch (Exception e) {
            logger.error("Failed to edit phone system. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getAgentDirectories(RoutingContext rc) {
        try {
            // All three inputs are request parameters. Each one that is present and non-empty
            // becomes a QueryParam in the order path, agentid, query, with path sent under the key
            // name. For ?path=sales&query=bob the list is [name=sales, query=bob]; with none of
            // them, an empty list is passed.
            String agentid = rc.request().getParam("agentid");
            String path = rc.request().getParam("path");
            String query = rc.request().getParam("query");
            List<Ccm.QueryParam> queryParamList = new ArrayList<>();
            if (!StringUtils.isEmpty(path)) {
                queryParamList.add(Ccm.QueryParam.newBuilder().setValue(path).setKey("name").build());
            }
            if (!StringUtils.isEmpty(agentid)) {
                queryParamList.add(Ccm.QueryParam.newBuilder().setValue(agentid).setKey("agentid").build());
            }
            if (!StringUtils.isEmpty(query)) {
                queryParamList.add(Ccm.QueryParam.newBuilder().setValue(query).setKey("query").build());
            }
            // The phone system returns a builder; the built response goes through
            // AgentDirectoryParser to produce the JSON body. Any failure here, including a null
            // phone system field, becomes an empty 500.
            Ccm.CcmResponse response = phoneSystem.getPsAgentDirectories(queryParamList).build();
            JsonObject jsonFormattedData = AgentDirectoryParser.parseAgentDirectory(response);
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").end(jsonFormattedData.toString());
        } catch (Exception e) {
            logger.error("Failed to retrieve users. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getDevices(RoutingContext rc) {
        try {
            // Same pattern as getUserStatuses: the protobuf response is printed to JSON, and only
            // the printer's exception is mapped to 500.
            Collection<Ccm.Device> devices = phoneSystem.getPsDevices();
            Message response = Ccm.CcmResponse.newBuilder().setSuccess(true).addAllDevices(devices).build();
            JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                    end(dataJson.toString());
        } catch (InvalidProtocolBufferException e) {
            logger.error("Failed to retrieve devices. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getConfig(RoutingContext rc) {
        // Sends MainVerticle.appConfig rendered with toString as plain text.
        rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "text/plain").end(MainVerticle.appConfig.toString());
    }

    private void getPhoneSystemConfig(RoutingContext rc) {
        try {
            AdminRequestHandler adminRequestHandler =
                    new AdminRequestHandler(rc, phoneSystem);
            adminRequestHandler.getPhoneSystemConfiguration();
        } catch (Exception e) {
            logger.error("Failed to get config. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getPhoneSystems(RoutingContext rc) {
        try {
            AdminRequestHandler adminRequestHandler =
                    new AdminRequestHandler(rc, phoneSystem);
            adminRequestHandler.getPhoneSystems();
        } catch (Exception e) {
            logger.error("Failed to get phone systems list. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getPhoneSystemSetup(RoutingContext rc) {
        try {
            AdminRequestHandler adminRequestHandler =
                    new AdminRequestHandler(rc, phoneSystem);
            adminRequestHandler.getPhoneSystemSetup();
        } catch (Exception e) {
            logger.error("Failed to get TCC setup. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getPropertiesToConfig(RoutingContext rc) {
        try {
            AdminRequestHandler adminRequestHandler =
                    new AdminRequestHandler(rc, phoneSystem);
            adminRequestHandler.getPropertiesToConfig();
        } catch (Exception e) {
            logger.error("Failed to get TCC config keys. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void hangupCall(RoutingContext rc) {
        try {
            logger.debug("Received hangup call request");
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.hangupCall();
        } catch (TccException e) {
            logger.error("Failed to Hangup call. Reason: ", e);
            // A failure here is still answered with 200 and an empty body, whereas the other call
            // handlers send nothing on TccException.
            rc.response().setStatusCode(200).end();
        }
    }

    private void muteCall(RoutingContext rc) {
        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.muteCall();
        } catch (TccException e) {
            logger.error("Failed to Mute call. Reason: ", e);
        }
    }

    private void unmuteCall(RoutingContext rc) {
        try {
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.unmuteCall();
        } catch (TccException e) {
            logger.error("Failed to Unmute call. Reason: ", e);
        }
    }

    private void initiateCall(RoutingContext rc) {
        logger.debug("Received initiate call request");
        // No try block, so whatever initiateCall throws reaches the router's failure handling.
        // Both originate routes end here.
        ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
        hndlr.initiateCall();
    }

    private void retrieveCall(RoutingContext rc) {
        try {
            logger.debug("Received retrieve call request");
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.retrieveCall();
        } catch (TccException e) {
            logger.error("Failed to Hold Call. Reason: ", e);
        }
    }

    private void sendDtmf(RoutingContext rc) {
        try {
            logger.debug("Received send DTMF request");
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.sendDtmf();
        } catch (TccException e) {
            logger.error("Failed to send DTMF. Reason: ", e);
        }
    }

    private void transferCall(RoutingContext rc) {
        try {
            logger.debug("Received transfer call request");
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.transferCall();
        } catch (TccException e) {
            logger.error("Failed to Transfer Call. Reason: ", e);
        }
    }

    private void conferenceCall(RoutingContext rc) {
        try {
            logger.debug("Received conference call request");
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.conferenceCall();
        } catch (TccException e) {
            logger.error("Failed to Conference Call. Reason: ", e);
        }
    }

    private void holdCall(RoutingContext rc) {
        try {
            logger.debug("Received hold call request");
            ApiRequestHandler hndlr = new ApiRequestHandler(rc, phoneSystem);
            hndlr.holdCall();
        } catch (TccException e) {
            logger.error("Failed to Hold Call. Reason: ", e);
        }
    }

    private Ccm.User getLoggedinUser(RoutingContext rc) {
        // Requires an Authorization header; without one authHeader is null and the replaceAll call
        // throws NullPointerException.
        String authHeader = rc.request().getHeader("Authorization");

        // Every occurrence of Bearer and JWT is removed before trimming, so "Bearer x.y.z" and
        // "JWT x.y.z" both decode x.y.z. JWT.decode parses the token and throws on a malformed
        // one.
        DecodedJWT decodedToken = JWT.decode(authHeader.replaceAll("Bearer", "").
                replaceAll("JWT", "").
                trim());
        Ccm.User.Builder bldr = Ccm.User.newBuilder();
        if (decodedToken != null) {
            // The id claim fills both username and id; if the claim is absent, asString gives
            // null, which the protobuf setters reject with NullPointerException.
            String userId = decodedToken.getClaim("id").asString();
            bldr.setUsername(userId);
            bldr.setId(userId);
        }
        return bldr.build();
    }

    private void answerCall(RoutingContext rc) {
        try {
            logger.debug("Received answer call request");
            ApiRequestHandler commandHandler = new ApiRequestHandler(rc, phoneSystem);
            commandHandler.answerCall();
        } catch (TccException e) {
            logger.error("Failed to answer call. Reason: ", e);
        }
    }

    /**
     * Fixed reply that does not consult the phone system or the HA state.
     */
    private void getStatus(RoutingContext rc) {
        JsonObject json = new JsonObject();
        json.put("status", "ok");
        json.put("version", "1.0.0-Beta");
        rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                end(json.toString());
    }

    private void getExtensions(RoutingContext rc) {
        try {
            Collection<Ccm.Extension> extensions = phoneSystem.getPsExtensions();
            Message response = Ccm.CcmResponse.newBuilder().setSuccess(true).addAllExtensions(extensions).build();
            JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                    end(dataJson.toString());
        } catch (InvalidProtocolBufferException e) {
            logger.error("Failed to retrieve users. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void getUsers(RoutingContext rc) {
        try {
            Collection<Ccm.User> users = phoneSystem.getPsUsers();
            Message response = Ccm.CcmResponse.newBuilder().setSuccess(true).addAllUsers(users).build();
            JsonObject dataJson = new JsonObject(JsonFormat.printer().print(response));
            rc.response().setStatusCode(200).putHeader(HttpHeaders.CONTENT_TYPE.toString(), "application/json").
                    end(dataJson.toString());
        } catch (InvalidProtocolBufferException e) {
            logger.error("Failed to retrieve users. ", e);
            rc.response().setStatusCode(500).end();
        }
    }

    private void handleCommand(RoutingContext rc) {

        try {
            // The body only has to decode into TccCommand. Success answers 201 with OK, and a body
            // that fails to decode gets 400 with ERROR.
            TccCommand message = Json.decodeValue(rc.getBodyAsString(), TccCommand.class);

            rc.response().setStatusCode(201).end("OK");
        } catch (DecodeException e) {
            logger.error("Failed to decode request");
            rc.response().setStatusCode(400).end("ERROR");
        }
    }


    /**
     * Methods advertised by the CORS handler for every route registered after it.
     */
    private Set<HttpMethod> setAllowedMethods() {
        Set<HttpMethod> allowedMethods = new HashSet<>();
        allowedMethods.add(HttpMethod.GET);
        allowedMethods.add(HttpMethod.POST);
        allowedMethods.add(HttpMethod.OPTIONS);
        allowedMethods.add(HttpMethod.DELETE);
        allowedMethods.add(HttpMethod.PATCH);
        allowedMethods.add(HttpMethod.PUT);
        return allowedMethods;
    }

    /**
     * Entries passed to the CORS handler as its allowed headers.
     */
    private Set<String> setAllowedHeaders() {
        Set<String> allowedHeaders = new HashSet<>();
        allowedHeaders.add("Access-Control-Allow-Headers: Origin, X-Requested-With, Content-Type, Accept");
        allowedHeaders.add("Access-Control-Allow-Origin");
        return allowedHeaders;
    }

    private void getHAState(RoutingContext routingContext) {
        JsonObject jsonObject = new JsonObject();
        // Reads the current state from MainVerticle rather than the haState field, which keeps the
        // value given at construction. No status is set, so the reply uses the default 200.
        jsonObject.put("ha-state", MainVerticle.getHaState());
        routingContext.response().end(jsonObject.encodePrettily());
    }

    /**
     * Stores a snapshot posted to the sync endpoint: the deserializer parses the body into a map
     * and reads its type, and SnapshotHolder keeps the data under that type.
     */
    private void getSnapshot(RoutingContext routingContext) {
        HttpServerResponse response = routingContext.response();
        try {
            SnapshotDeserializer sd = new SnapshotDeserializer();
            Map<String, Object> data = sd.deserialize(routingContext);
            SnapshotType type = sd.getType(routingContext);
            SnapshotHolder.getInstance().setData(type, data);
            response.setStatusCode(200);
        } catch (IllegalStateException | ClassCastException e) {
            logger.error("Failed to retrieve snapshot", e);
            response.setStatusCode(400).setStatusMessage(e.getMessage());
        }
        response.end();

    }

    private void updateHAState(RoutingContext routingContext) {
        // An empty body gives null; a body that is not a JSON object throws DecodeException out of
        // this handler.
        JsonObject body = routingContext.getBodyAsJson();
        if (body == null) {
            JsonObject errorMessage = new JsonObject();
            errorMessage.put("error", "body is null");
            errorMessage.put("message", "Body is required. Correct format is: {\"state\":\"active\"}");
            routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
        } else {
            String state = body.getString("state");
            // fromString maps the text to a state, and null means no match, which is answered with
            // 400 and the format hint. The three listed states start the HA node in that state and
            // reply 204; any other HAState constant gets 400 with an empty body.
            HAState haState = HAState.fromString(state);
            if (haState != null) {
                switch (haState) {
                    case ACTIVE:
                    case COLD_STANDBY:
                    case HOT_STANDBY:
                        haNode.start(haState);
                        routingContext.response().setStatusCode(204).end();
                        break;
                    default:
                        JsonObject errorMessage = new JsonObject();
                        errorMessage.put("error", "Unknown state");
                        errorMessage.put("message", "Bad state. Possible values are: active, standby");
                        routingContext.response().setStatusCode(400).end();
                }
            } else {
                JsonObject errorMessage = new JsonObject();
                errorMessage.put("error", "body is no valid");
                errorMessage.put("message", "Body is required. Correct format is: {\"state\":\"active\"}");
                routingContext.response().setStatusCode(400).end(errorMessage.encodePrettily());
            }
        }
    }

    private void emulateCallEvent(RoutingContext routingContext) {
        try {
            JsonObject bodyAsJson = routingContext.getBodyAsJson();
            // Hands the JSON body straight to the demo call manager singleton. Any exception,
            // including one for a body that is not JSON, becomes 400 with no body; success is 204.
            DemoCallManager.INSTANCE.emulateCallEvent(bodyAsJson);
            routingContext.response().setStatusCode(204).end();
        } catch (Exception e) {
            routingContext.response().setStatusCode(400).end();
        }
    }
}
