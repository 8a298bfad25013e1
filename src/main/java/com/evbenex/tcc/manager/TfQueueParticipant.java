/*
 * Wraps the id of a queue participant. Two participants are equal when their ids are equal, and
 * two null ids also count as equal.
 */
package com.evbenex.tcc.manager;

import java.util.Objects;

/**
 * A member of a queue: an agent or an extension.
 */
public class TfQueueParticipant {
    private final String id;

    public TfQueueParticipant(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TfQueueParticipant && Objects.equals(id, ((TfQueueParticipant) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
