// Stand-in for the Genesys Platform SDK (applicationblocks.com.CfgObject): a Configuration Server object.
// Its fields are read from its entry in the stand-in's data file (genesys-data.json); references to other
// objects (by name or number) are resolved in the same snapshot of that file.
package com.genesyslab.platform.applicationblocks.com;

import com.evbenex.tcc.stubs.genesys.ConfigStandIn;
import com.genesyslab.platform.commons.collections.KeyValueCollection;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectState;
import com.genesyslab.platform.configuration.protocol.types.CfgObjectType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class CfgObject {
    private final ConfigStandIn store;
    private final JsonObject json;
    private final Map<String, KeyValueCollection> collections = new HashMap<>();

    protected CfgObject(ConfigStandIn store, JsonObject json) {
        this.store = store;
        this.json = json;
    }

    public abstract CfgObjectType getObjectType();

    public Integer getDBID() {
        return integer("dbid");
    }

    public CfgObjectState getState() {
        String state = string("state");
        return state == null ? CfgObjectState.CFGEnabled : CfgObjectState.valueOf(state);
    }

    /** Whether this object passes one filter of a query (filter keys as the Configuration Server names them). */
    public boolean matchesFilter(String key, Object value) {
        switch (key) {
            case "state":
                return getState() == value;
            case "name":
                return value.toString().equalsIgnoreCase(string("name"));
            case "dbid":
                return Objects.equals(getDBID(), value);
            default:
                return false;
        }
    }

    /** The value of an attribute in an XPath query, e.g. @state (its number) or @ownerDBID. */
    public String xpathValue(String attribute) {
        switch (attribute) {
            case "state":
                return String.valueOf(getState().ordinal());
            case "DBID":
            case "dbid":
                return String.valueOf(getDBID());
            case "ownerDBID":
                return String.valueOf(ownerDBID());
            default:
                return string(attribute);
        }
    }

    /** The DBID of the object that owns this one (the switch of a DN). */
    protected Integer ownerDBID() {
        return null;
    }

    /** Whether this object's data differs from that of another snapshot's object. */
    public boolean differsFrom(CfgObject other) {
        return !json.equals(other.json);
    }

    protected ConfigStandIn store() {
        return store;
    }

    protected String string(String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    protected Integer integer(String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsInt();
    }

    protected boolean flag(String key) {
        JsonElement element = json.get(key);
        return element != null && element.getAsBoolean();
    }

    protected List<JsonObject> objects(String key) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement element = json.get(key);
        if (element != null && element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> list.add(item.getAsJsonObject()));
        }
        return list;
    }

    protected List<String> strings(String key) {
        List<String> list = new ArrayList<>();
        JsonElement element = json.get(key);
        if (element != null && element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> list.add(item.getAsString()));
        }
        return list;
    }

    /** A section of key/value pairs (annex, options), built once; empty when the data has none. */
    protected synchronized KeyValueCollection collection(String key) {
        return collections.computeIfAbsent(key, k -> toCollection(json.getAsJsonObject(k)));
    }

    static KeyValueCollection toCollection(JsonObject object) {
        KeyValueCollection collection = new KeyValueCollection();
        if (object != null) {
            object.entrySet().forEach(entry -> {
                JsonElement value = entry.getValue();
                if (value.isJsonObject()) {
                    collection.addList(entry.getKey(), toCollection(value.getAsJsonObject()));
                } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()) {
                    collection.addInt(entry.getKey(), value.getAsInt());
                } else if (value.isJsonArray()) {
                    List<String> items = new ArrayList<>();
                    ((JsonArray) value).forEach(item -> items.add(item.getAsString()));
                    collection.addString(entry.getKey(), String.join(",", items));
                } else {
                    collection.addString(entry.getKey(), value.isJsonNull() ? null : value.getAsString());
                }
            });
        }
        return collection;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + json;
    }
}
