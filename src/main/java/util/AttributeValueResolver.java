/*
 * Validates an XML stream against an XSD stream with the JDK's W3C XML Schema factory, as a static
 * helper.
 */
package util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * XML helpers.
 */
public final class AttributeValueResolver {

    private AttributeValueResolver() {
    }

    /**
     * Checks the XML against the XSD; a mismatch throws SAXException.
     */
    public static void validateXml(InputStream xml, InputStream xsd) throws SAXException, IOException {
        // The schema is compiled again on every call, before the XML is read.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(xsd))
                .newValidator().validate(new StreamSource(xml));
    }
}
