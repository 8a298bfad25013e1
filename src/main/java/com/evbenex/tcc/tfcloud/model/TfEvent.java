/*
 * Base for every message sent to the cloud. It holds the organisation id, the message type and the
 * creation time of the source event, and subclasses supply the body through toJson. createPayload
 * wraps that body with the instance id and a UTC timestamp.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.MainVerticle;

import io.vertx.core.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public abstract class TfEvent {
    private String orgId;
    protected long psEventCreatedTs;
    protected String type;
    private static final String INSTANCE_ID = MainVerticle.appConfig.getString("app.instanceid", "");

    /**
     * Leaves orgId and type null and the timestamp at zero.
     */
    protected TfEvent() {

    }

    public TfEvent(String type, long psCreatedTs) {
        this.orgId = MainVerticle.appConfig.getString("app.org.id");
        this.type = type;
        this.psEventCreatedTs = psCreatedTs;
    }

    public abstract JsonObject toJson();

    public String getOrgId(){
        return orgId;
    }
    public void setOrgId(String orgId){
        this.orgId = orgId;
    }

    public long getPsEventCreatedTs() {
        return psEventCreatedTs;
    }

    public String getPsEventCreatedDate() {
        long timeMiliseconds = getPsEventCreatedTs();
        Date psEventCreatedTime = new Date(timeMiliseconds);
        // The offset written for Z is always +0000, because the formatter is set to UTC below.
        String isoDatePattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(isoDatePattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(psEventCreatedTime);
    }

    public static final String VERSION = "1.0.0";

    public JsonObject createPayload() {
        JsonObject json = this.toJson();
        json.put("instanceId", INSTANCE_ID);
        json.put("timestamp", getPsEventCreatedDate());
        return json;
    }

}
