package com.evbenex.tcc.phonesystem.genesys.model;

import com.genesyslab.platform.applicationblocks.com.objects.CfgAgentGroup;
import com.genesyslab.platform.commons.collections.KeyValueCollection;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An agent group with the Workspace options of its annex (section interaction-workspace) that the adapter uses:
 * the not-ready reasons its agents may pick and the kinds of directory entries they see.
 */
public class GenesysAgentGroup {
    private final String name;
    private final String[] notReadyReasonNames;
    private final Collection<String> directoryTypes;

    public GenesysAgentGroup(CfgAgentGroup agentGroup) {
        this.name = agentGroup.getGroupInfo().getName();
        KeyValueCollection annex = agentGroup.getGroupInfo().getUserProperties();
        KeyValueCollection workspace = annex == null ? null : annex.getList("interaction-workspace");
        this.notReadyReasonNames = split(workspace == null ? null : workspace.getString("agent-status.not-ready-reasons"));
        String[] types = split(workspace == null ? null : workspace.getString("teamcommunicator.list-filter-showing"));
        this.directoryTypes = types == null ? null : Arrays.asList(types);
    }

    private static String[] split(String option) {
        if (StringUtils.isBlank(option)) {
            return null;
        }
        return Arrays.stream(option.split("[,;]")).map(String::trim).filter(StringUtils::isNotEmpty).toArray(String[]::new);
    }

    /** Whether the group is left out by an include list (an empty list includes every group). */
    public static boolean shouldSkip(String groupName, String[] includeList) {
        return !ArrayUtils.isEmpty(includeList) && !ArrayUtils.contains(includeList, groupName);
    }

    public String getName() {
        return name;
    }

    /** The not-ready reason names configured for the group; null when the group does not set them. */
    public String[] getNotReadyReasonNames() {
        return notReadyReasonNames;
    }

    public boolean isThereNoRestrictionsOnDirectory() {
        return directoryTypes == null;
    }

    public boolean isDirectoryTypeAllowed(GenesysAllowedTypes type) {
        return directoryTypes == null || directoryTypes.stream().anyMatch(type.getOptionName()::equalsIgnoreCase);
    }
}
