/*
 * Serializes a DOM node to a string through a JAXP identity transformer, with indentation on and
 * the XML declaration left out.
 */
package com.evbenex.tcc.phonesystem.ciscoucm.soap;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Renders a SOAP node (a body, a whole SOAP part) as indented XML for the logs.
 */
public class SoapNodePrinter {

    public String prettyPrint(Node node) throws TransformerException {
        // A new factory and transformer are made on every call, so nothing is shared between
        // calls.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // This key is honoured by Xalan-based transformers, including the JDK's built-in one;
        // other implementations may ignore it and keep their default indent.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }
}
