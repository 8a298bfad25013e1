package com.evbenex.tcc.tfcloud.model;

import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;

/**
 * Base of the "resourcechange" events: what kind of resource changed and how.
 */
public abstract class AbstractTfResourceChange extends TfEvent {
    protected ResourceType resourceType;
    protected ResourceAction action;

    protected AbstractTfResourceChange(long psCreatedTs) {
        super("resourcechange", psCreatedTs);
    }

    @Override
    public String toString() {
        return type + "::" + resourceType + "::" + action;
    }
}
