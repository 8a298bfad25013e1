/*
 * Describes one phone system queue: the name is fixed at construction, and the id can be set
 * later.
 */
package com.evbenex.tcc.manager;

import java.util.Objects;

/**
 * A queue (skill, split) of the phone system.
 */
public class TfQueue {
    private final String name;
    private String id;
    private String displayName;

    public TfQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TfQueue)) {
            return false;
        }
        TfQueue other = (TfQueue) o;
        // Equality and hash use both name and id. Calling setId on a queue that is already in a
        // hash set or used as a map key changes its hash, and the queue can then no longer be
        // found there.
        return Objects.equals(name, other.name) && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id);
    }

    @Override
    public String toString() {
        // A queue named sales with no id yet prints as sales(null).
        return name + "(" + id + ")";
    }
}
