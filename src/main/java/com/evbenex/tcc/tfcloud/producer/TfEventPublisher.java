/*
 * Posts messages to the cloud over HTTP through one shared instance created when the class loads.
 * sendEvent picks the URL and builds the payload on the calling thread. It then posts either on a
 * fixed thread pool or, when one thread or fewer is configured, directly on the caller. Each post
 * is tried up to three times, and a successful post updates the shared TccStatus health flag from
 * how long the event took end to end.
 */
package com.evbenex.tcc.tfcloud.producer;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.TccStatus;
import com.evbenex.tcc.tfcloud.model.TfBulkEvent;
import com.evbenex.tcc.tfcloud.model.TfEvent;
import com.evbenex.tcc.tfcloud.utils.TfHttpClientBuilder;

import io.vertx.core.json.JsonObject;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kong.unirest.Callback;
import kong.unirest.HttpResponse;
import kong.unirest.UnirestException;
import kong.unirest.UnirestInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TfEventPublisher {
    private static final Logger logger = LoggerFactory.getLogger(TfEventPublisher.class);
    /**
     * Four threads per available processor, unless http.producer.threads overrides it.
     */
    private static int DEFAULT_THREADS = Runtime.getRuntime().availableProcessors()*4;
    /**
     * Built during class initialisation, so the config must be loaded before this class is first
     * used; setInstance can replace it.
     */
    private static TfEventPublisher inst = new TfEventPublisher(MainVerticle.appConfig.getString("http.producer.url"));
    /**
     * Threshold in milliseconds for the end-to-end delay above which the status turns RED.
     */
    private static int minProcessingDelayWarning = MainVerticle.appConfig.getInt("app.system.internalqueue.process.delay.alert", 1000);
    private final String tfCloudUrl;
    /**
     * Stays null when one thread or fewer is configured, which switches sendEvent to posting on
     * the caller's thread.
     */
    private ExecutorService eventsExecutor;
    private final int numberOfThreadsForSendingEvents;
    private static final int MAX_RETRIES = 3;
    private final UnirestInstance unirest;

    private TfEventPublisher(String url) {
        this.tfCloudUrl = url;
        unirest = TfHttpClientBuilder.buildHttpClient(5000, 120000);
        numberOfThreadsForSendingEvents = MainVerticle.appConfig.getInt("http.producer.threads", DEFAULT_THREADS);
        if (numberOfThreadsForSendingEvents > 1) {
            eventsExecutor = Executors.newFixedThreadPool(numberOfThreadsForSendingEvents);
        }
    }

    public static TfEventPublisher getInstance() {
        return inst;
    }

    public static void setInstance(TfEventPublisher instance) {
        TfEventPublisher.inst = instance;
    }

    public void sendEvent(TfEvent event) {
        String url = makeUrl(event);
        JsonObject body = event.createPayload();
        // With a pool the call returns at once and failures are only logged; without one it blocks
        // through every retry.
        if (eventsExecutor != null) {
            eventsExecutor.submit(() -> {
                _postSyncEvent(event, url, body);
            });
        } else {
            _postSyncEvent(event, url, body);
        }
    }

    private String makeUrl(TfEvent event) {
        String url;
        // Batches go to one shared bulk endpoint, and other messages go to an endpoint that
        // carries their organisation id.
        if (event instanceof TfBulkEvent) {
            url = String.format("%s/bulk-events/tenfold-cloud-connect", tfCloudUrl);
        } else {
            url = String.format("%s/receive/%s/tenfold-cloud-connect", tfCloudUrl, event.getOrgId());
        }
        return url;
    }

    private void _postSyncEvent(TfEvent event, String url, JsonObject body) {
        logger.info("Sending event with: {}, Data: {}", url, body);
        int attemptNum = 1;
        boolean eventSentSuccesfully = false;
        // Attempts run back to back with no pause; after three failures the event is logged and
        // dropped.
        do {
            try {
                long sendingStart = System.currentTimeMillis();
                HttpResponse<String> response = unirest.post(url)
                        .header("Content-Type", "application/json")
                        .body(body.toString())
                        .asString();
                logger.info("Sending event to cloud took {} ms",System.currentTimeMillis()-sendingStart);
                // Only status 200 counts as sent; any other 2xx status is logged as a failure and
                // retried like an error status.
                if(response.isSuccess()) {
                    logger.debug("Sent event");
                    if (response.getStatus() == 200) {
                        // The delay runs from the source event's creation, not from this send;
                        // with the default threshold of 1000 ms, an event created 1500 ms earlier
                        // sets RED and one created 800 ms earlier sets ACTIVE.
                        long delay = System.currentTimeMillis() - event.getPsEventCreatedTs();
                        logger.info("The delay for full event processing was {} ms", delay);
                        eventSentSuccesfully = true;
                        if (delay > minProcessingDelayWarning) {
                            TccStatus.status = TccStatus.Status.RED;
                        } else {
                            TccStatus.status = TccStatus.Status.ACTIVE;
                        }
                    } else {
                        logger.error("Failed to send event to Tenfold Cloud. Reason: Status code {}, body {}", response.getStatus(), response.getBody());
                    }
                }else {
                    logger.error("Failed to send event to Tenfold Cloud. Reason: Status code {}, body {}", response.getStatus(), response.getBody());
                }
            } catch (Exception e) {
                logger.error("Error sending event, attempt {} / {}", attemptNum, MAX_RETRIES, e);
            }
            attemptNum++;
        } while (!eventSentSuccesfully && attemptNum <= MAX_RETRIES);
        if (!eventSentSuccesfully) {
            logger.error("All attempts for sending event failed");
            logger.error("Not send event: {}", event);
        }
    }

    private CompletableFuture<HttpResponse<String>> _postEvent(TfEvent event, int retry) {
        if (retry == MAX_RETRIES) {
            logger.error("All attempts for sending event failed");
            logger.error("Not send event: {}", event);
            return new CompletableFuture<>();
        }
        String url = makeUrl(event);
        JsonObject body = event.createPayload();
        logger.info("Sending event with: {}, Data: {}", url, body);
        return unirest.post(url)
                .header("Content-Type", "application/json")
                .body(body.toString())
                .asStringAsync(new Callback<String>() {
                    @Override
                    public void completed(HttpResponse<String> response) {
                        logger.info("Sent event");
                        if (response.getStatus() == 200) {
                            long delay = System.currentTimeMillis() - event.getPsEventCreatedTs();
                            logger.info("The delay for full event processing was {} ms", delay);
                        } else {
                            logger.error("Failed to send event to Tenfold Cloud. Reason: Status code {}, body {}", response.getStatus(), response.getBody());
                            _postEvent(event, retry + 1);
                        }
                    }

                    @Override
                    public void failed(UnirestException e) {
                        logger.error("Failed to send event to Tenfold Cloud.", e);
                        _postEvent(event, retry + 1);
                    }
                });
    }
}
