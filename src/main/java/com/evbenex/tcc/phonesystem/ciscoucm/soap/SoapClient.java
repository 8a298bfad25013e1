/*
 * Posts a SOAPMessage over HTTP and reads the reply back as a SOAPMessage. The request's MIME
 * headers are copied except Content-Type, and basic authorization comes from the endpoint's user
 * info. The reply is read from the input stream on 200 and from the error stream on 500. init must
 * run first to create the MessageFactory; otherwise the request is still sent and reading the
 * reply fails with NullPointerException.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.soap;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * Posts SOAP messages over HTTP(S). Credentials in the endpoint's user info (user:password, URL-encoded) go in a
 * basic authorization header; a SOAP fault (HTTP 500) is returned as the reply, any other status but 200 throws a
 * SOAPException naming it (AXL answers 599 to a version it does not serve).
 */
public class SoapClient {

    /**
     * Set only by init and shared by every sendMessage call.
     */
    private MessageFactory messageFactory;

    public void init() throws SOAPException {
        messageFactory = MessageFactory.newInstance();
    }

    public SOAPMessage sendMessage(SOAPMessage request, String endpoint) throws Exception {
        URL url = new URL(endpoint);
        // Rebuilding the URL from protocol, host, port and file drops the user info, which is sent
        // only as the Authorization header below; a port of -1 keeps the protocol's default.
        HttpURLConnection http =
            (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile()).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Content-Type is skipped so the fixed value set just above is not overwritten by the
        // message's own header.
        for (Iterator<?> it = request.getMimeHeaders().getAllHeaders(); it.hasNext(); ) {
            MimeHeader header = (MimeHeader) it.next();
            if (!header.getName().equalsIgnoreCase("Content-Type")) {
                http.setRequestProperty(header.getName(), header.getValue());
            }
        }
        if (url.getUserInfo() != null) {
            // The split limit of 2 keeps later colons in the password: "admin:p%3Aw:x" gives user
            // "admin" and password "p:w:x" after decoding. User info without a colon gives an
            // empty password.
            String[] credentials = url.getUserInfo().split(":", 2);
            String user = URLDecoder.decode(credentials[0], "UTF-8");
            String password = credentials.length > 1 ? URLDecoder.decode(credentials[1], "UTF-8") : "";
            http.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream out = http.getOutputStream()) {
            request.writeTo(out);
        }
        // getResponseCode completes the exchange and returns the HTTP status; only 200 and 500 get
        // past the check below.
        int status = http.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
            throw new SOAPException("Bad response: (" + status + ") " + http.getResponseMessage() + " from "
                + url.getHost());
        }
        MimeHeaders headers = new MimeHeaders();
        headers.addHeader("Content-Type", http.getContentType());
        // On a 500 status the body is read from getErrorStream, because
        // HttpURLConnection.getInputStream throws for error statuses; the fault envelope is then
        // returned like any reply.
        try (InputStream in = status == HttpURLConnection.HTTP_OK ? http.getInputStream() : http.getErrorStream()) {
            SOAPMessage reply = messageFactory.createMessage(headers, in);
            // Reading the body parses the envelope while the stream is still open, so a malformed
            // reply throws here rather than after the try closes the stream.
            reply.getSOAPBody();
            return reply;
        }
    }
}
