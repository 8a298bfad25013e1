/*
 * Receives the CCM's command stream on gRPC threads, runs each command through a fresh
 * CommandHandler whose sendResponse writes to the shared response stream, and turns failures into
 * failed CcmResponse messages that echo the command. The response stream must be set before the
 * first command arrives. isOpen reports whether the command stream has ended.
 */
package com.evbenex.tcc.tfcloud.ccm;

import com.evbenex.tcc.phonesystem.common.command.CommandResult;
import com.evbenex.tcc.tfcloud.Ccm;

import io.grpc.stub.StreamObserver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * Observer of the gRPC command stream from the CCM: hands each command to a {@link CommandHandler} and sends its
 * responses on the response stream set by {@link #setCcmServerResponseChannel(StreamObserver)}.
 */
public class CommandReceiver implements StreamObserver<Ccm.Command> {

    private static final Logger logger = LoggerFactory.getLogger(CommandReceiver.class);

    /**
     * Volatile, so a channel set from one thread is seen by the callback thread.
     */
    private volatile StreamObserver<Ccm.CcmResponse> ccmServerResponseChannel;
    private volatile boolean open = true;

    /** @return false once the CCM ended the command stream or it failed */
    public boolean isOpen() {
        return open;
    }

    public void setCcmServerResponseChannel(StreamObserver<Ccm.CcmResponse> ccmServerResponseChannel) {
        this.ccmServerResponseChannel = ccmServerResponseChannel;
    }

    @Override
    public void onNext(Ccm.Command command) {
        logger.debug("Received command {} from CCM", command.getCommand());
        final CommandHandler handler = new CommandHandler() {
            @Override
            public void sendResponse(Ccm.CcmResponse response) {
                // Locking the receiver keeps responses from several threads from reaching the
                // StreamObserver at the same time; gRPC observers are not thread-safe.
                synchronized (CommandReceiver.this) {
                    ccmServerResponseChannel.onNext(response);
                }
            }
        };
        // NotImplementedException is a RuntimeException, so its catch must stay ahead of the
        // generic branch to send NOT_SUPPORTED.
        try {
            handler.handle(command);
        } catch (NotImplementedException ex) {
            logger.error("Command not supported");
            handler.sendResponse(Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setError(CommandResult.Message.NOT_SUPPORTED.toString())
                    .setCommand(command)
                    .build());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; no response is sent for this command.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while handling the command", ex);
        } catch (Exception ex) {
            logger.error("Error while handling the command", ex);
            handler.sendResponse(Ccm.CcmResponse.newBuilder()
                    .setSuccess(false)
                    .setError(ex.toString())
                    .setCommand(command)
                    .build());
        }
    }

    @Override
    public void onError(Throwable throwable) {
        // Only the flag changes; nothing reconnects here.
        open = false;
        logger.error("Command stream from CCM failed", throwable);
    }

    @Override
    public void onCompleted() {
        open = false;
        logger.info("Command stream from CCM completed");
    }
}
