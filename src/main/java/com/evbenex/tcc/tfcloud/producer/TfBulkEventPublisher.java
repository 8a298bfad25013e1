/*
 * Batches events into a TfBulkEvent and passes each batch to TfEventPublisher. sendEvent opens a
 * batch when none is open and sends it once it holds 100 events or 512 KiB. A daemon thread
 * started by the constructor sends any batch whose created timestamp is at least 500 ms old. Both
 * paths hold the publisher's lock, including during the hand-off.
 */
package com.evbenex.tcc.tfcloud.producer;

import com.evbenex.tcc.tfcloud.model.TfBulkEvent;
import com.evbenex.tcc.tfcloud.model.TfEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gathers events into one bulk event and sends it (through TfEventPublisher, to
 * {http.producer.url}/bulk-events/tenfold-cloud-connect) when it holds enough events or bytes, or when its first
 * event has waited long enough.
 */
public class TfBulkEventPublisher {
    private static final Logger logger = LoggerFactory.getLogger(TfBulkEventPublisher.class);

    private static final int maxEvents = 100;
    private static final int maxBytes = 512 * 1024;
    private static final int maxDelayMs = 500;
    private TfBulkEvent bulkEvent;

    public TfBulkEventPublisher() {
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "tf-bulk-event-publisher");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(this::sendIfDue, maxDelayMs, maxDelayMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void sendEvent(TfEvent event) {
        if (bulkEvent == null) {
            bulkEvent = new TfBulkEvent(event.getPsEventCreatedTs());
        }
        bulkEvent.addEvent(event);
        if (bulkEvent.getEventCounter() >= maxEvents || bulkEvent.getEventSize() >= maxBytes) {
            send();
        }
    }

    /**
     * Checks run with a fixed 500 ms delay, so a batch can wait almost two periods: if its
     * timestamp is 10 ms after a check at 0, it is 490 ms old at 500 and goes out near 1000.
     */
    private synchronized void sendIfDue() {
        if (bulkEvent != null && System.currentTimeMillis() - bulkEvent.getCreatedTs() >= maxDelayMs) {
            send();
        }
    }

    private void send() {
        // The batch is detached first so that the next sendEvent starts a fresh one, and an empty
        // batch is dropped unsent.
        TfBulkEvent toSend = bulkEvent;
        bulkEvent = null;
        if (toSend.getEventCounter() == 0) {
            return;
        }
        logger.info("Sending bulk event with {} events, about {} bytes", toSend.getEventCounter(),
                toSend.getEventSize());
        TfEventPublisher.getInstance().sendEvent(toSend);
    }
}
