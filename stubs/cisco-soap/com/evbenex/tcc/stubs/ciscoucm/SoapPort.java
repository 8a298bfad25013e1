// Stand-in for the JAX-WS client runtime under the UCM's generated SOAP clients (the RIS and Presence ports of
// com.cisco.schemas.ast.soap and cisco.cup.presence.soap, which no registry serves): a port is a BindingProvider
// whose request context names the endpoint and the basic-auth user, whose binding holds the SOAP handler chain,
// and which sends each operation as a SOAP 1.1 message over HTTP (SAAJ), running the handlers both ways.
package com.evbenex.tcc.stubs.ciscoucm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.EndpointReference;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Node;

public abstract class SoapPort implements BindingProvider, Binding {

    /** Fills the element of one operation's request. */
    public interface Request {
        void fill(SOAPElement operation) throws SOAPException;
    }

    private final String namespace;
    private final Map<String, Object> requestContext = new HashMap<>();
    /**
     * Nothing is ever put here. The JAX-WS runtime fills the response context after each call, for
     * instance with the HTTP status and the response headers.
     */
    private final Map<String, Object> responseContext = new HashMap<>();
    @SuppressWarnings("rawtypes")
    private List<Handler> handlerChain = new ArrayList<>();

    protected SoapPort(String namespace) {
        this.namespace = namespace;
    }

    /** Sends the operation and gives the first element of the response body; a SOAP fault is thrown. */
    protected SOAPElement call(String operation, Request request) {
        try {
            SOAPMessage message = MessageFactory.newInstance().createMessage();
            SOAPElement element = message.getSOAPBody().addBodyElement(new QName(namespace, operation, "ns"));
            request.fill(element);
            message.saveChanges();
            runHandlers(message, true);
            SOAPMessage response = post(message);
            runHandlers(response, false);
            SOAPBody body = response.getSOAPBody();
            if (body.hasFault()) {
                throw new SOAPFaultException(body.getFault());
            }
            return first(body, null);
        } catch (SOAPException e) {
            throw new WebServiceException(e);
        }
    }

    /**
     * This stub runs only the SOAP handlers, in list order in both directions, and never calls
     * handleFault or close. A false return just stops the chain. JAX-WS instead runs the chain in
     * reverse for inbound messages, includes logical handlers and closes each handler after the
     * exchange.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void runHandlers(SOAPMessage message, boolean outbound) {
        Context context = new Context(message, outbound);
        for (Handler handler : handlerChain) {
            if (handler instanceof SOAPHandler && !handler.handleMessage(context)) {
                break;
            }
        }
    }

    private SOAPMessage post(SOAPMessage message) throws SOAPException {
        String endpoint = (String) requestContext.get(ENDPOINT_ADDRESS_PROPERTY);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(endpoint).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            http.setRequestProperty("SOAPAction", "\"" + message.getSOAPBody().getFirstChild().getLocalName() + "\"");
            Object user = requestContext.get(USERNAME_PROPERTY);
            if (user != null) {
                String credentials = user + ":" + requestContext.get(PASSWORD_PROPERTY);
                http.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            try (OutputStream out = http.getOutputStream()) {
                message.writeTo(out);
            }
            int status = http.getResponseCode();
            if (status != 200 && status != 500) {
                throw new WebServiceException("HTTP " + status + " " + http.getResponseMessage() + " from " + endpoint);
            }
            MimeHeaders headers = new MimeHeaders();
            headers.addHeader("Content-Type", http.getContentType());
            try (InputStream in = status == 200 ? http.getInputStream() : http.getErrorStream()) {
                SOAPMessage response = MessageFactory.newInstance().createMessage(headers, in);
                response.getSOAPPart().getEnvelope();
                return response;
            }
        } catch (java.io.IOException e) {
            throw new WebServiceException("Failed to reach " + endpoint, e);
        }
    }

    /** The first child element of the parent with that local name (any name when null). */
    public static SOAPElement first(SOAPElement parent, String localName) {
        List<SOAPElement> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    public static List<SOAPElement> children(SOAPElement parent, String localName) {
        List<SOAPElement> found = new ArrayList<>();
        if (parent != null) {
            for (Iterator<?> it = parent.getChildElements(); it.hasNext(); ) {
                Object child = it.next();
                if (child instanceof SOAPElement
                        && (localName == null || localName.equals(((Node) child).getLocalName()))) {
                    found.add((SOAPElement) child);
                }
            }
        }
        return found;
    }

    /** The text of the child element, null when there is none. */
    public static String text(SOAPElement parent, String localName) {
        SOAPElement child = first(parent, localName);
        return child == null ? null : child.getValue();
    }

    public static void add(SOAPElement parent, String localName, Object value) throws SOAPException {
        if (value != null) {
            parent.addChildElement(localName, parent.getPrefix()).addTextNode(String.valueOf(value));
        }
    }

    @Override
    public Map<String, Object> getRequestContext() {
        return requestContext;
    }

    @Override
    public Map<String, Object> getResponseContext() {
        return responseContext;
    }

    @Override
    public Binding getBinding() {
        return this;
    }

    @Override
    public EndpointReference getEndpointReference() {
        // A SOAP/HTTP port in JAX-WS gives its W3C endpoint reference here. This stub always
        // throws, as does the overload below.
        throw new UnsupportedOperationException("The stand-in ports have no WS-Addressing endpoint reference");
    }

    @Override
    public <T extends EndpointReference> T getEndpointReference(Class<T> clazz) {
        throw new UnsupportedOperationException("The stand-in ports have no WS-Addressing endpoint reference");
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List<Handler> getHandlerChain() {
        return new ArrayList<>(handlerChain);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setHandlerChain(List<Handler> chain) {
        this.handlerChain = new ArrayList<>(chain);
    }

    @Override
    public String getBindingID() {
        return SOAPBinding.SOAP11HTTP_BINDING;
    }

    /** The message context the handlers see. */
    private static final class Context extends HashMap<String, Object> implements SOAPMessageContext {
        private final Map<String, Scope> scopes = new HashMap<>();
        private SOAPMessage message;

        Context(SOAPMessage message, boolean outbound) {
            this.message = message;
            put(MESSAGE_OUTBOUND_PROPERTY, outbound);
        }

        @Override
        public SOAPMessage getMessage() {
            return message;
        }

        @Override
        public void setMessage(SOAPMessage message) {
            this.message = message;
        }

        /** The header elements of that name (as DOM elements: the stand-in has no JAXB binding). */
        @Override
        public Object[] getHeaders(QName header, JAXBContext context, boolean allRoles) {
            // The JAXB context and allRoles are ignored, so every header element of that name
            // comes back whatever role it targets.
            try {
                SOAPHeader soapHeader = message.getSOAPHeader();
                List<Object> found = new ArrayList<>();
                if (soapHeader != null) {
                    soapHeader.getChildElements(header).forEachRemaining(found::add);
                }
                return found.toArray();
            } catch (SOAPException e) {
                throw new WebServiceException(e);
            }
        }

        @Override
        public Set<String> getRoles() {
            return Collections.emptySet();
        }

        @Override
        public void setScope(String name, Scope scope) {
            scopes.put(name, scope);
        }

        @Override
        public Scope getScope(String name) {
            // JAX-WS throws IllegalArgumentException for a property that is not in the context.
            // This stub gives HANDLER scope for any name.
            return scopes.getOrDefault(name, Scope.HANDLER);
        }
    }
}
