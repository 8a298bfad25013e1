/*
 * Keeps a shared queue of extensions and has one background thread poll the adapter until each
 * reports registered. addToReconnect queues an extension and, when the running flag is clear,
 * starts that thread; init must supply the adapter before the thread makes its first check. The
 * thread waits the initial delay, then each cycle checks a copy of the queue, drops registered
 * extensions and sleeps for the period. When the queue is empty it waits on the instance monitor
 * for up to one period, and addToReconnect can wake it early with notifyAll. Any exception ends
 * the loop and clears the flag.
 */
package com.evbenex.tcc.phonesystem.avaya.reconnection;

import com.evbenex.tcc.MainVerticle;
import com.evbenex.tcc.phonesystem.avaya.AvayaAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Responsible of dealing with failed extension and schedules a timed thread to
 * attempt and reconnect the device*/
public class ReconnectionHandler {

    public static final String THREAD_NAME = "ReconnectExtension";
    /**
     * Shared between callers and the worker thread; single add and remove calls go through the
     * synchronized wrapper, and the worker iterates a copy so adds made during a cycle land in the
     * next one.
     */
    protected static final List<String> extensionsToReconnect = Collections
            .synchronizedList(new ArrayList<>());
    private static final Logger logger = LoggerFactory
            .getLogger(ReconnectionHandler.class);
    /**
     * Set before a worker thread is started and cleared in that thread's finally block.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static final ReconnectionHandler INSTANCE = new ReconnectionHandler();
    /**
     * Milliseconds before the first check, read from the app config once when the singleton is
     * built; defaults to 1000.
     */
    private final int delay = MainVerticle.appConfig.getInt(
            "avayaaes.reconnection.initial.delay", 1000);

    /**
     * Milliseconds between cycles, and the longest wait while the queue is empty; defaults to
     * 3000.
     */
    private final int period = MainVerticle.appConfig.getInt(
            "avayaaes.reconnection.period", 3000);
    private AvayaAdapter adapter;
    private String currentExtension;
    private boolean isPause;

    private ReconnectionHandler() {
    }

    public void init(
            final AvayaAdapter adapter) {
        this.adapter = adapter;
    }

    public static ReconnectionHandler getInstance() {
        return INSTANCE;
    }

    public void addToReconnect(final String extension) {
        extensionsToReconnect.add(extension);
        if (!running.get()) {
            running.getAndSet(true);
            new Thread(this::tryToReconnect,
                    THREAD_NAME).start(); // Starting thread that checks the
            // registration of the queued extensions
        }
        // Wakes a worker parked in the empty-queue wait, so the new extension is checked without
        // waiting out the rest of the period.
        if (isPause) {
            synchronized (ReconnectionHandler.this) {
                notifyAll();
            }
            isPause = false;
        }
    }

    private synchronized void tryToReconnect() {
        try {
            Thread.sleep(delay);
            while (running.get()) {
                if (extensionsToReconnect.size() > 0) {
                    final List<String> tmpExtensions = new ArrayList<>(
                            extensionsToReconnect);
                    for (final String ext : tmpExtensions) {
                        currentExtension = ext;
                        // An extension that is not yet registered stays queued for the next cycle.
                        if (adapter.isDeviceRegistered(ext)) {
                            logger.info("Device is registered: {}", ext);
                            extensionsToReconnect.remove(ext);
                        }
                    }
                    logger.debug("Sleep {} sec.",
                            period); // thread will sleep after attempt to
                    // reconnect all extensionsToReconnect
                    Thread.sleep(
                            period); // an extension that is not registered
                    // stays in the list and
                } else { // will be retried in next cycle.
                    logger.debug(
                            "Reconnect list is empty. Waiting for new extensions to reconnect");
                    isPause = true;
                    this.wait(period);
                }
            }
        } catch (final IllegalMonitorStateException | InterruptedException e) {
            logger.error("Thread {} interrupted ", Thread.currentThread()
                    .getName(), e);
        } catch (final Exception e) {
            logger.warn("Attempted to reconnect extension: {}, Failed.",
                    currentExtension, e);
        } finally {
            // Lets the next addToReconnect start a fresh thread; any extensions still queued are
            // picked up by that thread.
            running.set(false);
        }
    }
}
