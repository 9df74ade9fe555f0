/*
 * Small working replacement for the maker's unavailable ru.ep.utils.UtilsXML.
 */
package ru.ep.utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class UtilsXML {

    public static Document parse(Reader reader) {
        return parse(new InputSource(reader));
    }

    public static Document parse(InputStream inputStream) {
        return parse(new InputSource(inputStream));
    }

    /** A namespace-unaware DOM; bad XML gives an unchecked exception. */
    public static Document parse(InputSource inputSource) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputSource);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Serialises the document with the encoding named in its declaration. */
    public static String toString(Document document, String encoding) {
        StringWriter writer = new StringWriter();
        try {
            transform(document, encoding, new StreamResult(writer));
        } catch (TransformerException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return writer.toString();
    }

    public static void xml2file(Document document, String fileName) throws FileNotFoundException,
            UnsupportedEncodingException, TransformerFactoryConfigurationError, TransformerException {
        String encoding = document.getXmlEncoding() != null ? document.getXmlEncoding() : "UTF-8";
        try (OutputStream out = new FileOutputStream(fileName)) {
            transform(document, encoding, new StreamResult(out));
        } catch (IOException e) {
            throw new TransformerException(e);
        }
    }

    /** The node's text (text and CDATA children), not trimmed. */
    public static String getNodeValue(Node node) {
        StringBuilder result = new StringBuilder();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                result.append(child.getNodeValue());
            }
        }
        return result.toString();
    }

    private static void transform(Document document, String encoding, Result result) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.transform(new DOMSource(document), result);
    }
}
