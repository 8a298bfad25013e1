package com.evbenex.tcc.manager;

/**
 * The kind of identifier an organization affiliation is configured for; the lower case name is the
 * field name in the configuration.
 */
public enum ConfigFieldType {
    USERS,
    EXTENSIONS
}
