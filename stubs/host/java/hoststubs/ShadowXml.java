/*
 * Each parse form builds a fresh namespace-aware SAX reader holding the caller's handler; the
 * stream form maps Xml.Encoding to a charset name, UTF-8 by default.
 */
package hoststubs;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Part of the host (Robolectric) that runs the app here: android.util.Xml parses with the
 * device's native Expat library, which the host lacks. This shadow parses with the JVM's own SAX
 * parser, namespace-aware as Expat is. Registered in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding == Xml.Encoding.ISO_8859_1 ? "ISO-8859-1"
                : encoding == Xml.Encoding.US_ASCII ? "US-ASCII" : encoding == Xml.Encoding.UTF_16 ? "UTF-16" : "UTF-8");
        reader(handler).parse(source);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
        reader(handler).parse(new InputSource(in));
    }

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        try {
            reader(handler).parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static XMLReader reader(ContentHandler handler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            return reader;
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
