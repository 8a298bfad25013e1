/*
 * Routes each outgoing message to either the batching publisher or the shared single-message
 * publisher. The choice is made per message from the phone system's current queue length and a
 * config switch.
 */
package com.evbenex.tcc.tfcloud.producer;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.PhoneSystemManager;
import com.evbenex.tcc.tfcloud.model.TfEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfPublisherManager {

    private static final Logger logger = LoggerFactory.getLogger(TfPublisherManager.class);

    private final TfBulkEventPublisher bulkEventPublisher = new TfBulkEventPublisher();
    private final Boolean useBulkPublisher = MainVerticle.appConfig.getBoolean("http.producer.bulk.enabled", false);
    /**
     * Queue length at or above which batching is used, default 5; with batching enabled, a queue
     * of 7 goes to the bulk publisher and a queue of 4 goes out singly.
     */
    private final int minQueueSizeForBulkEvents = MainVerticle.appConfig.getInt("http.producer.bulk.min.queue.size", 5);

    /**
     * Sends the event through the bulk publisher when it is enabled and the phone system queue
     * is long enough, otherwise through the single event publisher.
     */
    public void sendEventToTenfoldCloud(TfEvent tfEvent) {
        if (tfEvent != null) {
            try {
                if(PhoneSystemManager.getInstance().getQueueSize() >= minQueueSizeForBulkEvents && useBulkPublisher) {
                    bulkEventPublisher.sendEvent(tfEvent);
                } else {
                    TfEventPublisher.getInstance().sendEvent(tfEvent);
                }
            } catch (IllegalArgumentException iae) {
                logger.error("Failed to send event to Tenfold Cloud. ", iae);
            }
        } else {
            logger.error("Failed to send event to Tenfold Cloud. Reason: Tenfold call is null");
        }
    }
}
