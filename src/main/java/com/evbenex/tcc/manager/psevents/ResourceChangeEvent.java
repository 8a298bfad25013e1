/*
 * Reports that a resource such as a user or device changed, together with the device, user, user
 * record and extensions that apply. Each constructor fills a different subset of these and leaves
 * the rest null, so callers must check for null according to how the event was built.
 */
package com.evbenex.tcc.manager.psevents;

import com.evbenex.tcc.manager.ResourceAction;
import com.evbenex.tcc.manager.ResourceType;
import com.evbenex.tcc.phonesystem.PSEvent;
import com.evbenex.tcc.tfcloud.Ccm;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class ResourceChangeEvent extends PSEvent {
    private ResourceType resourceType;

    private ResourceAction action;
    private Ccm.Device device;
    private Ccm.UserRecord userRecord;
    private Ccm.User user;
    private Collection<Ccm.Extension> extensions;

    public ResourceChangeEvent(ResourceType _resourceType, ResourceAction _action, Ccm.User _user, Ccm.Device _device) {
        resourceType = _resourceType;
        action = _action;
        user = _user;
        device = _device;
        // Requires a non-null device.
        List<Ccm.Extension> extensionsList = device.getExtensionsList();
        // CollectionUtils.isNotEmpty treats a null list as empty, so the user's extensions are
        // used whenever the device lists none; the user must be non-null in that case.
        extensions = CollectionUtils.isNotEmpty(extensionsList) ? extensionsList : _user.getExtensionsList();
    }

    public ResourceChangeEvent(ResourceType _resourceType,ResourceAction _action,Ccm.Device device) {
        resourceType = _resourceType;
        action = _action;
        this.device = device;
        // The device must be non-null here, and extensions are taken only from it.
        this.extensions = device.getExtensionsList();
    }

    public ResourceChangeEvent(ResourceAction _action,Ccm.User _user) {
        // The type is fixed to USER; device and extensions stay null.
        resourceType = ResourceType.USER;
        action = _action;
        user = _user;
    }

    public ResourceChangeEvent(ResourceType _resourceType,ResourceAction _action,Ccm.UserRecord userRecord,Ccm.User user) {
        this.resourceType = _resourceType;
        this.action = _action;
        this.userRecord = userRecord;
        // No device is given here, so getExtensions returns null for events built this way.
        this.user = user;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public ResourceAction getAction() {
        return action;
    }

    public void setAction(ResourceAction action) {
        this.action = action;
    }

    public Ccm.Device getDevice() {
        return device;
    }

    public void setDevice(Ccm.Device device) {
        this.device = device;
    }

    public Ccm.UserRecord getUserRecord() {
        return userRecord;
    }

    public void setUserRecord(Ccm.UserRecord userRecord) {
        this.userRecord = userRecord;
    }

    public Ccm.User getUser() {
        return user;
    }

    public void setUser(Ccm.User user) {
        this.user = user;
    }

    public Collection<Ccm.Extension> getExtensions() {
        return extensions;
    }

    @Override
    public String toString() {
        // Prints only the type and the action, joined by "::".
        return resourceType+"::"+action;
    }
}
