/*
 * Describes a change to a resource, such as a device, for the cloud by combining the device, its
 * user and its extensions into one metadata object. The constructor copies what it needs from the
 * event. toJson builds the metadata, wraps it with the resource type and action, and sets the
 * message type to resourcechange.
 */
package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.manager.psevents.ResourceChangeEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * {
 *   "version": "1.0.0",
 *   "type": "resourcechange",
 *   "data": {
 *      "resourceType": "NODE",
 *      "action": "CREATED",
 *      "metadata": {
 *      	"id": "nodeId",
 *      	"name": "shortname",
 *      	"displayName": "long name",
 *      	"status": "available/unavailable",
 *      	"extension": ["3700"],
 *      	"user": {
 *      		"id": "agentid",
 *              "username": "username",
 *      		"firstName": "John",
 *              "lastName": "Doe",
 *              "email": "...",
 *      		"autoLogin": true
 *          },
 *          "isPrimary": false/true,
 *          "handsets": [
 *              { "id": "id1", "name": "name1" },
 *              ...
 *          ]
 *      }
 *   }
 * }
 */
public class TfResourceChange extends AbstractTfResourceChange {
    private Ccm.Device device;
    private Ccm.User user;
    private Collection<Ccm.Extension> extensions;

    /**
     * resourceType and action are fields of the parent class; toJson dereferences both without a
     * null check, so the event has to supply them.
     */
    public TfResourceChange(ResourceChangeEvent event) {
        super(event.getCreatedTs());
        this.resourceType = event.getResourceType();
        this.action = event.getAction();
        this.device = event.getDevice();
        this.user = event.getUser();
        this.extensions = event.getExtensions();
    }

    @Override
    public JsonObject toJson() {
        JsonObject metadataJson = new JsonObject();
        if (device != null) {
            metadataJson.put("id", device.getId());
            metadataJson.put("name", device.getName());
            metadataJson.put("displayName", device.getDisplayName());
            // The cti detail sets status only when it reads true or false, in any letter case; any
            // other value leaves status out.
            if (device.containsDeviceDetailMap("cti")) {
                String cti = device.getDeviceDetailMapMap().get("cti");
                if (!StringUtils.isNumeric(cti) && cti.equalsIgnoreCase("true")) {
                    metadataJson.put("status", "available");
                }
                if (!StringUtils.isNumeric(cti) && cti.equalsIgnoreCase("false")) {
                    metadataJson.put("status", "unavailable");
                }
            }
        }
        // The extension key is always present, and it is an empty array when there are no
        // extensions.
        JsonArray jsonArray = new JsonArray();
        if(extensions!=null){
            for(Ccm.Extension extension : extensions){
                jsonArray.add(extension.getNumber());
            }
        }
        metadataJson.put("extension", jsonArray);

        if (user != null) {
            JsonObject userJson = new JsonObject();
            userJson.put("id", user.getId());
            userJson.put("username", user.getUsername());
            userJson.put("firstName", user.getFirstName());
            userJson.put("lastName", user.getLastName());
            if(StringUtils.isNotEmpty(user.getEmail())) {
                userJson.put("email", user.getEmail());
            }
            // Read from config on each call, unlike the flag cached at class load in the agent
            // action message.
            userJson.put("autoLogin", MainVerticle.appConfig.getBoolean("app.session.autologin", false));
            metadataJson.put("user", userJson);
        } else {
            // A missing user is written as an explicit JSON null rather than being left out.
            metadataJson.put("user", (String) null);
        }
        metadataJson.put("isPrimary", false);

        if (device != null) {
            // Handsets are stored as one string split on semicolons, with empty pieces dropped;
            // for example "Desk;;Cordless" gives [{id: "desk", name: "Desk"}, {id: "cordless",
            // name: "Cordless"}].
            String handsets = device.getDeviceDetailMapOrDefault("handsets", "");
            List<JsonObject> handsetList = Arrays.stream(handsets.split(";"))
                    .filter(StringUtils::isNotEmpty)
                    .map(handset -> {
                        JsonObject handsetJson = new JsonObject();
                        handsetJson.put("id", handset.toLowerCase());
                        handsetJson.put("name", handset);
                        return handsetJson;
                    }).collect(Collectors.toList());
            // With no handset names the key is omitted, so an absent detail, or one holding only
            // separators, leaves handsets out.
            if (!handsetList.isEmpty()) {
                metadataJson.put("handsets", new JsonArray(handsetList));
            }
        }

        JsonObject dataJson = new JsonObject();
        dataJson.put("resourceType", resourceType.getType());
        dataJson.put("action", action.getAction());
        dataJson.put("metadata", metadataJson);

        JsonObject jo = new JsonObject();
        jo.put("version", TfEvent.VERSION);
        // The type is fixed here rather than read from the inherited type field.
        jo.put("type", "resourcechange");
        jo.put("data", dataJson);
        return jo;
    }
}
