package com.evbenex.tcc.phonesystem.genesys.model;

/**
 * The kinds of agent directory entries an agent group may be restricted to, by their names in the Workspace
 * option teamcommunicator.list-filter-showing.
 */
public enum GenesysAllowedTypes {
    AGENT("Agent"),
    SKILL("Skill"),
    ROUTINGPOINT("RoutingPoint");

    private final String optionName;

    GenesysAllowedTypes(String optionName) {
        this.optionName = optionName;
    }

    public String getOptionName() {
        return optionName;
    }
}
