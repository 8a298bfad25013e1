package com.evbenex.tcc.phonesystem.genesys.gms;

import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.phonesystem.genesys.config.ConfigServerClient;
import com.evbenex.tcc.tfcloud.Ccm;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import kong.unirest.HttpRequestWithBody;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;

import org.apache.commons.lang3.StringUtils;

/**
 * A callback service of Genesys Mobile Services (a GMS application section service.{name} with _service=callback),
 * reached over its REST API: POST {base}/genesys/1/service/callback/{name} schedules a callback to a number at a
 * desired time, PUT .../{name}/{id} moves it.
 */
public class CallBackService {
    private static final int DEFAULT_DURATION_MIN = 15;

    private final String baseUrl;
    private final String authorization;
    private final String serviceName;
    private final String displayName;
    private int durationMin = DEFAULT_DURATION_MIN;
    private ConfigServerClient configServerClient;

    /**
     * @param baseUrl       the GMS external URL base, e.g. http://gms:8080/genesys/
     * @param authorization the value of the Authorization header GMS requires; none when null
     * @param serviceName   the name of the callback service in GMS
     * @param displayName   the name shown to agents
     */
    public CallBackService(String baseUrl, String authorization, String serviceName, String displayName) {
        this.baseUrl = baseUrl;
        this.authorization = authorization;
        this.serviceName = serviceName;
        this.displayName = displayName;
    }

    public void setConfigServerClient(ConfigServerClient configServerClient) {
        this.configServerClient = configServerClient;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The length of the time slots offered for a callback, in minutes. */
    public int getDurationMin() {
        return durationMin;
    }

    public void setDurationMin(int durationMin) {
        this.durationMin = durationMin;
    }

    /** Reads an ISO-8601 date and time; one without an offset is in this machine's time zone. */
    public static Instant parseDate(String datetime) {
        try {
            return OffsetDateTime.parse(datetime).toInstant();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(datetime).atZone(ZoneId.systemDefault()).toInstant();
        }
    }

    /**
     * Schedules a callback.
     *
     * @param extraParameters more form parameters for the service (e.g. keys its configuration lets a request set); may be null
     */
    public HttpResponse<JsonNode> sendScheduleRequest(String phoneNumber, Instant desiredTime, Map<String, Object> extraParameters) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("_customer_number", phoneNumber);
        form.put("_desired_time", desiredTime.toString());
        return send(Unirest.post(serviceUrl()), form, extraParameters);
    }

    /** Moves a scheduled callback (its id is the _id GMS gave when it was scheduled). */
    public HttpResponse<JsonNode> sendRescheduleRequest(String serviceId, Instant desiredTime, Map<String, Object> extraParameters) {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("_new_desired_time", desiredTime.toString());
        return send(Unirest.put(serviceUrl() + "/" + serviceId), form, extraParameters);
    }

    /** Sends the form (with the extra parameters) to GMS, with the Authorization header when one is set. */
    private HttpResponse<JsonNode> send(HttpRequestWithBody request, Map<String, Object> form, Map<String, Object> extraParameters) {
        if (StringUtils.isNotEmpty(authorization)) {
            request.header("Authorization", authorization);
        }
        if (extraParameters != null) {
            form.putAll(extraParameters);
        }
        return request.fields(form).asJson();
    }

    private String serviceUrl() {
        String base = StringUtils.removeEnd(baseUrl, "/");
        if (!base.endsWith("/genesys")) {
            base = base + "/genesys";
        }
        return base + "/1/service/callback/" + serviceName;
    }

    /**
     * The resource change reporting a schedule or reschedule request to the cloud: the callback (GMS id, or the
     * service id asked for) with the request, its outcome and the error when it failed.
     */
    public ResourceChangeEvent getCallbackEvent(String thisDn, String username, String callbackName, String phoneNumber,
                                                String serviceID, String control, String datetime,
                                                HttpResponse<JsonNode> result, String errorMsg) {
        boolean succeeded = result != null && result.isSuccess();
        String id = serviceID;
        if (succeeded && result.getBody() != null && result.getBody().getObject().has("_id")) {
            id = result.getBody().getObject().getString("_id");
        }
        if (!succeeded && errorMsg == null && result != null) {
            errorMsg = result.getStatus() + " " + result.getStatusText();
        }
        Ccm.UserRecord.Builder record = Ccm.UserRecord.newBuilder().setName(callbackName).setDisplayName(displayName);
        if (id != null) {
            record.setId(id);
        }
        putString(record, "control", control);
        putString(record, "phoneNumber", phoneNumber);
        putString(record, "datetime", datetime);
        putString(record, "status", succeeded ? "success" : "failed");
        putString(record, "error", errorMsg);
        Ccm.User user = Ccm.User.newBuilder().setId(username).setUsername(username)
                .addExtensions(Ccm.Extension.newBuilder().setNumber(configServerClient.getPlaceIdByDn(thisDn)))
                .build();
        ResourceAction action = "RescheduleRequest".equalsIgnoreCase(control) ? ResourceAction.UPDATED : ResourceAction.ADDED;
        return new ResourceChangeEvent(ResourceType.CALLBACK_SERVICE, action, record.build(), user);
    }

    private static void putString(Ccm.UserRecord.Builder record, String key, String value) {
        if (value != null) {
            record.putDataMapping(key, Ccm.TypedValue.newBuilder().setType(Ccm.TypedValue.Type.STRING).setStringValue(value).build());
        }
    }
}
