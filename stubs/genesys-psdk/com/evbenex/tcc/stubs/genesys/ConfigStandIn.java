// Stand-in for the Genesys Configuration Server's data: one snapshot of the stand-in's data file
// (genesys-data.json), turned into Cfg objects. current() re-reads the file when it has changed.
// The file is found at the system property genesys.standin.data, else the environment variable
// GENESYS_STANDIN_DATA, else stubs/genesys-psdk/genesys-data.json under the working directory, else the
// class path resource /genesys-data.json.
package com.evbenex.tcc.stubs.genesys;

import com.genesyslab.platform.applicationblocks.com.CfgObject;
import com.genesyslab.platform.applicationblocks.com.objects.CfgActionCode;
import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgApplication;
import com.genesyslab.platform.applicationblocks.com.objects.CfgCampaign;
import com.genesyslab.platform.applicationblocks.com.objects.CfgDN;
import com.genesyslab.platform.applicationblocks.com.objects.CfgEnumerator;
import com.genesyslab.platform.applicationblocks.com.objects.CfgEnumeratorValue;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPerson;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlace;
import com.genesyslab.platform.applicationblocks.com.objects.CfgPlaceGroup;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSkill;
import com.genesyslab.platform.applicationblocks.com.objects.CfgSwitch;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Builds one in-memory list of Cfg objects per snapshot, section by section in a fixed order, and
 * copies each business attribute value with its attribute's dbid added as enumeratorDbid;
 * current() swaps in a whole new snapshot instead of changing the old one, so objects of an
 * earlier snapshot keep their data and can be compared with the new ones.
 */
public final class ConfigStandIn {
    private static ConfigStandIn current;
    private static long loadedModified = -1;

    private final JsonObject root;
    private final List<CfgObject> objects = new ArrayList<>();

    private ConfigStandIn(JsonObject root) {
        this.root = root;
        add("switches", CfgSwitch::new);
        add("persons", CfgPerson::new);
        add("places", CfgPlace::new);
        add("dns", CfgDN::new);
        add("agentGroups", CfgAgentGroup::new);
        add("placeGroups", CfgPlaceGroup::new);
        add("skills", CfgSkill::new);
        add("actionCodes", CfgActionCode::new);
        add("applications", CfgApplication::new);
        add("campaigns", CfgCampaign::new);
        add("businessAttributes", CfgEnumerator::new);
        for (JsonObject attribute : section("businessAttributes")) {
            for (JsonObject value : array(attribute, "values")) {
                JsonObject copy = value.deepCopy();
                copy.add("enumeratorDbid", attribute.get("dbid"));
                objects.add(new CfgEnumeratorValue(this, copy));
            }
        }
    }

    /** The current snapshot of the data file. */
    public static synchronized ConfigStandIn current() {
        File file = dataFile();
        // A missing file counts as modified time 0, so the class path resource is read once and
        // then kept until a file appears at the data path.
        long modified = file.isFile() ? file.lastModified() : 0;
        if (current == null || modified != loadedModified) {
            current = new ConfigStandIn(read(file));
            loadedModified = modified;
        }
        return current;
    }

    static File dataFile() {
        String path = System.getProperty("genesys.standin.data", System.getenv("GENESYS_STANDIN_DATA"));
        return new File(path != null ? path : "stubs/genesys-psdk/genesys-data.json");
    }

    private static JsonObject read(File file) {
        try {
            if (file.isFile()) {
                return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
            try (InputStream in = ConfigStandIn.class.getResourceAsStream("/genesys-data.json")) {
                if (in == null) {
                    throw new IllegalStateException("Genesys stand-in data file not found: " + file.getAbsolutePath());
                }
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(reader).getAsJsonObject();
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Cannot read Genesys stand-in data " + file, e);
        }
    }

    private void add(String section, BiFunction<ConfigStandIn, JsonObject, CfgObject> factory) {
        section(section).forEach(json -> objects.add(factory.apply(this, json)));
    }

    /** The entries of a top-level section of the data file (an array of objects). */
    public List<JsonObject> section(String name) {
        return array(root, name);
    }

    /** A top-level settings object of the data file; empty when absent. */
    public JsonObject settings(String name) {
        JsonElement element = root.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static List<JsonObject> array(JsonObject object, String name) {
        List<JsonObject> list = new ArrayList<>();
        JsonElement element = object.get(name);
        if (element != null && element.isJsonArray()) {
            element.getAsJsonArray().forEach(item -> list.add(item.getAsJsonObject()));
        }
        return list;
    }

    public <T extends CfgObject> List<T> all(Class<T> type) {
        return objects.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** The object of this type whose attribute (e.g. name, number, userName) equals the value, ignoring case. */
    public <T extends CfgObject> T find(Class<T> type, String attribute, String value) {
        if (value == null) {
            return null;
        }
        return all(type).stream().filter(object -> value.equalsIgnoreCase(object.xpathValue(attribute)))
                .findFirst().orElse(null);
    }
}
