/*
 * Converts a CCM agent-directory response into the JSON shape the API returns: an object with a
 * data array of entries, an empty _links object, and per-type counts. Entry fields are copied only
 * when present, CCM directory types are renamed to API terms, and endpoints become dial options.
 */
package com.evbenex.tcc.api;

import com.evbenex.tcc.tfcloud.Ccm;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AgentDirectoryParser {
  public static JsonObject parseAgentDirectory(Ccm.CcmResponse directoryData) {
    JsonObject counts = new JsonObject();
    JsonArray dirArray = new JsonArray();
    for (Ccm.AgentDirectoryEntry directoryEntry : directoryData.getAgentDirectoriesList()) {
      JsonObject dirJo = new JsonObject();
      // Label and type are added only as a pair, and only when both are non-empty.
      if (!directoryEntry.getLabel().isEmpty() && !directoryEntry.getType().isEmpty()) {
        dirJo.put("label", directoryEntry.getLabel());
        dirJo.put("type", mapAgentDirectoryType(directoryEntry));
      }

      String childrenPath = directoryEntry.getChildrenpath();
      if (!StringUtils.isEmpty(childrenPath)) {
        dirJo.put("childrenPath", childrenPath);
      }

      List<Ccm.Endpoint> endpoints = directoryEntry.getEndpointsList();
      if (!endpoints.isEmpty()) {
        dirJo.put("dialOptions", mapAgentDirectoryEndpoints(endpoints));
      }

      // An entry with no label/type pair, no children path and no endpoints produces an empty
      // object and is dropped.
      if (!dirJo.isEmpty()) {
        dirArray.add(dirJo);
      }
    }
    setupCounts(directoryData, counts);
    JsonObject jsonData = new JsonObject();
    jsonData.put("data", dirArray);
    jsonData.put("_links", new JsonObject());
    jsonData.put("counts", counts);

    return jsonData;
  }

  private static void setupCounts(Ccm.CcmResponse directoryData, JsonObject counts) {
    // Each key of the counts map becomes a field holding its matched and total values, e.g.
    // "agent" → {"matched":3,"total":10}.
    directoryData.getCountsMap().keySet().forEach(type -> {
      Ccm.Counts entry = directoryData.getCountsMap().get(type);
      JsonObject typeCounts = new JsonObject();
      typeCounts.put("matched", entry.getMatched());
      typeCounts.put("total", entry.getTotal());
      counts.put(type, typeCounts);
    });
  }

  private static String mapAgentDirectoryType(Ccm.AgentDirectoryEntry directoryEntry) {
    String directoryEntryType = directoryEntry.getType();
    if (!directoryEntryType.isEmpty()) {
      // Types that are not listed are returned unchanged, e.g. "contact" stays "contact".
      switch (directoryEntryType) {
        case "extension": directoryEntryType = "agent"; break;
        case "corporatefavorite": directoryEntryType = "addressBook"; break;
        case "queue": directoryEntryType = "skill"; break;
      }
    }

    return directoryEntryType;
  }

  private static JsonObject mapAgentDirectoryEndpoints(List<Ccm.Endpoint> endpoints) {
    JsonArray phoneNumbers = new JsonArray();
    endpoints.forEach(endpoint -> {
      JsonObject phoneNumber = new JsonObject();
      phoneNumber.put("type", "phone");
      phoneNumber.put("number", endpoint.getName());
      phoneNumbers.add(phoneNumber);
    });

    // The dial type of the first endpoint applies to all phone numbers
    JsonObject dialOptions = new JsonObject();
    // Requires a non-empty list; parseAgentDirectory calls this only after checking that.
    dialOptions.put("dialType", endpoints.get(0).getType());
    dialOptions.put("phoneNumbers", phoneNumbers);

    return dialOptions;
  }
}
