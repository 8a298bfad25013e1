package com.evbenex.tcc.phonesystem;

import com.evbenex.tcc.phonesystem.PhoneSystem.PHONE_SYSTEM;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives the events of one phone system, marks them with the phone system, runs its transformers on them and
 * puts them on the queue of the {@link PhoneSystemManager}, which the PSEventProcessor drains.
 */
public class PSEventListener {

    private final PHONE_SYSTEM phoneSystem;

    private final List<CallEventTransformer> transformers = new CopyOnWriteArrayList<>();

    /** Events sent while the PhoneSystemManager is still being built (the adapters initialize inside it). */
    private static final Queue<PSEvent> early = new ConcurrentLinkedQueue<>();

    public PSEventListener(PHONE_SYSTEM phoneSystem) {
        this.phoneSystem = phoneSystem;
    }

    public void addEventTransformer(CallEventTransformer transformer) {
        transformers.add(transformer);
    }

    public void handleEvent(PSEvent event) {
        event.setPhoneSystem(phoneSystem);
        for (CallEventTransformer transformer : transformers) {
            transformer.transform(event);
        }
        PhoneSystemManager manager = PhoneSystemManager.getInstance();
        if (manager == null) {
            early.add(event);
            return;
        }
        for (PSEvent e; (e = early.poll()) != null; ) {
            manager.addToQueue(e);
        }
        manager.addToQueue(event);
    }
}
