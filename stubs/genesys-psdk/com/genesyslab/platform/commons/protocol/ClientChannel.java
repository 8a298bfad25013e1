// Stand-in for the Genesys Platform SDK (commons.protocol.ClientChannel): the client side of a protocol
// connection. The stand-in servers run inside this process: requests are answered by serve(), and the
// messages a server pushes arrive through deliver(), handed to the message handler on one dispatcher
// thread in arrival order.
package com.genesyslab.platform.commons.protocol;

import com.genesyslab.platform.commons.threading.CompletionHandler;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the channel state and runs listener callbacks, pushed messages and asynchronous
 * completions on one daemon dispatcher thread, while each request is answered by the subclass's
 * serve() during the caller's own call.
 */
public abstract class ClientChannel {
    private static final Logger logger = LoggerFactory.getLogger(ClientChannel.class);

    private final List<ChannelListener> listeners = new CopyOnWriteArrayList<>();
    private final ExecutorService dispatcher = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, getClass().getSimpleName() + "-dispatcher");
        thread.setDaemon(true);
        return thread;
    });
    private volatile ChannelState state = ChannelState.Closed;
    private volatile MessageHandler messageHandler;
    private volatile Endpoint endpoint;
    private String clientName;

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void addChannelListener(ChannelListener listener) {
        listeners.add(listener);
    }

    public ChannelState getState() {
        return state;
    }

    public void open() throws ProtocolException {
        if (endpoint == null) {
            throw new ProtocolException("No endpoint to open " + getClass().getSimpleName());
        }
        state = ChannelState.Opening;
        try {
            connect();
        } catch (ProtocolException e) {
            state = ChannelState.Closed;
            throw e;
        }
        state = ChannelState.Opened;
        EventObject event = new EventObject(this);
        listeners.forEach(listener -> dispatch(() -> listener.onChannelOpened(event)));
    }

    public void close() {
        if (state == ChannelState.Closed) {
            return;
        }
        state = ChannelState.Closing;
        disconnect();
        state = ChannelState.Closed;
        ChannelClosedEvent event = new ChannelClosedEvent(this);
        listeners.forEach(listener -> dispatch(() -> listener.onChannelClosed(event)));
    }

    public Message request(Message request) throws ProtocolException {
        return exchange(request);
    }

    /**
     * Unlike the PSDK's requestAsync, which sends the request and returns before the reply
     * arrives, this stub computes the response on the calling thread and throws any
     * ProtocolException there; only the completion handler runs later, on the dispatcher.
     */
    public <A> void requestAsync(Message request, A context, CompletionHandler<Message, A> handler)
            throws ProtocolException {
        Message response = exchange(request);
        dispatch(() -> handler.completed(response, context));
    }

    /** Hands a message pushed by the server to the message handler (only while the channel is open). */
    public void deliver(Message message) {
        MessageHandler handler = messageHandler;
        if (handler != null && state == ChannelState.Opened) {
            dispatch(() -> handler.onMessage(message));
        }
    }

    private Message exchange(Message request) throws ProtocolException {
        if (state != ChannelState.Opened) {
            throw new ChannelClosedOnSendException(getClass().getSimpleName() + " is " + state + ", cannot send "
                    + request.messageName());
        }
        Message response = serve(request);
        if (response == null) {
            throw new ProtocolException("No response to " + request.messageName());
        }
        return response;
    }

    private void dispatch(Runnable task) {
        dispatcher.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.error("Message handler failed", e);
            }
        });
    }

    /** Connects to the stand-in server at the endpoint. */
    protected abstract void connect() throws ProtocolException;

    protected abstract void disconnect();

    /** The server's answer to a request. */
    protected abstract Message serve(Message request) throws ProtocolException;
}
