// Stand-in for the Genesys Platform SDK (voice.protocol.tserver.DNRole).
package com.genesyslab.platform.voice.protocol.tserver;

public enum DNRole {
    RoleOrigination, RoleDestination, RoleConferenceMember, RoleTransferredBy, RoleConferencedBy, RoleAddedBy, RoleDeletedParty
}
