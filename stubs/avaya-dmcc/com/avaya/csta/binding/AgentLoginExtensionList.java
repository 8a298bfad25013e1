// Stand-in for com.avaya.csta.binding.AgentLoginExtensionList of Avaya's DMCC Java library: the extensions agents of
// an ACD split are logged in at.
package com.avaya.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;
import java.util.List;

public class AgentLoginExtensionList extends CastorObject {
    private final List<String> extensions = new ArrayList<>();

    public void addAgentExtension(String extension) { extensions.add(extension); }
    public String getAgentExtension(int index) { return extensions.get(index); }
    public int getAgentExtensionCount() { return extensions.size(); }
}
