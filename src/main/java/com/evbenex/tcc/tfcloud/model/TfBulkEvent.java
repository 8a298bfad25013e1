/*
 * Collects the finished payloads of many events into one message, grouped by organisation id. Each
 * added event is rendered once through its own createPayload, so it carries its own instanceId and
 * timestamp. The counters track how many events were added and roughly how many bytes they take,
 * and toJson emits one entry per organisation.
 */
package com.evbenex.tcc.tfcloud.model;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfBulkEvent extends TfEvent{
    private static final Logger logger = LoggerFactory.getLogger(TfBulkEvent.class);

    /**
     * Maps an organisation id to the payloads added for it, kept in the order they were added.
     */
    private final Map<String, Collection<JsonObject>> eventsForOrgs = new HashMap<>();
    private final long createdTs;
    public long getCreatedTs() {
        return createdTs;
    }
    private int eventCounter = 0;
    public int getEventCounter() {
        return eventCounter;
    }

    /**
     *  Not accurate, take approx.
     */
    private int eventSize = 0;

    public int getEventSize() {
        return eventSize;
    }

    public TfBulkEvent(long psCreatedTs) {
        super("BulkEvent", psCreatedTs);
        // Creation time of the batch itself, distinct from the source event time passed to the
        // superclass.
        createdTs = System.currentTimeMillis();
    }

    public void addEvent(TfEvent event) {
        if (!eventsForOrgs.containsKey(event.getOrgId())) {
            eventsForOrgs.put(event.getOrgId(), new ArrayList<>());
        }
        JsonObject eventJson;
        try {
            eventJson = event.createPayload();
        } catch (Exception exception) {
            // A payload that throws is logged and dropped, and both counters are left unchanged.
            logger.error("Error on executing toJson method on {}", event, exception);
            return;
        }
        eventsForOrgs.get(event.getOrgId()).add(eventJson);
        eventSize += eventJson.toString().getBytes().length;
        eventCounter++;
    }

    @Override
    public JsonObject createPayload() {
        // Returns toJson directly, so the batch gets no top-level instanceId or timestamp; those
        // are already inside each stored payload.
        return toJson();
    }

    /**
     * {
     *      "events": [
     *          {
     *          "orgid": "example-org-id",
     *          "events": [... standard payload json ...]
     *          }
     *     ]
     * }
     */
    @Override
    public JsonObject toJson() {
        JsonObject jo = new JsonObject();

        JsonArray orgsArray = new JsonArray();
        // Organisation entries come out in HashMap iteration order, not in the order events were
        // added.
        for (String key : eventsForOrgs.keySet()) {
            Collection<JsonObject> eventJsons = eventsForOrgs.get(key);

            JsonArray eventsArray = new JsonArray();
            for (JsonObject event: eventJsons) {
                eventsArray.add(event);
            }
            JsonObject orgEventsObject = new JsonObject();
            orgEventsObject.put("orgid", key);
            orgEventsObject.put("events", eventsArray);

            orgsArray.add(orgEventsObject);
        }
        jo.put("events", orgsArray);
        return jo;
    }
}
