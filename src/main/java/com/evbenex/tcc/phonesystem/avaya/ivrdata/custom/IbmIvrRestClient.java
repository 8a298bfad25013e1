/*
 * Looks up IVR data for inbound external calls by posting agent and call details as a form to a
 * configured IBM API endpoint and turning the reply into a map. getIvrData derives a call id from
 * the decoded UUI or the UCID and checks the shared IbmIvrCache. On a cache miss it calls
 * sendRequestToIvrApi, which retries prepareRequest and waits on each asynchronous post.
 * IvrCallBack fills a per-attempt map from the JSON or XML reply, or adds an error entry whose
 * status may be overridden by codes in the body. initialize must run first, because it loads the
 * endpoint map, credentials, retry count and cache.
 */
package com.evbenex.tcc.phonesystem.avaya.ivrdata.custom;

import ch.ecma.csta.binding.DeliveredEvent;
import ch.ecma.csta.binding.types.EventCause;

import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;
import com.evbenex.tcc.phonesystem.avaya.AvayaCall;
import com.evbenex.tcc.phonesystem.avaya.ivrdata.IVRDataExchange;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonObject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import kong.unirest.Callback;
import kong.unirest.Headers;
import kong.unirest.HttpResponse;
import kong.unirest.UnirestException;
import kong.unirest.UnirestInstance;
import kong.unirest.UnirestParsingException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IbmIvrRestClient extends IVRDataExchange {

  private static final Logger logger = LoggerFactory.getLogger(IbmIvrRestClient.class);
  /**
   * Maps the environment keys "test" and "production" to endpoint URLs; targetURL selects one of
   * them.
   */
  private HashMap<String, String> urlMap = new HashMap<>();
  private String targetURL = "test";
  private String XIBMClientId = "TBD";
  private String XIBMClientSecret = "TBD";
  private String AgentBuildingMnemonic = "Brightlane";
  private String WorkstationName = "";
  private String ivrCachingDurationInHours;
  /**
   * Number of attempts sendRequestToIvrApi makes; zero or less means no request is sent.
   */
  private Integer ConnectionRetries = 3;
  private Ccm.User user;
  /**
   * Set by each getIvrData call and read by IvrCallBack for logging, so a callback reports the id
   * of the latest lookup on this instance.
   */
  private String callId;
  /**
   * A value of 1 marks a transfer: prepareRequest then fills the transfer fields with this agent's
   * own details instead of empty strings.
   */
  private int transferIndicator;
  /**
   * Application error codes that, when found in a response body as "Code":<n>, replace the HTTP
   * status in error responses.
   */
  private List<String> customIvrErrorCodesList = new ArrayList<>();
  private IbmIvrCache ibmIvrCache;

  public IbmIvrRestClient(Properties config) {
    super(config);
  }

  public IbmIvrRestClient(Properties config, Ccm.User user, int transferIndicator) {
    super(config);
    this.user = user;
    this.transferIndicator = transferIndicator;
  }

  @Override
  public void initialize() {
    // A key into urlMap, not a URL; an unknown key makes getTargetUrl return null.
    targetURL = properties.getProperty("avayaaes.ivr.custom.url", "test");

    urlMap.put("test", properties.getProperty("avayaaes.ivr.custom.url.test", ""));
    urlMap.put("production", properties.getProperty("avayaaes.ivr.custom.url.production", ""));

    XIBMClientId = properties.getProperty("avayaaes.ivr.custom.client.id", "TBD");
    XIBMClientSecret = properties.getProperty("avayaaes.ivr.custom.client.secret", "TBD");

    XIBMClientSecret = properties.getProperty("avayaaes.ivr.custom.client.secret", "TBD");

    ivrCachingDurationInHours = properties.getProperty("avayaaes.ivr.custom.caching.duration.in.hours", "5");

    String connRetries = properties.getProperty("avayaaes.ivr.custom.client.connection.retries", "3");
    try {
      // On a bad number the previous value stays, which is 3 unless set otherwise.
      ConnectionRetries = Integer.parseInt(connRetries);
    } catch (NumberFormatException nfe) {
      logger.warn("Failed to parse Connection retries in config. Using Default retries : 2");
    }

    AgentBuildingMnemonic = properties.getProperty("avayaaes.ivr.custom.agent.building.mnemonic", "Brightlane");

    WorkstationName = properties.getProperty("avayaaes.ivr.custom.agent.workstation.name", "");

    // Split on commas only, so entries keep any surrounding spaces and are matched against the
    // body as written.
    customIvrErrorCodesList = new ArrayList<>(Arrays.asList(properties.getProperty("avayaaes.ivr.custom.client.error.codes.list", "500,501,502,503,504,505,508,509").split(",")));

    // The cache is a shared singleton; its lifetime in hours comes from config, with "5" as the
    // default.
    ibmIvrCache = IbmIvrCache.getInstance();
    ibmIvrCache.initCache(ivrCachingDurationInHours);
  }

  @Override
  public HashMap<Object, Object> getIvrData(AvayaCall callHandle) {
    HashMap<Object, Object> responseMap = new HashMap<>();
    // Only inbound external calls are looked up; every other call gets an empty map.
    if (callHandle.getDirection().equals(AvayaCall.Direction.Inbound) && callHandle.getCallType().equals(AvayaCall.CallType.External)) {
      callId = getCTICallId(callHandle);
      if (!StringUtils.isEmpty(callId)) {
        try {
          // A repeat callId gets the cached map even if it holds only an error or the CTICallId
          // fallback, because whatever sendRequestToIvrApi produced is stored.
          if (!ibmIvrCache.isPresent(callId)) {
            logger.info("Sending request to IVR API with callId {}", callId);
            sendRequestToIvrApi(callHandle, responseMap, callId);
            ibmIvrCache.add(callId, responseMap);
            return responseMap;
          } else {
            return ibmIvrCache.load(callId);
          }
        } catch (Exception e) {
          // Any failure, including a null cache when initialize was not called, ends with the map
          // as filled so far.
          logger.debug("Invalid request to IBM API", e);
          return responseMap;
        }
      } else {
        logger.error("Empty callId, IVR data not reachable without callId, for call: {} and user: {}", callHandle, user.getUsername());
        return responseMap;
      }
    } else {
      logger.info("Skipping IVR Lookup. Reason: Call is outbound or internal. Call Id: {}", callHandle);
    }
    return responseMap;
  }


  private CompletableFuture<HttpResponse<String>> prepareRequest(AvayaCall callHandle, HashMap<Object, Object> responseMap, Object callId) throws UnknownHostException {
    CompletableFuture<HttpResponse<String>> request;
    String extension = callHandle.getAgent_extension();
    // Without a logged-in user no request is built; the null return makes sendRequestToIvrApi stop
    // without retrying.
    if (user == null) {
      logger.error("User is not logged to brightlane, unable to send request to IVR, callId {}", callId);
      return null;
    }
    String userLanguage = user.getUserDetailMapMap().get("language");
    if (StringUtils.isEmpty(userLanguage)) {
      userLanguage = "EN";
      logger.error("User language not available, set to default: {}", userLanguage);
    } else {
      // Only the first two letters are sent, upper-cased: "english" becomes "EN" and "fr-CA"
      // becomes "FR".
      userLanguage = userLanguage.substring(0, 2).toUpperCase();
    }
    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    String regionCode = VDNExceptionProvider.getVdnRegion(callHandle.getCalledVDN());
    String username = user.getUserDetailMapMap().get("username");
    // Sent as sAgentName: the part of the username before the first "@", while sAgentID carries
    // the full getUsername value.
    String agentName = username.substring(0, username.indexOf("@"));
    UnirestInstance unirest = AvayaAdapter.getUnirestInstance();
    // Start time for the response-time figure that IvrCallBack logs.
    long eventCreatedTs = System.currentTimeMillis();
    // Both branches send the same agent fields. They differ only in the transfer fields, which are
    // empty here and, when transferIndicator is 1, copies of the current agent, extension,
    // workstation and timestamp.
    if (transferIndicator != 1) {
      logger.info(
          "Request payload: {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {} ", "sCTICallID", callId, "sRegionCode", regionCode, "sLanguageCode", userLanguage,
          "sRequestTimestamp", timeStamp, "sAgentName", user.getUsername(), "sAgentBuildingMnemonic", AgentBuildingMnemonic, "sAgentExtension", extension, "sAgentWorkstationName", getWorkstationName(), "sCallTransferIndicator",
          String.valueOf(transferIndicator), "sTransferAgentID", "", "sTransferAgentName", "", "sTransferAgentBuildingMnemonic", "", "sTransferAgentExtension", "", "sTransferAgentWorkstationName", "",
          "sTransferDateTime", "");
      // The callback receives the per-attempt map, so reply data lands there and not in the
      // caller's map.
      request = unirest.post(getTargetUrl(targetURL)).header("Content-Type", "application/x-www-form-urlencoded").header("X-IBM-Client-Id", XIBMClientId).header("X-IBM-Client-Secret", XIBMClientSecret).field("sCTICallID", callId)
          .field("sRegionCode", regionCode).field("sLanguageCode", userLanguage).field("sRequestTimestamp", timeStamp).field("sAgentID", user.getUsername()).field("sAgentName", agentName).field("sAgentBuildingMnemonic",
              AgentBuildingMnemonic)
          .field("sAgentExtension", extension).field("sAgentWorkstationName", getWorkstationName()).field("sCallTransferIndicator", String.valueOf(transferIndicator)).field("sTransferAgentID", "").field("sTransferAgentName", "")
          .field("sTransferAgentBuildingMnemonic", "").field("sTransferAgentExtension", "").field("sTransferAgentWorkstationName", "").field("sTransferDateTime", "")
          .asStringAsync(new IvrCallBack(responseMap, eventCreatedTs));
    } else {
      logger.info(
          "Request payload: {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {}, {} : {} ", "sCTICallID", callId, "sRegionCode", regionCode, "sLanguageCode", userLanguage,
          "sRequestTimestamp", timeStamp, "sAgentName", user.getUsername(), "sAgentBuildingMnemonic", AgentBuildingMnemonic, "sAgentExtension", extension, "sAgentWorkstationName", getWorkstationName(), "sCallTransferIndicator",
          String.valueOf(transferIndicator), "sTransferAgentID", user.getUsername(), "sTransferAgentName", agentName, "sTransferAgentBuildingMnemonic", AgentBuildingMnemonic, "sTransferAgentExtension", extension,
          "sTransferAgentWorkstationName", getWorkstationName(), "sTransferDateTime", timeStamp);
      request = unirest.post(getTargetUrl(targetURL)).header("Content-Type", "application/x-www-form-urlencoded").header("X-IBM-Client-Id", XIBMClientId).header("X-IBM-Client-Secret", XIBMClientSecret).field("sCTICallID", callId)
          .field("sRegionCode", regionCode).field("sLanguageCode", userLanguage).field("sRequestTimestamp", timeStamp).field("sAgentID", user.getUsername()).field("sAgentName", agentName).field("sAgentBuildingMnemonic",
              AgentBuildingMnemonic)
          .field("sAgentExtension", extension).field("sAgentWorkstationName", getWorkstationName()).field("sCallTransferIndicator", String.valueOf(transferIndicator)).field("sTransferAgentID", user.getUsername())
          .field("sTransferAgentName", agentName).field("sTransferAgentBuildingMnemonic", AgentBuildingMnemonic).field("sTransferAgentExtension", extension).field("sTransferAgentWorkstationName", getWorkstationName())
          .field("sTransferDateTime", timeStamp).asStringAsync(new IvrCallBack(responseMap, eventCreatedTs));
    }
    return request;
  }

  private void sendRequestToIvrApi(AvayaCall callHandle, HashMap<Object, Object> responseMap, Object callId) {
    for (int retry = 0; retry < ConnectionRetries; retry++) {
      try {
        // A fresh map per attempt keeps a late callback from an abandoned attempt out of the
        // result; only the map of the attempt whose future finished in time is copied.
        HashMap<Object, Object> attemptMap = new HashMap<>();
        CompletableFuture<HttpResponse<String>> request = prepareRequest(callHandle, attemptMap, callId);
        if (request == null) {
          logger.error("Request to IVR was not created");
          return;
        }
        // Blocks for up to five seconds; a timeout or any other exception moves on to the next
        // attempt.
        HttpResponse<String> response = request.get(5, TimeUnit.SECONDS);
        // Copies whatever the callback has put into the attempt map, which can be data fields, an
        // error entry or nothing.
        responseMap.putAll(attemptMap);
        logger.info("IVR respond with data {} and status code {}", response.getBody(), response.getStatus());
        return;
      } catch (TimeoutException e) {
        logger.error("5 seconds timeout occurred on calling IVR api");
      } catch (Exception exception) {
        logger.error("Exception occurred on calling IVR api", exception);
      }
    }

    // Reached only when every attempt failed or none ran, so the map then carries just the call
    // id.
    if (responseMap.size() == 0) {
      logger.error("All ivr requests for callId {} failed", callId);
      responseMap.put("CTICallId", callId);
    }
  }

  private void setupErrorResponseMap(HttpResponse<String> response, JsonObject body, Object callId, HashMap<Object, Object> responseMap) {
    // Wrapping lets an application error code in the body override the HTTP status used for code.
    response = setupResponse(response);
    logger.error("Ivr data not available for callId {}, response {} , status {} ", callId, response.getBody(), response.getStatus());
    JsonObject errorJson = new JsonObject();
    errorJson.put("code", response.getStatus());
    // code is the possibly overridden status, message is the body's Message field and description
    // is the whole parsed body.
    errorJson.put("message", body.getString("Message"));
    errorJson.put("description", body);
    responseMap.put("error", errorJson);
    responseMap.put("CTICallId", body.getString("CTICallId"));
  }


  private void setupResponseMap(JsonObject body, HashMap<Object, Object> responseMap) {
    body.forEach(entry -> {
      responseMap.put(entry.getKey(), body.getValue(entry.getKey()));
    });
  }

  private String getWorkstationName() throws UnknownHostException {
    if (!WorkstationName.equals("")) {
      return WorkstationName;
    }
    // Without a configured name, the local host name is used, cut to its first 12 characters.
    return StringUtils.left(InetAddress.getLocalHost().getHostName(), 12);
  }

  private JsonObject getFormattedJsonBodyFromResponse(HttpResponse<String> response) {
    String body = response.getBody();
    JsonObject formattedJsonBody;
    // XML is recognised only by an XML declaration in the body; it is converted through org.json
    // into the same JsonObject form as a JSON reply.
    if (body.contains("<?xml version")) {
      JSONObject xmlJsonBody = XML.toJSONObject(body);
      formattedJsonBody = new JsonObject(xmlJsonBody.toString());
    } else {
      formattedJsonBody = new JsonObject(body);
    }
    return formattedJsonBody;
  }

  private String getTargetUrl(String targetURL) {
    return urlMap.get(targetURL);
  }

  private String getCTICallId(AvayaCall callHandle) {
    logger.debug("Getting CTI call id enter with callHandle {}", callHandle);
    String key = "";
    try {
      // A missing UUI map or "uui" entry throws NullPointerException here and leaves key empty,
      // which selects the UCID below.
      key = callHandle.getUuiData().get("uui").toString();
    } catch (NullPointerException e) {
      logger.error("UUI Data not available");
    }

    if (key.isEmpty()) {
      key = callHandle.getUCID();
      logger.info("UUI Data not available, using UCID, callId set to {}", key);
    } else {
      String fields = properties.getProperty("avayaaes.ivr.custom.uui.fields");
      String separator = properties.getProperty("avayaaes.ivr.custom.uui.separator");
      // Field names and separator come from config; the decoded map replaces the call's UUI data.
      HashMap<String, Object> UUIMap = IvrUUIDataDecoder.decodeUUI(key, fields, separator);
      callHandle.setUuiData(UUIMap);
      // The call id is the value of whichever key the HashMap's key set yields first.
      String mapKey = UUIMap.keySet().toArray()[0].toString();
      key = callHandle.getUuiData().get(mapKey).toString();
      logger.info("UUI Data available, callId set to {}", key);
    }
    logger.debug("getContextKey exit with {}", key);
    return key;
  }

  private HttpResponse<String> setupResponse(HttpResponse<String> response) {
    // Wraps the response so that getStatus can report an application code from the body. Every
    // other member delegates, except that isSuccess is false and ifSuccess skips its consumer, so
    // the wrapper always reads as a failure.
    HttpResponse newResponse = new HttpResponse() {
      @Override
      public int getStatus() {
        AtomicInteger status = new AtomicInteger(response.getStatus());
        // The last code in list order whose "Code":<n> text appears in the body wins, otherwise
        // the HTTP status stays; an HTTP 200 body containing "Code":503 reports 503.
        customIvrErrorCodesList.forEach(code -> {
          if (response.getBody().contains("\"Code\":" + code)) {
            status.set(Integer.parseInt(code));
          }
        });
        return status.get();
      }

      @Override
      public String getStatusText() {
        return response.getStatusText();
      }

      @Override
      public Headers getHeaders() {
        return response.getHeaders();
      }

      @Override
      public Object getBody() {
        return response.getBody();
      }

      @Override
      public Optional<UnirestParsingException> getParsingError() {
        return response.getParsingError();
      }

      @Override
      public Object mapBody(Function func) {
        return response.mapBody(func);
      }

      @Override
      public HttpResponse map(Function func) {
        return response.map(func);
      }


      @Override
      public HttpResponse ifSuccess(Consumer consumer) {
        return response;
      }

      @Override
      public HttpResponse ifFailure(Consumer consumer) {
        return response.ifFailure(consumer);
      }

      @Override
      public HttpResponse ifFailure(Class errorClass, Consumer consumer) {
        return response.ifFailure(errorClass, consumer);
      }

      @Override
      public boolean isSuccess() {
        return false;
      }

      @Override
      public Object mapError(Class errorClass) {
        return response.mapError(errorClass);
      }
    };
    return newResponse;
  }

  @Override
  public boolean shouldInvokeIvr(AvayaCall call) {
    DeliveredEvent deliveredEvent = call.getDeliveredEvent();
    // IVR is invoked only for inbound external calls that have not already been through the IVR
    // and were not delivered by a single-step transfer; a missing delivered event or cause counts
    // as not transferred.
    return
        call.getDirection() == AvayaCall.Direction.Inbound &&
            !call.calledIVR() &&
            call.getCallType() == AvayaCall.CallType.External &&
            (deliveredEvent == null  || deliveredEvent.getCause()==null || !deliveredEvent.getCause().equals(EventCause.SINGLESTEPTRANSFER));
  }

  /**
   * Handles the asynchronous reply of one attempt and writes into that attempt's map.
   */
  private class IvrCallBack implements Callback<String> {

    private HashMap<Object, Object> responseMap;
    private long eventCreatedTs;

    public IvrCallBack(HashMap<Object, Object> responseMap, long currentTimeMillis) {
      this.responseMap = responseMap;
      this.eventCreatedTs = currentTimeMillis;
    }

    @Override
    public void completed(HttpResponse<String> response) {
      try {
        // Measured from when prepareRequest began building the request.
        long delay = System.currentTimeMillis() - eventCreatedTs;
        JsonObject body = getFormattedJsonBodyFromResponse(response);
        // A reply counts as data only with HTTP 200 and a "CTICallId" key in the raw body;
        // anything else becomes an error entry.
        if (response.getStatus() == 200 && response.getBody().contains("\"CTICallId\"")) {
          // Only the GetFormattedCTIData endpoint returns fields to copy; any other endpoint is
          // treated as a report-back call and leaves the map empty.
          if (getTargetUrl(targetURL).contains("GetFormattedCTIData")) {
            logger.info("Ivr data available for callId {}, response {} ", callId, body);
            setupResponseMap(body, responseMap);
          } else {
            logger.info("Ivr data sends to ReportBackAPI, callId {}, response {} ", callId, body);
          }
        } else {
          setupErrorResponseMap(response, body, callId, responseMap);
        }
        logger.info("IBM IVR API to response time: {} ms", delay);
      } catch (Exception exception) {
        logger.error("Error after receiving IVR data for callId {}", callId, exception);
      }
    }

    @Override
    public void failed(UnirestException e) {
      // The shared callId field is reported, with "Not defined" when it is empty.
      String CTICallId = StringUtils.isNotEmpty(callId) ? callId : "Not defined";
      logger.error("Request to IVR failed for CTICallId: {} ", CTICallId, e);
    }
  }
}
