/*
 * Filters agent directory entries with free-text queries. The query strings are lower-cased once.
 * An entry is kept when any query is a substring of its lower-cased label, or of the lower-cased
 * name of any of its endpoints. Kept entries stay in their input order.
 */
package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.tfcloud.Ccm.AgentDirectoryEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PSAgentDirectoryUtils {

    private static final Logger logger = LoggerFactory.getLogger(PSAgentDirectoryUtils.class);

    /**
     * Keeps the directory entries whose label or one of whose endpoint names contains one of the query strings
     * (case-insensitive), in their order. Without query strings all entries are kept.
     */
    public static Collection<AgentDirectoryEntry> filterDirectories(Collection<AgentDirectoryEntry> dirs,
                                                                    Collection<String> queryStrings) {
        // With no queries, the input collection itself is returned rather than a new list, so
        // changes to the result also affect the caller's collection.
        if (queryStrings.isEmpty()) {
            return dirs;
        }
        List<String> queries = new ArrayList<>();
        for (String queryString : queryStrings) {
            queries.add(queryString.toLowerCase());
        }
        List<AgentDirectoryEntry> results = new ArrayList<>();
        for (AgentDirectoryEntry entry : dirs) {
            if (matches(entry, queries)) {
                results.add(entry);
            }
        }
        logger.debug("Filtered {} of {} directory entries with {}", results.size(), dirs.size(), queryStrings);
        return results;
    }

    private static boolean matches(AgentDirectoryEntry entry, List<String> queries) {
        // The label is lower-cased once per entry. Example: the query ann matches the label
        // Joanne, or an endpoint named ANN Desk.
        String label = entry.getLabel().toLowerCase();
        for (String query : queries) {
            if (label.contains(query)) {
                return true;
            }
            // Both tests run for each query in turn, and the first hit on either the label or an
            // endpoint name ends the search for that entry.
            if (entry.getEndpointsList().stream().anyMatch(endpoint -> endpoint.getName().toLowerCase().contains(query))) {
                return true;
            }
        }
        return false;
    }
}
