package com.evbenex.tcc.tfcloud.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * The parameters of an agent directory request: the directory type (name), the agent asking and the query.
 */
public class AgentDirectoryParams {
    private String type;
    private String agentId;
    private String query;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getQuery() {
        return query;
    }

    /**
     * @param query        the query
     * @param defaultQuery the query used when query is null
     */
    public void setQuery(String query, String defaultQuery) {
        this.query = query != null ? query : defaultQuery;
    }

    /**
     * @return the words of the query (empty when there is no query)
     */
    public Collection<String> getQueryStrings() {
        if (query == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(query.trim().split("\\s+")));
    }

    public Collection<String> getQueryStringsLowercase() {
        return getQueryStrings().stream().map(String::toLowerCase).collect(Collectors.toList());
    }
}
