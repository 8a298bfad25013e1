package com.evbenex.tcc.phonesystem.avaya.agentstatus.smartpoll;

/**
 * Told when the answer to an agent state request has arrived.
 */
public interface WorkFinishedNotifier {
    void onWorkFinished(int invokeId);
}
